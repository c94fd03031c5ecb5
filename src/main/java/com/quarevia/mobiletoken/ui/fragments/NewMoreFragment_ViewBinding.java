/*
 * Assigns NewMoreFragment's group list and logo fields from its root view, matching each by layout
 * id and type, and sets both back to null on unbind.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class NewMoreFragment_ViewBinding implements Unbinder {
  private NewMoreFragment target;

  @UiThread
  public NewMoreFragment_ViewBinding(NewMoreFragment target, View source) {
    this.target = target;

    target.mGroupListView = Utils.findRequiredViewAsType(source, R.id.groupListView, "field 'mGroupListView'", QMUIGroupListView.class);
    // A required view that is missing or of another type causes a failure that names the field in
    // its message.
    target.mLogoView = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mLogoView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewMoreFragment target = this.target;
    // unbind works once; after target is set to null, a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGroupListView = null;
    target.mLogoView = null;
  }
}
