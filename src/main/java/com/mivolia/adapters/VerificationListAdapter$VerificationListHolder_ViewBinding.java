/*
 * Wires the eight view fields of VerificationListAdapter's row holder to views in the row layout,
 * and clears them again. ButterKnife.bind in the holder's constructor finds this class by name and
 * runs its constructor. unbind nulls the same fields so the holder no longer references the views.
 * A binding can be unbound once; a second call throws.
 */
package com.mivolia.adapters;

import android.support.annotation.CallSuper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;

public class VerificationListAdapter$VerificationListHolder_ViewBinding implements Unbinder {
  private VerificationListAdapter.VerificationListHolder target;

  public VerificationListAdapter$VerificationListHolder_ViewBinding(
      VerificationListAdapter.VerificationListHolder target, View source) {
    this.target = target;

    // Each lookup searches source by id and casts to the given class; if the id is missing or the
    // view has another type, an IllegalStateException is raised whose message uses the quoted
    // field description.
    target.name = Utils.findRequiredViewAsType(source, R.id.text_name_soundbar, "field 'name'", TextView.class);
    target.row = Utils.findRequiredViewAsType(source, R.id.layout_sample, "field 'row'", ConstraintLayout.class);
    target.verification = Utils.findRequiredViewAsType(source, R.id.sample_verification, "field 'verification'", TextView.class);
    target.imageVerified = Utils.findRequiredViewAsType(source, R.id.image_verified, "field 'imageVerified'", ImageView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.text_time_soundbar, "field 'time'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.text_duration_soundbar, "field 'duration'", TextView.class);
    target.imageFavorite = Utils.findRequiredViewAsType(source, R.id.image_favourite_command_soundbar, "field 'imageFavorite'", ImageView.class);
    target.menuButton = Utils.findRequiredViewAsType(source, R.id.image_right_command_soundbar, "field 'menuButton'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    VerificationListAdapter.VerificationListHolder target = this.target;
    // The target field set to null below is the only record that unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.row = null;
    target.verification = null;
    target.imageVerified = null;
    target.time = null;
    target.duration = null;
    target.imageFavorite = null;
    target.menuButton = null;
  }
}
