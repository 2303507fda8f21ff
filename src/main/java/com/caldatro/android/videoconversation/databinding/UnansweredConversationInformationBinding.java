/*
 * Binds the unanswered_conversation_information layout to its title and subtitle text views.
 * inflate creates the views from the layout and passes the root to bind, which finds the subtitle
 * and then the title by id. It returns a binding that holds both views and the root, or throws a
 * NullPointerException whose message names the first of the two that is missing.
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

public final class UnansweredConversationInformationBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView tvUnansweredSubtitle;

    @NonNull
    public final TextView tvUnansweredTitle;

    private UnansweredConversationInformationBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView tvUnansweredSubtitle, @NonNull TextView tvUnansweredTitle) {
        this.rootView = rootView;
        this.tvUnansweredSubtitle = tvUnansweredSubtitle;
        this.tvUnansweredTitle = tvUnansweredTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UnansweredConversationInformationBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UnansweredConversationInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.unanswered_conversation_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UnansweredConversationInformationBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The subtitle is looked up before the title, so when both are absent the error
            // message names tv_unanswered_subtitle.
            id = R.id.tv_unanswered_subtitle;
            TextView tvUnansweredSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvUnansweredSubtitle == null) {
                break missingId;
            }

            id = R.id.tv_unanswered_title;
            TextView tvUnansweredTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvUnansweredTitle == null) {
                break missingId;
            }

            // Both text views are stored in final fields, so the binding keeps pointing at the
            // views found here even if the hierarchy changes later.
            return new UnansweredConversationInformationBinding((ConstraintLayout) rootView,
                    tvUnansweredSubtitle, tvUnansweredTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
