/*
 * Assigns NewHelpInfoFragment's two annotated view fields from its root view, matching each by
 * layout id and type, and sets them back to null on unbind.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class NewHelpInfoFragment_ViewBinding implements Unbinder {
  private NewHelpInfoFragment target;

  @UiThread
  public NewHelpInfoFragment_ViewBinding(NewHelpInfoFragment target, View source) {
    this.target = target;

    // A required view that is missing or of another type causes a failure that names the field in
    // its message.
    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.groupListView, "field 'mGroupListView'", QMUIGroupListView.class);
    target.mTimeConfigAlert = Utils.findRequiredViewAsType(source, R.id.tv_sync_time_alert, "field 'mTimeConfigAlert'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewHelpInfoFragment target = this.target;
    // unbind works once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupListView = null;
    target.mTimeConfigAlert = null;
  }
}
