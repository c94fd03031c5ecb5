/*
 * Connects HelpInfoFragment's two view fields to views in its inflated layout and clears them
 * later. The constructor looks up each id under the given root and fails when a view is missing or
 * has the wrong type; unbind nulls both fields and works only once.
 */
package com.quarevia.mobiletoken.ui.fragment.help;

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
    // A second unbind throws, because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupListView = null;
    target.mTimeConfigAlert = null;
  }
}
