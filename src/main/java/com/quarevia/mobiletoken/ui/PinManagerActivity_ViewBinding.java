/*
 * Binds PinManagerActivity's top bar and group list fields to their views by id, and clears them
 * again on unbind. The one-argument constructor searches the activity window's decor view.
 * findRequiredViewAsType fails when a view is missing or has another type.
 */
package com.quarevia.mobiletoken.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class PinManagerActivity_ViewBinding implements Unbinder {
  private PinManagerActivity target;

  public PinManagerActivity_ViewBinding(PinManagerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PinManagerActivity_ViewBinding(PinManagerActivity target, View source) {
    this.target = target;

    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'mTopBar'", QMUITopBar.class);
    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.group_list_container, "field 'mGroupListView'", QMUIGroupListView.class);
  }

  @Override
  public void unbind() {
    PinManagerActivity target = this.target;
    // A null target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mGroupListView = null;
  }
}
