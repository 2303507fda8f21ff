/*
 * Binds the conversation_information layout. inflate turns the layout resource into views and
 * passes the root to bind, which finds by id the close button, the bad-network banner container,
 * the session chronometer, the subscriber bad-network icon and the banner text. The lookups run in
 * a fixed order and stop at the first missing view, which is reported as a NullPointerException
 * carrying that view's resource name; otherwise all five references and the root are kept in final
 * fields for the life of the binding.
 */
package com.caldatro.android.videoconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.videoconversation.R;

public final class ConversationInformationBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btClose;

    /**
     * The banner container is itself a ConstraintLayout found among the root's descendants, so it
     * is a separate view from rootView even though both have the same type.
     */
    @NonNull
    public final ConstraintLayout clBadNetworkQualityBanner;
    @NonNull
    public final Chronometer cmSessionTime;

    @NonNull
    public final ImageView ivSubscriberBadNetworkIcon;

    @NonNull
    public final TextView tvBadNetworkText;

    private ConversationInformationBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button btClose, @NonNull ConstraintLayout clBadNetworkQualityBanner,
            @NonNull Chronometer cmSessionTime, @NonNull ImageView ivSubscriberBadNetworkIcon,
            @NonNull TextView tvBadNetworkText) {
        this.rootView = rootView;
        this.btClose = btClose;
        this.clBadNetworkQualityBanner = clBadNetworkQualityBanner;
        this.cmSessionTime = cmSessionTime;
        this.ivSubscriberBadNetworkIcon = ivSubscriberBadNetworkIcon;
        this.tvBadNetworkText = tvBadNetworkText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConversationInformationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ConversationInformationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches by itself here; parent only supplies layout params, and
        // addView below does the attaching, so a null parent with attachToParent true throws at
        // addView.
        View root = inflater.inflate(R.layout.conversation_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConversationInformationBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.bt_close;
            Button btClose = ViewBindings.findChildViewById(rootView, id);
            if (btClose == null) {
                break missingId;
            }

            id = R.id.cl_bad_network_quality_banner;
            ConstraintLayout clBadNetworkQualityBanner = ViewBindings.findChildViewById(rootView, id);
            if (clBadNetworkQualityBanner == null) {
                break missingId;
            }

            id = R.id.cm_session_time;
            Chronometer cmSessionTime = ViewBindings.findChildViewById(rootView, id);
            if (cmSessionTime == null) {
                break missingId;
            }

            id = R.id.iv_subscriber_bad_network_icon;
            ImageView ivSubscriberBadNetworkIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivSubscriberBadNetworkIcon == null) {
                break missingId;
            }

            id = R.id.tv_bad_network_text;
            TextView tvBadNetworkText = ViewBindings.findChildViewById(rootView, id);
            if (tvBadNetworkText == null) {
                break missingId;
            }

            return new ConversationInformationBinding((ConstraintLayout) rootView, btClose,
                    clBadNetworkQualityBanner, cmSessionTime, ivSubscriberBadNetworkIcon,
                    tvBadNetworkText);
        }
        // Reached only through a break after a failed lookup; getResourceName turns the last id
        // tried into its full name, in the form package:type/entry, so the message names the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
