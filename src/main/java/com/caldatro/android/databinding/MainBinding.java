/*
 * Wraps the main layout, whose root FrameLayout is itself the screen content container, so
 * rootView and screenContent refer to the same view. bind does no child lookup: it only rejects a
 * null root and casts it.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldatro.android.R;

/**
 * Binding for the main layout, whose root is the screen content container.
 */
public final class MainBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout screenContent;

    private MainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout screenContent) {
        this.rootView = rootView;
        this.screenContent = screenContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {
        // In Java, casting null succeeds. Without this check, bind would return a binding whose
        // views are both null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // This cast fails with ClassCastException when the root is not a FrameLayout.
        FrameLayout screenContent = (FrameLayout) rootView;
        return new MainBinding((FrameLayout) rootView, screenContent);
    }
}
