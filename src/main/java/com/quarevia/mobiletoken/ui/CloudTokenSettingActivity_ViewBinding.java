/*
 * Binds the activity's group list and top bar fields to views found by id in a source view, and
 * nulls them again on unbind.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class CloudTokenSettingActivity_ViewBinding implements Unbinder {
  private CloudTokenSettingActivity target;

  public CloudTokenSettingActivity_ViewBinding(CloudTokenSettingActivity target) {
    // This form searches the whole window's decor view for both ids.
    this(target, target.getWindow().getDecorView());
  }

  public CloudTokenSettingActivity_ViewBinding(CloudTokenSettingActivity target, View source) {
    this.target = target;

    // A missing view or wrong type fails here, naming the field in the error.
    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.group_list_container, "field 'mGroupListView'", QMUIGroupListView.class);
    target.qmuiTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'qmuiTopBar'", QMUITopBar.class);
  }

  @Override
  public void unbind() {
    CloudTokenSettingActivity target = this.target;
    // A second unbind throws, since the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupListView = null;
    target.qmuiTopBar = null;
  }
}
