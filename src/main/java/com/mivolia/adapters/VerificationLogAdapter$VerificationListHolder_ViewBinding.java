/*
 * Connects the four view fields of VerificationLogAdapter's row holder to views of the log row and
 * releases them in unbind. ButterKnife.bind in the holder constructor locates this class by name.
 * unbind may run once; after it the target is null and another call throws.
 */
package com.mivolia.adapters;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivolia.R;

public class VerificationLogAdapter$VerificationListHolder_ViewBinding implements Unbinder {
  private VerificationLogAdapter.VerificationListHolder target;

  public VerificationLogAdapter$VerificationListHolder_ViewBinding(
      VerificationLogAdapter.VerificationListHolder target, View source) {
    this.target = target;

    // A missing id or a view of another class makes this throw IllegalStateException naming the
    // quoted field.
    target.textDateLog = Utils.findRequiredViewAsType(source, R.id.text_date_log, "field 'textDateLog'", TextView.class);
    target.textNumberVerified = Utils.findRequiredViewAsType(source, R.id.text_number_verified_log, "field 'textNumberVerified'", TextView.class);
    target.iconDelete = Utils.findRequiredViewAsType(source, R.id.ic_delete_log, "field 'iconDelete'", ImageView.class);
    target.textScoreLog = Utils.findRequiredViewAsType(source, R.id.text_score_log, "field 'textScoreLog'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    VerificationLogAdapter.VerificationListHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textDateLog = null;
    target.textNumberVerified = null;
    target.iconDelete = null;
    target.textScoreLog = null;
  }
}
