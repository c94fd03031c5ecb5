/*
 * Declares one hook, checkForUpdate, for components that check for app updates.
 */
package com.quarevia.mobiletoken.ui.basic;

public interface IApkUpdateProvider {
  void checkForUpdate();
}
