/*
 * Binds the lock logo from the inflated layout into AppLockFragment's field and clears it on
 * unbind. Binding fails at once if iv_app_lock_logo is missing or is not an ImageView.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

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
    // The target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppLockLogo = null;
  }
}
