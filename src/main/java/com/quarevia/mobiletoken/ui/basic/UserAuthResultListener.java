/*
 * Each callback receives a type string, with event data on success or a message on failure.
 */
package com.quarevia.mobiletoken.ui.basic;

/**
 * 用户认证结果监听器
 */

public interface UserAuthResultListener {
  void onUserAuthSuccess(String type, String eventData);
  void onUserAuthFailed(String type, String msg);
  void onUserAuthCancel(String type);
}
