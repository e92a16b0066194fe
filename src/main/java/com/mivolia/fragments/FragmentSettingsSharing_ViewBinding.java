/*
 * Binds the five view fields of FragmentSettingsSharing, its three check boxes, the patient code
 * field and the done button, to views found by id in the inflated layout. Each lookup is required
 * and type-checked, so a missing id or wrong class fails at bind time with a message naming the
 * field. unbind clears the same fields.
 */
package com.mivolia.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.mivolia.widgets.CheckBoxCustomView;

public class FragmentSettingsSharing_ViewBinding implements Unbinder {
    private FragmentSettingsSharing target;

    public FragmentSettingsSharing_ViewBinding(FragmentSettingsSharing target, View source) {
        this.target = target;

        target.mCheckBoxShareSleepAi = Utils.findRequiredViewAsType(source, R.id.check_box_share_sleep_ai, "field 'mCheckBoxShareSleepAi'", CheckBoxCustomView.class);
        target.mCheckBoxShareDentist = Utils.findRequiredViewAsType(source, R.id.check_box_share_dentist, "field 'mCheckBoxShareDentist'", CheckBoxCustomView.class);
        target.mCheckBoxShareGoogle = Utils.findRequiredViewAsType(source, R.id.check_box_share_google_fit, "field 'mCheckBoxShareGoogle'", CheckBoxCustomView.class);
        target.mPatientCodeEdit = Utils.findRequiredViewAsType(source, R.id.setting_patient_code_edit, "field 'mPatientCodeEdit'", EditText.class);
        target.mDoneCode = Utils.findRequiredViewAsType(source, R.id.button_done_code, "field 'mDoneCode'", ImageView.class);
    }

    @Override
    public void unbind() {
        FragmentSettingsSharing target = this.target;
        // Unbinding twice throws instead of clearing the fields a second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCheckBoxShareSleepAi = null;
        target.mCheckBoxShareDentist = null;
        target.mCheckBoxShareGoogle = null;
        target.mPatientCodeEdit = null;
        target.mDoneCode = null;
    }
}
