/*
 * Fills FragmentVerificationLog's three view fields from a root view and clears them again on
 * unbind. Each lookup goes through Utils.findRequiredViewAsType, which throws with the quoted
 * field name when the id is missing or the view has the wrong type. unbind may run only once for
 * each binding.
 */
package com.mivolia.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentVerificationLog_ViewBinding implements Unbinder {
    private FragmentVerificationLog target;

    @UiThread
    public FragmentVerificationLog_ViewBinding(FragmentVerificationLog target, View source) {
        this.target = target;

        // The quoted text names the target field in the error raised when this view cannot be
        // found or cast.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.verification_log_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mOriginalScore = Utils.findRequiredViewAsType(source, R.id.text_original_score_log, "field 'mOriginalScore'", TextView.class);
        target.mOriginalScoreHeader = Utils.findRequiredViewAsType(source, R.id.text_original_score_log_header, "field 'mOriginalScoreHeader'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        FragmentVerificationLog target = this.target;
        // target is cleared before the fields, so a second unbind throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mOriginalScore = null;
        target.mOriginalScoreHeader = null;
    }
}
