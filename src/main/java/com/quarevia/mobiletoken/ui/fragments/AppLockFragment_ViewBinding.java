/*
 * Connects AppLockFragment's logo field to the view with that id in the inflated layout and clears
 * it again on unbind. The lookup throws if the view is missing or is not an ImageView, and a
 * second unbind throws as well.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quarevia.mobiletoken.R;

public class AppLockFragment_ViewBinding implements Unbinder {
  private AppLockFragment target;

  public AppLockFragment_ViewBinding(AppLockFragment target, View source) {
    this.target = target;

    target.mAppLockLogo = Utils.findRequiredViewAsType(source, R.id.iv_app_lock_logo, "field 'mAppLockLogo'", ImageView.class);
  }

  @Override
  public void unbind() {
    AppLockFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppLockLogo = null;
  }
}
