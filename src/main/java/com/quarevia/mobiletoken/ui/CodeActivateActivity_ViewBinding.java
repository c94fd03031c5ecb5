/*
 * Connects CodeActivateActivity's annotated fields to views in its layout, wires the
 * random-activate button to onRandomActivate, and undoes both in unbind. The one-argument
 * constructor searches the window's decor view. Each lookup throws if a required view is missing
 * or has the wrong type. The button's view is kept in a field so that unbind can detach its
 * listener.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

public class CodeActivateActivity_ViewBinding implements Unbinder {
  private CodeActivateActivity target;

  private View view7f090090;

  public CodeActivateActivity_ViewBinding(CodeActivateActivity target) {
    // Uses the decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public CodeActivateActivity_ViewBinding(final CodeActivateActivity target, View source) {
    this.target = target;

    View view;
    target.qmuiTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'qmuiTopBar'", QMUITopBar.class);
    target.mPasteBtn = Utils.findRequiredViewAsType(source, R.id.btn_activate_noqrcode_paste, "field 'mPasteBtn'", QMUIRoundButton.class);
    target.mClearBtn = Utils.findRequiredViewAsType(source, R.id.btn_activate_noqrcode_clear, "field 'mClearBtn'", QMUIRoundButton.class);
    target.mSureBtn = Utils.findRequiredViewAsType(source, R.id.btn_activate_noqrcode_sure, "field 'mSureBtn'", QMUIRoundButton.class);
    target.mActivateCodeEt = Utils.findRequiredViewAsType(source, R.id.et_activate_code, "field 'mActivateCodeEt'", AppCompatEditText.class);
    target.mDebugSpinner = Utils.findRequiredViewAsType(source, R.id.debug_spinner, "field 'mDebugSpinner'", AppCompatSpinner.class);
    // Looked up once for both the field and the click handler; castView then checks the type.
    view = Utils.findRequiredView(source, R.id.btn_debug_random_activate, "field 'mRandomBtn' and method 'onRandomActivate'");
    target.mRandomBtn = Utils.castView(view, R.id.btn_debug_random_activate, "field 'mRandomBtn'", QMUIRoundButton.class);
    view7f090090 = view;
    // ButterKnife's debouncing listener ignores clicks that arrive before its posted re-enable has
    // run on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRandomActivate();
      }
    });
  }

  @Override
  public void unbind() {
    CodeActivateActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qmuiTopBar = null;
    target.mPasteBtn = null;
    target.mClearBtn = null;
    target.mSureBtn = null;
    target.mActivateCodeEt = null;
    target.mDebugSpinner = null;
    target.mRandomBtn = null;

    // Detaches the listener so the view no longer calls into the activity.
    view7f090090.setOnClickListener(null);
    view7f090090 = null;
  }
}
