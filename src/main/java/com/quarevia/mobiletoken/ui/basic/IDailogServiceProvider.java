/*
 * Declares how a screen shows a progress dialog, with or without tip text, and dismisses it.
 */
package com.quarevia.mobiletoken.ui.basic;

public interface IDailogServiceProvider {
    void showProgressTipDialog(String tipString);

    void showProgressTipDialog();

    void dismissProgressTipDialog();
}
