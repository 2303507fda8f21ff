/*
 * Binds the conversation_buttons layout to typed view references. inflate builds the view tree
 * from the layout resource and hands its root to bind, which looks up the camera, microphone and
 * stop buttons and the two microphone labels by id. bind either returns a binding that holds all
 * five views plus the root, or throws a NullPointerException naming the first id it could not
 * find, so a partly filled binding is never returned.
 */
package com.caldatro.android.videoconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.videoconversation.R;

public final class ConversationButtonsBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btCamera;

    @NonNull
    public final Button btMicrophone;

    @NonNull
    public final Button btStop;

    @NonNull
    public final TextView tvMicrophoneLabel;

    @NonNull
    public final TextView tvMicrophoneStateLabel;

    private ConversationButtonsBinding(@NonNull ConstraintLayout rootView, @NonNull Button btCamera,
            @NonNull Button btMicrophone, @NonNull Button btStop,
            @NonNull TextView tvMicrophoneLabel, @NonNull TextView tvMicrophoneStateLabel) {
        this.rootView = rootView;
        this.btCamera = btCamera;
        this.btMicrophone = btMicrophone;
        this.btStop = btStop;
        this.tvMicrophoneLabel = tvMicrophoneLabel;
        this.tvMicrophoneStateLabel = tvMicrophoneStateLabel;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConversationButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConversationButtonsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root;
        // attaching is always left to the explicit addView below, which needs a non-null parent
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.conversation_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConversationButtonsBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so when a lookup fails and control breaks out of the
        // labeled block it still holds the missing id, which the code after the block turns into
        // the error message.
        int id;
        missingId: {
            id = R.id.bt_camera;
            Button btCamera = ViewBindings.findChildViewById(rootView, id);
            if (btCamera == null) {
                break missingId;
            }

            id = R.id.bt_microphone;
            Button btMicrophone = ViewBindings.findChildViewById(rootView, id);
            if (btMicrophone == null) {
                break missingId;
            }

            id = R.id.bt_stop;
            Button btStop = ViewBindings.findChildViewById(rootView, id);
            if (btStop == null) {
                break missingId;
            }

            id = R.id.tv_microphone_label;
            TextView tvMicrophoneLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvMicrophoneLabel == null) {
                break missingId;
            }

            id = R.id.tv_microphone_state_label;
            TextView tvMicrophoneStateLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvMicrophoneStateLabel == null) {
                break missingId;
            }

            return new ConversationButtonsBinding((ConstraintLayout) rootView, btCamera,
                    btMicrophone, btStop, tvMicrophoneLabel, tvMicrophoneStateLabel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
