/*
 * Looks up the two views of HelpInfoFragment by id in an inflated layout, assigns them to its
 * fields, and clears them again on unbind. The constructor fails if either view is missing or of
 * another type; unbind nulls both fields and throws if called a second time.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class HelpInfoFragment_ViewBinding implements Unbinder {
  private HelpInfoFragment target;

  public HelpInfoFragment_ViewBinding(HelpInfoFragment target, View source) {
    this.target = target;

    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.groupListView, "field 'mGroupListView'", QMUIGroupListView.class);
    target.mTimeConfigAlert = Utils.findRequiredViewAsType(source, R.id.tv_sync_time_alert, "field 'mTimeConfigAlert'", TextView.class);
  }

  @Override
  public void unbind() {
    HelpInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupListView = null;
    target.mTimeConfigAlert = null;
  }
}
