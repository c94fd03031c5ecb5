/*
 * Shows a lock screen whose logo, when tapped, asks the host activity to show an authentication
 * dialog with this fragment as the result listener. Only a host that is a BasicDialogAuthActivity
 * gets the request, and any other host ignores the tap. On success the shared app lock service is
 * marked unlocked and the weakly held listener is told. While the fragment is resumed the logo
 * swings endlessly, starting one second after resume, until onPause stops it.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.BasicDialogAuthActivity;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;

import java.lang.ref.WeakReference;

public class AppLockFragment extends BaseHandlerFragment implements UserAuthResultListener {

    @BindView(R.id.iv_app_lock_logo)
    ImageView mAppLockLogo;

    private YoYo.YoYoString mLockViewAnimations;

    public interface AppUnLockEventListener {
        void onAppUnlockedSuccess();
    }

    /**
     * Held weakly so this fragment does not keep the listener alive. It must be set before an auth
     * success arrives, because onUserAuthSuccess reads the reference without checking that it
     * exists.
     */
    private WeakReference<AppUnLockEventListener> mListenerRef;

    public void setAppUnlockedEventListener(AppUnLockEventListener listener) {
        this.mListenerRef = new WeakReference<>(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_app_lock_view, null);
        ButterKnife.bind(this, layout);

        mAppLockLogo.setOnClickListener(v -> {
            if (getActivityComp() instanceof BasicDialogAuthActivity) {
                BasicDialogAuthActivity activity = (BasicDialogAuthActivity) getActivityComp();
                // The fragment passes itself as the result listener, so the dialog's outcome
                // arrives in the onUserAuth callbacks below.
                activity.showAuthDialog("2", AppLockFragment.this);
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on the fragment's UIHandler, so onPause's removeCallbacksAndMessages drops it if
        // the pause comes within the 1000 ms delay.
        mHandler.postDelayed(() -> {
            // Guards against starting a second endless animation on top of one that is already
            // running.
            if (mLockViewAnimations == null) {
                mLockViewAnimations = YoYo.with(Techniques.Swing)
                        .duration(1500)
                        .repeat(YoYo.INFINITE)
                        .playOn(mAppLockLogo);
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        // The animation is stopped and cleared before the pause, so the next resume can start a
        // fresh one. A start still pending from onResume is dropped too; the next resume posts it
        // again.
        mHandler.removeCallbacksAndMessages(null);
        if (mLockViewAnimations != null) {
            mLockViewAnimations.stop(true);
            mLockViewAnimations = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserAuthSuccess(String type, String token) {

        mAppLockService.setAppUnlocked();

        if (mListenerRef.get() != null) {
            mListenerRef.get().onAppUnlockedSuccess();
        }
    }

    @Override
    public void onUserAuthFailed(String type, String token) {
    }

    @Override
    public void onUserAuthCancel(String type) {

    }

    /**
     * Returning false leaves every message to Handler's default handling, which does nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {
    }

    @Override
    public void stopRefreshUIWithTimes() {
    }

}
