/*
 * Binds the four view fields of FragmentSettingsRecordings to views found by id in the inflated
 * layout, and clears them again on unbind. Each lookup is required and checked against the field's
 * type. A missing id or a wrong view class therefore fails at bind time, with a message that names
 * the field.
 */
package com.mivolia.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.mivolia.widgets.SeekBarView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

public class FragmentSettingsRecordings_ViewBinding implements Unbinder {
    private FragmentSettingsRecordings target;

    public FragmentSettingsRecordings_ViewBinding(FragmentSettingsRecordings target, View source) {
        this.target = target;

        target.mStartAfterSpinner = Utils.findRequiredViewAsType(source, R.id.start_after_spinner, "field 'mStartAfterSpinner'", MaterialBetterSpinner.class);
        target.mMaxDurationSpinner = Utils.findRequiredViewAsType(source, R.id.max_duration_spinner, "field 'mMaxDurationSpinner'", MaterialBetterSpinner.class);
        target.mMinimalTimeAdvice = Utils.findRequiredViewAsType(source, R.id.start_after_advice, "field 'mMinimalTimeAdvice'", TextView.class);
        target.mSeekBarView = Utils.findRequiredViewAsType(source, R.id.seek_bar_speed, "field 'mSeekBarView'", SeekBarView.class);
    }

    @Override
    public void unbind() {
        FragmentSettingsRecordings target = this.target;
        // A second unbind throws instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mStartAfterSpinner = null;
        target.mMaxDurationSpinner = null;
        target.mMinimalTimeAdvice = null;
        target.mSeekBarView = null;
    }
}
