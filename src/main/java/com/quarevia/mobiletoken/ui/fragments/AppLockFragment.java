/*
 * Shows a lock screen whose logo swings and, when tapped, asks the host activity for user
 * authentication. A successful result marks the app unlocked on the lock service inherited from
 * BaseHandlerFragment, then notifies the registered unlock listener. The swing starts one second
 * after each resume through the base class's handler. It is stopped and cleared on pause, so at
 * most one animation runs at a time.
 */
package com.quarevia.mobiletoken.ui.fragments;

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

    /**
     * Held weakly, so this fragment does not keep the listener alive; if the listener has been
     * collected, a successful unlock only updates the lock service.
     */
    private WeakReference<AppUnLockEventListener> mListenerRef;
    private YoYo.YoYoString mLockViewAnimations;

    @Override
    protected boolean handleMessage(Message msg) {
        // The delayed start in onResume is a posted Runnable, which the handler runs directly
        // without passing it here. Returning false leaves any message to Handler's default
        // handling, which does nothing.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the layout's root element are not
        // applied.
        final View view = inflater.inflate(R.layout.fragment_app_lock_view, null);
        ButterKnife.bind(this, view);
        mAppLockLogo.setOnClickListener(v -> {
            // Only a BasicDialogAuthActivity host can show the dialog; under any other host the
            // tap does nothing. This fragment receives the result callbacks.
            if (getActivityComp() instanceof BasicDialogAuthActivity) {
                ((BasicDialogAuthActivity)getActivityComp()).showAuthDialog("2", this);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.postDelayed(() -> {
           // The null check stops a second animation from starting when one is already running.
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
        // Stopping and clearing the animation here lets the next onResume start a fresh one, and
        // keeps the infinite repeat from running while paused. A start still pending from onResume
        // is dropped too; the next onResume posts it again.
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

    public void setAppUnlockedEventListener(AppUnLockEventListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }

    @Override
    public void onUserAuthSuccess(String type, String data) {
        mAppLockService.setAppUnlocked(); // 标记为已解锁
        if (mListenerRef != null && mListenerRef.get() != null) {
            mListenerRef.get().onAppUnlockedSuccess();
        }
    }

    @Override
    public void onUserAuthCancel(String type) {

    }

    @Override
    public void onUserAuthFailed(String type, String errorMsg) {

    }

    public interface AppUnLockEventListener {
        void onAppUnlockedSuccess();
    }
}
