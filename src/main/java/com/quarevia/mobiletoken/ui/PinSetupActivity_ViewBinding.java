/*
 * Looks up PinSetupActivity's PIN field, guide text, top bar and both buttons by id and assigns
 * them to the activity's fields; unbind sets them back to null. The one-argument constructor uses
 * the activity window's decor view as the search root. findRequiredViewAsType fails if a view is
 * absent or has another type.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class PinSetupActivity_ViewBinding implements Unbinder {
  private PinSetupActivity target;

  public PinSetupActivity_ViewBinding(PinSetupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PinSetupActivity_ViewBinding(PinSetupActivity target, View source) {
    this.target = target;

    target.mUserInputPin = Utils.findRequiredViewAsType(source, R.id.et_input_pin, "field 'mUserInputPin'", EditText.class);
    target.mGuideMsg = Utils.findRequiredViewAsType(source, R.id.tv_guide_msg, "field 'mGuideMsg'", TextView.class);
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'mTopBar'", QMUITopBar.class);
    target.mBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mBtnCancel'", QMUIRoundButton.class);
    target.mBtnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'mBtnSure'", QMUIRoundButton.class);
  }

  /**
   * Clearing target first makes a second unbind throw IllegalStateException instead of running
   * again.
   */
  @Override
  public void unbind() {
    PinSetupActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserInputPin = null;
    target.mGuideMsg = null;
    target.mTopBar = null;
    target.mBtnCancel = null;
    target.mBtnSure = null;
  }
}
