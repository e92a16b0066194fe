/*
 * Fills FragmentVerificationSwipe's mSwipeView from a root view and clears it on unbind. The
 * lookup throws, naming the field, if the id is missing or the view is not a SwipePlaceHolderView.
 * A second unbind throws IllegalStateException.
 */
package com.mivolia.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.mindorks.placeholderview.SwipePlaceHolderView;

public class FragmentVerificationSwipe_ViewBinding implements Unbinder {
    private FragmentVerificationSwipe target;

    @UiThread
    public FragmentVerificationSwipe_ViewBinding(FragmentVerificationSwipe target, View source) {
        this.target = target;

        target.mSwipeView = Utils.findRequiredViewAsType(source, R.id.swipeViewVerification, "field 'mSwipeView'", SwipePlaceHolderView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FragmentVerificationSwipe target = this.target;
        // Clearing target first makes any later unbind fail fast instead of writing to a stale
        // fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSwipeView = null;
    }
}
