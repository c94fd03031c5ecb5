/*
 * Contract for progress, success and failure tip dialogs: show and dismiss pairs, and an update of
 * the progress text. It also has variants that finish the screen or run a Runnable once a dialog
 * has been shown for delayMillis, and variants that dismiss themselves after that delay. Overloads
 * without msg take no caller text.
 */
package com.quarevia.mobiletoken.ui.basic;

public interface IDialogServiceProvider {
  void showProgressTipDialog();
  void dismissProgressTipDialog();
  void updateProgressTipDialog(String msg);
  void showProgressTipDialog(String msg);

  void showSuccessTipDialog();
  void showSuccessTipDialog(String msg);
  void dismissSuccessTipDialog();

  void showFailedTipDialog();
  void showFailedTipDialog(String msg);
  void dismissFailedTipDialog();

  /**
   * The finish variants end the screen after the dialog's delay.
   */
  void finishAfterShowSuccessTipDialog(String msg, long delayMillis);
  void finishAfterShowSuccessTipDialog(long delayMillis);
  void finishAfterShowFailedTipDialog(String msg, long delayMillis);
  void finishWithoutDialog();

  /**
   * The doAfter variants run the given Runnable after the delay instead of finishing.
   */
  void doAfterShowSuccessTipDialog(String msg, long delayMillis, Runnable runnable);
  void doAfterShowSuccessTipDialog(long delayMillis, Runnable runnable);
  void doAfterShowSuccessIconTipDialog(long delayMillis, Runnable runnable);
  void doAfterShowFailedTipDialog(String msg, long delayMillis, Runnable runnable);
  void doAfterShowFailedTipDialog(long delayMillis, Runnable runnable);

  void showSuccessTipDialogAndDismissInDelayTime(long delayMillis);
  void showSuccessTipDialogAndDismissInDelayTime(String msg, long delayMillis);
  void showSuccessIconTipDialogAndDismissInDelayTime(long delayMillis);
  void showFailedTipDialogAndDismissInDelayTime(long delayMillis);
  void showFailedTipDialogAndDismissInDelayTime(String msg, long delayMillis);
}
