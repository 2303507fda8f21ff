/*
 * Binds the views of the main_with_bottombar layout to typed fields. The inflate methods build the
 * view tree from that layout, add it to the parent if asked, and pass the root to bind. bind looks
 * up the bottom navigation bar and the screen-content frame by ID. The root must be a FrameLayout,
 * because bind casts it to one. If either child is absent, bind throws a NullPointerException that
 * names the resource of the missing ID.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.caldatro.android.R;

/**
 * Binding for the main layout with the bottom navigation bar below the screen content.
 */
public final class MainWithBottombarBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNavigation;

    @NonNull
    public final FrameLayout screenContent;

    private MainWithBottombarBinding(@NonNull FrameLayout rootView,
            @NonNull BottomNavigationView bottomNavigation, @NonNull FrameLayout screenContent) {
        this.rootView = rootView;
        this.bottomNavigation = bottomNavigation;
        this.screenContent = screenContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainWithBottombarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainWithBottombarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false still lets the parent supply layout params, and the
        // view is then added by hand. When attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.main_with_bottombar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainWithBottombarBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID looked up last, so when a lookup fails and breaks out of the
        // block, the message names that view and not an earlier one.
        missingId: {
            id = R.id.bottom_navigation;
            BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation == null) {
                break missingId;
            }

            id = R.id.screen_content;
            FrameLayout screenContent = ViewBindings.findChildViewById(rootView, id);
            if (screenContent == null) {
                break missingId;
            }

            return new MainWithBottombarBinding((FrameLayout) rootView, bottomNavigation,
                    screenContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
