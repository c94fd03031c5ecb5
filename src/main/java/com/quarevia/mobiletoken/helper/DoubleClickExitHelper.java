package com.quarevia.mobiletoken.helper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.service.AppManager;

/**
 * 双击退出: the first BACK only shows a hint; a second BACK within two seconds closes the app.
 */
public class DoubleClickExitHelper {

    private static final long EXIT_INTERVAL_MILLIS = 2000L;

    private final Activity mActivity;

    /**
     * Time of the first BACK press, or 0 when no press is pending.
     */
    private long mFirstBackTime = 0;

    private Toast mBackToast;

    public DoubleClickExitHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Handles BACK only; other keys return false so the caller can pass them on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (mFirstBackTime != 0 && now - mFirstBackTime <= EXIT_INTERVAL_MILLIS) {
            mFirstBackTime = 0;
            if (mBackToast != null) {
                mBackToast.cancel();
            }
            // Closes every registered activity, and this one even if it never registered.
            AppManager.getInstance().AppExit(mActivity);
            mActivity.finish();
        } else {
            mFirstBackTime = now;
            mBackToast = Toast.makeText(mActivity, R.string.tip_double_click_exit, Toast.LENGTH_SHORT);
            mBackToast.show();
        }
        return true;
    }
}
