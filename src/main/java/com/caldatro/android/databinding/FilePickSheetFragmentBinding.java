/*
 * Holds typed references to the file_pick_sheet_fragment layout's root and its audio, camera,
 * documents, gallery and video picker rows. inflate builds the view tree and passes it to bind.
 * bind finds the five rows by id in that order and fails on the first one that is absent.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.R;

/**
 * Binding for the file pick sheet and its five picker rows.
 */
public final class FilePickSheetFragmentBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvAudioPicker;

    @NonNull
    public final TextView tvCameraPicker;

    @NonNull
    public final TextView tvDocumentsPicker;

    @NonNull
    public final TextView tvGalleryPicker;

    @NonNull
    public final TextView tvVideoPicker;

    private FilePickSheetFragmentBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvAudioPicker, @NonNull TextView tvCameraPicker,
            @NonNull TextView tvDocumentsPicker, @NonNull TextView tvGalleryPicker,
            @NonNull TextView tvVideoPicker) {
        this.rootView = rootView;
        this.tvAudioPicker = tvAudioPicker;
        this.tvCameraPicker = tvCameraPicker;
        this.tvDocumentsPicker = tvDocumentsPicker;
        this.tvGalleryPicker = tvGalleryPicker;
        this.tvVideoPicker = tvVideoPicker;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FilePickSheetFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout parameters are not resolved against any container and
        // the view stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FilePickSheetFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The detached inflate keeps the returned view as the layout root. Attaching afterwards
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.file_pick_sheet_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FilePickSheetFragmentBinding bind(@NonNull View rootView) {
        int id;
        // The block exits early on the first missing row, leaving that row's id in id. If all five
        // rows are found, the return inside the block ends the method.
        missingId: {
            id = R.id.tv_audio_picker;
            // ViewBindings.findChildViewById returns null when no view with this id is under the
            // root, and that null triggers the break.
            TextView tvAudioPicker = ViewBindings.findChildViewById(rootView, id);
            if (tvAudioPicker == null) {
                break missingId;
            }

            id = R.id.tv_camera_picker;
            TextView tvCameraPicker = ViewBindings.findChildViewById(rootView, id);
            if (tvCameraPicker == null) {
                break missingId;
            }

            id = R.id.tv_documents_picker;
            TextView tvDocumentsPicker = ViewBindings.findChildViewById(rootView, id);
            if (tvDocumentsPicker == null) {
                break missingId;
            }

            id = R.id.tv_gallery_picker;
            TextView tvGalleryPicker = ViewBindings.findChildViewById(rootView, id);
            if (tvGalleryPicker == null) {
                break missingId;
            }

            id = R.id.tv_video_picker;
            TextView tvVideoPicker = ViewBindings.findChildViewById(rootView, id);
            if (tvVideoPicker == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout; any other root type fails
            // here with ClassCastException.
            return new FilePickSheetFragmentBinding((LinearLayout) rootView, tvAudioPicker,
                    tvCameraPicker, tvDocumentsPicker, tvGalleryPicker, tvVideoPicker);
        }
        // getResourceName yields the full resource name. A missing audio row, for example, is
        // reported as "Missing required view with ID: com.caldatro.android:id/tv_audio_picker".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
