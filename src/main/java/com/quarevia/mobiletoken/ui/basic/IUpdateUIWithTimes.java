/*
 * Pairs start and stop calls for UI that refreshes repeatedly over time.
 */
package com.quarevia.mobiletoken.ui.basic;

 public interface IUpdateUIWithTimes {
  void startRefreshUIWithTimes();

  void stopRefreshUIWithTimes();
}
