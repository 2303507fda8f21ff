/*
 * Holds typed references to the fragment_react layout: the coordinator root, its app bar, floating
 * button, React content frame and toolbar. bind checks the four children by id in that order,
 * appbar first and toolbar last, and builds the binding only once all are present. Otherwise it
 * throws NullPointerException with the missing id's resource name.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.caldatro.android.R;

/**
 * Binding for a React screen: app bar with toolbar, React content and the floating button.
 */
public final class FragmentReactBinding implements ViewBinding {

    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final FrameLayout reactContent;

    @NonNull
    public final Toolbar toolbar;

    private FragmentReactBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appbar,
            @NonNull FloatingActionButton fab, @NonNull FrameLayout reactContent,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.fab = fab;
        this.reactContent = reactContent;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentReactBinding inflate(@NonNull LayoutInflater inflater) {
        // This is a parentless inflate: the result is not attached, and the root's layout
        // parameters are not applied against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentReactBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is applied by hand after a detached inflate, so the returned View is the
        // layout root. parent must then be non-null.
        View root = inflater.inflate(R.layout.fragment_react, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentReactBinding bind(@NonNull View rootView) {
        int id;
        // If both appbar and toolbar are absent, the exception names appbar, because the lookup
        // stops at the first miss.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.react_content;
            FrameLayout reactContent = ViewBindings.findChildViewById(rootView, id);
            if (reactContent == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root must be a CoordinatorLayout, or this cast throws ClassCastException.
            return new FragmentReactBinding((CoordinatorLayout) rootView, appbar, fab, reactContent,
                    toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
