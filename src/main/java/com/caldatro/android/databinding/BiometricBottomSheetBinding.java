/*
 * Holds typed references to the views of the biometric_bottom_sheet layout. Both inflate overloads
 * end in bind. bind looks up each required child by id and either returns a binding or throws
 * NullPointerException naming the first id it could not find.
 */
package com.caldatro.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldatro.android.R;

/**
 * Binding for the fingerprint bottom sheet: its status text and cancel button.
 */
public final class BiometricBottomSheetBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btCancel;

    @NonNull
    public final TextView tvStatus;

    private BiometricBottomSheetBinding(@NonNull LinearLayout rootView, @NonNull Button btCancel,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btCancel = btCancel;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BiometricBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root's layout parameters are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BiometricBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated detached, so the call returns the layout root rather than the
        // parent. It is then added by hand, which needs a non-null parent whenever attachToParent
        // is true.
        View root = inflater.inflate(R.layout.biometric_bottom_sheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BiometricBottomSheetBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id still set to the missing view's id.
        // A full match returns from inside the block, so the code after it runs only on a miss.
        missingId: {
            id = R.id.bt_cancel;
            Button btCancel = ViewBindings.findChildViewById(rootView, id);
            if (btCancel == null) {
                break missingId;
            }

            id = R.id.tv_status;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout; any other root type fails
            // here with ClassCastException.
            return new BiometricBottomSheetBinding((LinearLayout) rootView, btCancel, tvStatus);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
