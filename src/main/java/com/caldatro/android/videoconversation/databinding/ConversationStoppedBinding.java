/*
 * Binds the conversation_stopped layout, whose only required child is the stopped text view.
 * inflate creates the views from the layout, and bind looks up that text view, returning a binding
 * of it and the root or throwing a NullPointerException that names its id when it is absent.
 */
package com.caldatro.android.videoconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.videoconversation.R;

public final class ConversationStoppedBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView tvStopped;

    private ConversationStoppedBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView tvStopped) {
        this.rootView = rootView;
        this.tvStopped = tvStopped;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConversationStoppedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConversationStoppedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.conversation_stopped, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConversationStoppedBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.tv_stopped;
            // This is the only lookup; if the layout lacks tv_stopped, control leaves the labeled
            // block early and the id set above names the missing view in the exception.
            TextView tvStopped = ViewBindings.findChildViewById(rootView, id);
            if (tvStopped == null) {
                break missingId;
            }

            // The cast assumes that the layout root is a ConstraintLayout; a root of any other
            // type fails here with ClassCastException.
            return new ConversationStoppedBinding((ConstraintLayout) rootView, tvStopped);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
