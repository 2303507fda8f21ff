/*
 * Binds the incoming_conversation_buttons layout to its accept and decline buttons. inflate builds
 * the views and hands the root to bind, which finds both buttons by id, accept before decline. It
 * returns them together with the root, or throws a NullPointerException naming whichever button is
 * found missing first.
 */
package com.caldatro.android.videoconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.videoconversation.R;

public final class IncomingConversationButtonsBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btAccept;

    @NonNull
    public final Button btDecline;

    private IncomingConversationButtonsBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button btAccept, @NonNull Button btDecline) {
        this.rootView = rootView;
        this.btAccept = btAccept;
        this.btDecline = btDecline;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IncomingConversationButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncomingConversationButtonsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is handled by addView below rather than by the inflater, so unless
        // attaching is requested the parent is used only for layout params.
        View root = inflater.inflate(R.layout.incoming_conversation_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncomingConversationButtonsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.bt_accept;
            Button btAccept = ViewBindings.findChildViewById(rootView, id);
            if (btAccept == null) {
                break missingId;
            }

            // Reached only when bt_accept was found; if both buttons are missing, the error names
            // bt_accept, because the lookup order decides which id is reported.
            id = R.id.bt_decline;
            Button btDecline = ViewBindings.findChildViewById(rootView, id);
            if (btDecline == null) {
                break missingId;
            }

            return new IncomingConversationButtonsBinding((ConstraintLayout) rootView, btAccept,
                    btDecline);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
