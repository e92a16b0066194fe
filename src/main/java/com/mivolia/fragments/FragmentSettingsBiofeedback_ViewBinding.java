/*
 * Connects FragmentSettingsBiofeedback's annotated fields to views in the inflated layout. The
 * constructor looks up each id in the source view and assigns the matching field on the target;
 * unbind sets those fields and its own target reference back to null. A second unbind call throws,
 * because the cleared target reference marks the binding as spent.
 */
package com.mivolia.fragments;

import android.support.constraint.ConstraintLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.mivolia.widgets.CheckBoxCustomView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

public class FragmentSettingsBiofeedback_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null means the bindings have been cleared.
   */
  private FragmentSettingsBiofeedback target;

  public FragmentSettingsBiofeedback_ViewBinding(FragmentSettingsBiofeedback target, View source) {
    this.target = target;

    // Butter Knife throws if a required id is missing or the view has another type, so the layout
    // must contain all seven views.
    target.mDurationSpinner = Utils.findRequiredViewAsType(source, R.id.duration_vibration_spinner, "field 'mDurationSpinner'", MaterialBetterSpinner.class);
    target.mNumberSpinner = Utils.findRequiredViewAsType(source, R.id.number_vibrations_spinner, "field 'mNumberSpinner'", MaterialBetterSpinner.class);
    target.mCheckBoxActivateVibration = Utils.findRequiredViewAsType(source, R.id.check_box_activate_vibration, "field 'mCheckBoxActivateVibration'", CheckBoxCustomView.class);
    target.mCheckBoxActivateSound = Utils.findRequiredViewAsType(source, R.id.check_box_activate_sound, "field 'mCheckBoxActivateSound'", CheckBoxCustomView.class);
    target.mCheckBoxUseThreshold = Utils.findRequiredViewAsType(source, R.id.check_box_use_threshold, "field 'mCheckBoxUseThreshold'", CheckBoxCustomView.class);
    target.mCheckBoxSoundChoose = Utils.findRequiredViewAsType(source, R.id.check_box_sound_choose, "field 'mCheckBoxSoundChoose'", CheckBoxCustomView.class);
    target.mTestBiofeedbackButton = Utils.findRequiredViewAsType(source, R.id.test_biofeedback, "field 'mTestBiofeedbackButton'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    FragmentSettingsBiofeedback target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDurationSpinner = null;
    target.mNumberSpinner = null;
    target.mCheckBoxActivateVibration = null;
    target.mCheckBoxActivateSound = null;
    target.mCheckBoxUseThreshold = null;
    target.mCheckBoxSoundChoose = null;
    target.mTestBiofeedbackButton = null;
  }
}
