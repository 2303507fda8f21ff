/*
 * Binds the fragment_video_conversation screen layout, combining plain views with five nested
 * bindings for its included sub-layouts. inflate creates the view tree and passes its root to
 * bind. bind looks up the camera preview, publisher and subscriber containers, then each included
 * section, handing each include root it finds to that section's own bind, and finally the two
 * publisher icons and the UI handler view. Callers reach every part of the screen through one
 * object, for example icConversationButtons.btStop. If any view is missing, top-level or nested,
 * bind throws instead of returning.
 */
package com.caldatro.android.videoconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.videoconversation.R;

public final class FragmentVideoConversationBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout flCameraPreview;

    @NonNull
    public final FrameLayout flPublisher;

    @NonNull
    public final FrameLayout flSubscriber;

    /**
     * Nested binding for the included conversation_buttons section; its root is the view found
     * under ic_conversation_buttons, not a separately inflated tree.
     */
    @NonNull
    public final ConversationButtonsBinding icConversationButtons;

    @NonNull
    public final ConversationInformationBinding icConversationInformation;

    @NonNull
    public final ConversationStoppedBinding icConversationStopped;

    @NonNull
    public final IncomingConversationButtonsBinding icIncomingConversationButtons;

    @NonNull
    public final UnansweredConversationInformationBinding icUnansweredConversationInformation;

    @NonNull
    public final ImageView ivPublisherMicrophoneIcon;

    @NonNull
    public final ImageView ivPublisherNetworkIcon;

    /**
     * Typed as plain View, so bind only checks that the id exists, not what kind of view it is.
     */
    @NonNull
    public final View vwUiHandler;

    private FragmentVideoConversationBinding(@NonNull ConstraintLayout rootView,
            @NonNull FrameLayout flCameraPreview, @NonNull FrameLayout flPublisher,
            @NonNull FrameLayout flSubscriber,
            @NonNull ConversationButtonsBinding icConversationButtons,
            @NonNull ConversationInformationBinding icConversationInformation,
            @NonNull ConversationStoppedBinding icConversationStopped,
            @NonNull IncomingConversationButtonsBinding icIncomingConversationButtons,
            @NonNull UnansweredConversationInformationBinding icUnansweredConversationInformation,
            @NonNull ImageView ivPublisherMicrophoneIcon, @NonNull ImageView ivPublisherNetworkIcon,
            @NonNull View vwUiHandler) {
        this.rootView = rootView;
        this.flCameraPreview = flCameraPreview;
        this.flPublisher = flPublisher;
        this.flSubscriber = flSubscriber;
        this.icConversationButtons = icConversationButtons;
        this.icConversationInformation = icConversationInformation;
        this.icConversationStopped = icConversationStopped;
        this.icIncomingConversationButtons = icIncomingConversationButtons;
        this.icUnansweredConversationInformation = icUnansweredConversationInformation;
        this.ivPublisherMicrophoneIcon = ivPublisherMicrophoneIcon;
        this.ivPublisherNetworkIcon = ivPublisherNetworkIcon;
        this.vwUiHandler = vwUiHandler;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentVideoConversationBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates the screen without a parent; the caller attaches the root returned by getRoot
        // where it is needed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVideoConversationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach; when attachToParent is true the root is added
        // to parent explicitly, so parent must then be non-null.
        View root = inflater.inflate(R.layout.fragment_video_conversation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentVideoConversationBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress; after a failed top-level lookup, this is the id
        // that the error message below reports.
        int id;
        missingId: {
            id = R.id.fl_camera_preview;
            FrameLayout flCameraPreview = ViewBindings.findChildViewById(rootView, id);
            if (flCameraPreview == null) {
                break missingId;
            }

            id = R.id.fl_publisher;
            FrameLayout flPublisher = ViewBindings.findChildViewById(rootView, id);
            if (flPublisher == null) {
                break missingId;
            }

            id = R.id.fl_subscriber;
            FrameLayout flSubscriber = ViewBindings.findChildViewById(rootView, id);
            if (flSubscriber == null) {
                break missingId;
            }

            id = R.id.ic_conversation_buttons;
            View icConversationButtons = ViewBindings.findChildViewById(rootView, id);
            if (icConversationButtons == null) {
                break missingId;
            }
            // The nested bind runs right after its include is found and throws its own
            // NullPointerException for a missing inner view, naming the inner id rather than
            // ic_conversation_buttons; that exception passes straight out of this method, so later
            // lookups are skipped.
            ConversationButtonsBinding binding_icConversationButtons = ConversationButtonsBinding.bind(icConversationButtons);

            id = R.id.ic_conversation_information;
            View icConversationInformation = ViewBindings.findChildViewById(rootView, id);
            if (icConversationInformation == null) {
                break missingId;
            }
            // Same nesting as above: a missing child inside the information section aborts this
            // bind with that section's error before the stopped section is checked.
            ConversationInformationBinding binding_icConversationInformation = ConversationInformationBinding.bind(icConversationInformation);

            id = R.id.ic_conversation_stopped;
            View icConversationStopped = ViewBindings.findChildViewById(rootView, id);
            if (icConversationStopped == null) {
                break missingId;
            }
            ConversationStoppedBinding binding_icConversationStopped = ConversationStoppedBinding.bind(icConversationStopped);

            id = R.id.ic_incoming_conversation_buttons;
            View icIncomingConversationButtons = ViewBindings.findChildViewById(rootView, id);
            if (icIncomingConversationButtons == null) {
                break missingId;
            }
            IncomingConversationButtonsBinding binding_icIncomingConversationButtons = IncomingConversationButtonsBinding.bind(icIncomingConversationButtons);

            id = R.id.ic_unanswered_conversation_information;
            View icUnansweredConversationInformation = ViewBindings.findChildViewById(rootView, id);
            if (icUnansweredConversationInformation == null) {
                break missingId;
            }
            // This is the last nested section; after it, the lookups return to plain views
            // directly under this layout.
            UnansweredConversationInformationBinding binding_icUnansweredConversationInformation = UnansweredConversationInformationBinding.bind(icUnansweredConversationInformation);

            id = R.id.iv_publisher_microphone_icon;
            ImageView ivPublisherMicrophoneIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivPublisherMicrophoneIcon == null) {
                break missingId;
            }

            id = R.id.iv_publisher_network_icon;
            ImageView ivPublisherNetworkIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivPublisherNetworkIcon == null) {
                break missingId;
            }

            id = R.id.vw_ui_handler;
            View vwUiHandler = ViewBindings.findChildViewById(rootView, id);
            if (vwUiHandler == null) {
                break missingId;
            }

            // All eleven parts and the root are passed together, so a binding exists only when
            // every lookup and every nested bind has succeeded.
            return new FragmentVideoConversationBinding((ConstraintLayout) rootView, flCameraPreview,
                    flPublisher, flSubscriber, binding_icConversationButtons,
                    binding_icConversationInformation, binding_icConversationStopped,
                    binding_icIncomingConversationButtons, binding_icUnansweredConversationInformation,
                    ivPublisherMicrophoneIcon, ivPublisherNetworkIcon, vwUiHandler);
        }
        // Only top-level misses reach this line; for example, if iv_publisher_network_icon is
        // absent, id still holds that id and the message ends with its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
