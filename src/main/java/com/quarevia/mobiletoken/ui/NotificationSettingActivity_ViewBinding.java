/*
 * Connects NotificationSettingActivity's two @BindView fields to views found by id in a root view,
 * the window's decor view by default; unbind clears them again.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class NotificationSettingActivity_ViewBinding implements Unbinder {
  private NotificationSettingActivity target;

  public NotificationSettingActivity_ViewBinding(NotificationSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NotificationSettingActivity_ViewBinding(NotificationSettingActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, so a layout
    // without these ids fails at bind time.
    target.qmuiTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'qmuiTopBar'", QMUITopBar.class);
    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.group_list_container, "field 'mGroupListView'", QMUIGroupListView.class);
  }

  @Override
  public void unbind() {
    NotificationSettingActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qmuiTopBar = null;
    target.mGroupListView = null;
  }
}
