/*
 * Connects FragmentVerificationList to its layout by looking up two required views and assigning
 * them to the target's fields. No click handlers are installed here. unbind nulls both fields
 * once, and a second call throws an IllegalStateException.
 */
package com.mivolia.fragments;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentVerificationList_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which marks the bindings as already cleared.
     */
    private FragmentVerificationList target;


    public FragmentVerificationList_ViewBinding(FragmentVerificationList target, View source) {
        this.target = target;

        target.mConstraintLayout = Utils.findRequiredViewAsType(source, R.id.fragment_verify_samples, "field 'mConstraintLayout'", ConstraintLayout.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.samples_list_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        FragmentVerificationList target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before its fields, so a repeated unbind call fails at the check
        // above.
        this.target = null;

        target.mConstraintLayout = null;
        target.mRecyclerView = null;
    }
}
