/*
 * Binds and unbinds the storage spinner of FragmentSettingsMemoryManagement, throwing if the view
 * is missing from the layout or if unbind is called twice.
 */
package com.mivolia.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

public class FragmentSettingsMemoryManagement_ViewBinding implements Unbinder {
  /**
   * Cleared to null by unbind, which is how a repeated call is detected.
   */
  private FragmentSettingsMemoryManagement target;

  public FragmentSettingsMemoryManagement_ViewBinding(FragmentSettingsMemoryManagement target,
      View source) {
    this.target = target;

    target.mStorageSpinner = Utils.findRequiredViewAsType(source, R.id.storage_spinner, "field 'mStorageSpinner'", MaterialBetterSpinner.class);
  }

  @Override
  public void unbind() {
    FragmentSettingsMemoryManagement target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStorageSpinner = null;
  }
}
