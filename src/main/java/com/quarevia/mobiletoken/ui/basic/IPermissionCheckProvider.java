/*
 * Declares doAfterCheckPermissions, which takes the work to run after permission checking.
 */
package com.quarevia.mobiletoken.ui.basic;

public interface IPermissionCheckProvider {
  void doAfterCheckPermissions(Runnable doAfterPermissionsCheck);
}
