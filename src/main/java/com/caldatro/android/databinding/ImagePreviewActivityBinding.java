/*
 * Holds typed references to the image_preview_activity layout: a FrameLayout root holding the
 * photo ImageView and a toolbar. bind looks up photoView, then toolbar, and returns the binding
 * only when both exist. Otherwise it throws NullPointerException with the missing id's resource
 * name.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.R;

/**
 * Binding for the image preview screen: the image and its toolbar.
 */
public final class ImagePreviewActivityBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView photoView;

    @NonNull
    public final Toolbar toolbar;

    private ImagePreviewActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView photoView,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.photoView = photoView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImagePreviewActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImagePreviewActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching, so this returns the layout root. parent is
        // required when attachToParent is true.
        View root = inflater.inflate(R.layout.image_preview_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImagePreviewActivityBinding bind(@NonNull View rootView) {
        int id;
        // A miss breaks out with id holding the failed lookup, so the code after the block reports
        // exactly that view.
        missingId: {
            // This id is written photoView in camel case, unlike the snake-case ids elsewhere, and
            // it must match the layout file exactly.
            id = R.id.photoView;
            ImageView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // This fails with ClassCastException if the layout root is not a FrameLayout.
            return new ImagePreviewActivityBinding((FrameLayout) rootView, photoView, toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
