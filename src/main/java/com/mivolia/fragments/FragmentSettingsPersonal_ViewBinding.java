/*
 * Binds FragmentSettingsPersonal's two spinners and four text fields to the inflated layout and
 * wires each text field's focus changes to the fragment's setProfile. The constructor finds each
 * view by id, casts it to the field type and installs an OnFocusChangeListener that forwards the
 * view and focus flag. unbind nulls the fragment fields, detaches the four listeners and clears
 * its own references, throwing if called a second time.
 */
package com.mivolia.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

public class FragmentSettingsPersonal_ViewBinding implements Unbinder {
  private FragmentSettingsPersonal target;

  /**
   * The text fields are kept here as plain Views so unbind can remove their listeners after the
   * fragment's fields have been set to null.
   */
  private View nameEditView;

  private View ageEditView;

  private View heightEditView;

  private View weightEditView;

  public FragmentSettingsPersonal_ViewBinding(final FragmentSettingsPersonal target,
      View source) {
    this.target = target;

    View view;
    target.mLanguageSpinner = Utils.findRequiredViewAsType(source, R.id.languages_spinner, "field 'mLanguageSpinner'", MaterialBetterSpinner.class);
    target.mGenderSpinner = Utils.findRequiredViewAsType(source, R.id.genres_spinner, "field 'mGenderSpinner'", MaterialBetterSpinner.class);
    // findRequiredView followed by castView splits the lookup so the same view can both fill the
    // field and receive the listener; both throw if the id is missing or the type differs.
    view = Utils.findRequiredView(source, R.id.setting_personal_name_edit, "field 'mNameEditText' and method 'setProfile'");
    target.mNameEditText = Utils.castView(view, R.id.setting_personal_name_edit, "field 'mNameEditText'", EditText.class);
    nameEditView = view;
    // Forwards every focus change; setProfile itself ignores gains and saves on loss.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.setProfile(v, hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_personal_age_edit, "field 'mAgeEditText' and method 'setProfile'");
    target.mAgeEditText = Utils.castView(view, R.id.setting_personal_age_edit, "field 'mAgeEditText'", EditText.class);
    ageEditView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.setProfile(v, hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_personal_height_edit, "field 'mHeightEditText' and method 'setProfile'");
    target.mHeightEditText = Utils.castView(view, R.id.setting_personal_height_edit, "field 'mHeightEditText'", EditText.class);
    heightEditView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.setProfile(v, hasFocus);
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_personal_weight_edit, "field 'mWeightEditText' and method 'setProfile'");
    target.mWeightEditText = Utils.castView(view, R.id.setting_personal_weight_edit, "field 'mWeightEditText'", EditText.class);
    weightEditView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.setProfile(v, hasFocus);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSettingsPersonal target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLanguageSpinner = null;
    target.mGenderSpinner = null;
    target.mNameEditText = null;
    target.mAgeEditText = null;
    target.mHeightEditText = null;
    target.mWeightEditText = null;

    // Removing the listeners stops focus events from reaching a fragment whose fields are now
    // null.
    nameEditView.setOnFocusChangeListener(null);
    nameEditView = null;
    ageEditView.setOnFocusChangeListener(null);
    ageEditView = null;
    heightEditView.setOnFocusChangeListener(null);
    heightEditView = null;
    weightEditView.setOnFocusChangeListener(null);
    weightEditView = null;
  }
}
