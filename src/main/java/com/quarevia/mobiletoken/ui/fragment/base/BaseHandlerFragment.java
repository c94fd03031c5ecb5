/*
 * Base for the app's fragments: it owns a Handler that routes messages to the subclass's
 * handleMessage, drives the time-based UI refresh hooks from the lifecycle and from tab selection,
 * and forwards dialog, finish and permission requests to the host activity. Refresh starts on
 * resume and on selection and stops on pause and on unselection, so a subclass's start or stop
 * hook may run more than once in a row. Dialog calls reach the host only when it implements
 * IDialogServiceProvider. Otherwise only the progress dialog has a local fallback and the other
 * calls are dropped.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.service.AppRuntimeState;
import com.quarevia.mobiletoken.service.IAppLockService;
import com.quarevia.mobiletoken.ui.basic.IDialogServiceProvider;
import com.quarevia.mobiletoken.ui.basic.IPermissionCheckProvider;
import com.quarevia.mobiletoken.ui.basic.IUpdateUIWithTimes;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.lang.ref.WeakReference;

public abstract class BaseHandlerFragment extends Fragment
        implements IUpdateUIWithTimes, IDialogServiceProvider, IPermissionCheckProvider {

    /**
     * One handler per fragment, built when the field is initialised; onDestroy empties its queue.
     */
    protected Handler mHandler = new UIHandler(this);

    /**
     * Set only by onFragmentSelected and onFragmentUnSelected.
     */
    protected boolean isSelected = false;

    /**
     * Assigned once in the constructor from AppRuntimeState.getInstance(); AppLockFragment calls
     * setAppUnlocked on it.
     */
    protected IAppLockService mAppLockService;
    /**
     * Fallback progress dialog, built on first need and reused afterwards. It is used only when
     * the host activity is not an IDialogServiceProvider.
     */
    private QMUITipDialog mProgressTipDialog;

    public BaseHandlerFragment() {
        mAppLockService = AppRuntimeState.getInstance();
    }

    /**
     * Static, so it holds no implicit reference to a fragment. The weak reference lets the
     * fragment be collected while messages are still queued.
     */
    static class UIHandler extends Handler {

        private final WeakReference<BaseHandlerFragment> mFragmentRef;

        UIHandler(BaseHandlerFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Drops a message if the fragment is gone, detached or being removed, and otherwise offers
         * it to the fragment first. Runnables posted with post or postDelayed are run by Handler's
         * dispatch without reaching this method, so these checks do not guard them.
         */
        @Override
        public void handleMessage(Message msg) {

            BaseHandlerFragment fragmentContext = mFragmentRef.get();

            if (null == fragmentContext) {
                return;
            }

            if (fragmentContext.isDetached()) {
                return;
            }

            if (fragmentContext.isRemoving()) {
                return;
            }

            // A false return falls back to Handler's own handleMessage, which does nothing by
            // default, so unclaimed messages are discarded.
            if (!fragmentContext.handleMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Kept from onAttach and never cleared here, so getContextComp and getActivityComp still
     * return it after the fragment detaches.
     */
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    protected Context getContextComp() {
        return mContext;
    }

    /**
     * Prefers the stored context when it is a FragmentActivity. Otherwise it uses getActivity(),
     * which is null while the fragment is detached.
     */
    protected FragmentActivity getActivityComp() {
        if (mContext instanceof FragmentActivity) {
            return (FragmentActivity) mContext;
        } else {
            return getActivity();
        }
    }

    /**
     * Refresh starts after the platform resume, and onPause stops it after the platform pause. A
     * subclass that overrides these methods gets the hook inside its own super call.
     */
    @Override
    public void onResume() {
        super.onResume();
        startRefreshUIWithTimes();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshUIWithTimes();
    }

    /**
     * Clearing the queue before the platform destroy keeps pending messages and delayed runnables
     * from running against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Selection drives the same refresh hooks as resume and pause, so a fragment that is resumed
     * and then selected calls startRefreshUIWithTimes twice.
     */
    public void onFragmentSelected() {
        isSelected = true;
        startRefreshUIWithTimes();
    }

    public void onFragmentUnSelected() {
        isSelected = false;
        stopRefreshUIWithTimes();

    }

    /**
     * Uses the default text from R.string.msg_alert_activating_progress.
     */
    @Override
    public void showProgressTipDialog() {
        showProgressTipDialog(getString(R.string.msg_alert_activating_progress));
    }

    @Override
    public void showProgressTipDialog(String message) {

        // The type check and the cast both use getActivityComp(), so a call that comes after
        // detach still reaches the activity the fragment was attached to.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showProgressTipDialog(message);
        } else {
            // The dialog is built only once, so its text comes from the first call's message.
            // Later messages are not applied to the reused dialog.
            if (mProgressTipDialog == null) {
                // Built on getActivity(), not getActivityComp(), so this fallback needs the
                // fragment to be attached.
                mProgressTipDialog = new QMUITipDialog.Builder(getActivity())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord(message)
                        .create();
            }
            mProgressTipDialog.show();
        }

    }

    /**
     * Left as a no-op: the new text is neither forwarded to the host nor set on the fallback
     * dialog.
     */
    @Override
    public void updateProgressTipDialog(String message) {
        // empty implementations
    }

    @Override
    public void dismissProgressTipDialog() {

        // Mirrors showProgressTipDialog: either the host dismisses its own dialog, or the local
        // fallback is dismissed if one was ever built.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.dismissProgressTipDialog();
        } else {
            if (mProgressTipDialog != null) {
                mProgressTipDialog.dismiss();
            }
        }
    }

    /**
     * This method and the ones below only forward to the host activity. When the host is not an
     * IDialogServiceProvider, the call has no effect and no fallback is shown.
     */
    @Override
    public void showFailedTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showFailedTipDialog();
        }
    }

    @Override
    public void showFailedTipDialog(String message) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showFailedTipDialog(message);
        }
    }

    @Override
    public void dismissFailedTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.dismissFailedTipDialog();
        }
    }

    @Override
    public void showSuccessTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showSuccessTipDialog();
        }
    }

    @Override
    public void showSuccessTipDialog(String message) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showSuccessTipDialog(message);
        }
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showSuccessTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showSuccessIconTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showSuccessIconTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(String message, long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showSuccessTipDialogAndDismissInDelayTime(message, delayMillis);
        }
    }

    @Override
    public void dismissSuccessTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.dismissSuccessTipDialog();
        }
    }

    /**
     * Whether and how the screen is finished after the delay is left entirely to the host.
     */
    @Override
    public void finishAfterShowFailedTipDialog(String message, long delayTime) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.finishAfterShowFailedTipDialog(message, delayTime);
        }
    }

    @Override
    public void finishWithoutDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.finishWithoutDialog();
        }
    }

    @Override
    public void finishAfterShowSuccessTipDialog(long delayTime) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.finishAfterShowSuccessTipDialog(delayTime);
        }
    }

    @Override
    public void finishAfterShowSuccessTipDialog(String message, long delayTime) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.finishAfterShowSuccessTipDialog(message, delayTime);
        }
    }

    @Override
    public void showFailedTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showFailedTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showFailedTipDialogAndDismissInDelayTime(String message, long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.showFailedTipDialogAndDismissInDelayTime(message, delayMillis);
        }
    }

    /**
     * When the host is not a provider, the task is dropped and never run, so code placed in the
     * task is skipped in that case.
     */
    @Override
    public void doAfterShowSuccessTipDialog(long delayMillis, Runnable task) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.doAfterShowSuccessTipDialog(delayMillis, task);
        }
    }

    @Override
    public void doAfterShowSuccessIconTipDialog(long delayMillis, Runnable task) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.doAfterShowSuccessIconTipDialog(delayMillis, task);
        }
    }

    @Override
    public void doAfterShowSuccessTipDialog(String message, long delayMillis, Runnable task) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.doAfterShowSuccessTipDialog(message, delayMillis, task);
        }
    }

    @Override
    public void doAfterShowFailedTipDialog(long delayMillis, Runnable task) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.doAfterShowFailedTipDialog(delayMillis, task);
        }
    }

    @Override
    public void doAfterShowFailedTipDialog(String message, long delayMillis, Runnable task) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            IDialogServiceProvider provider = (IDialogServiceProvider) getActivityComp();
            provider.doAfterShowFailedTipDialog(message, delayMillis, task);
        }
    }

    /**
     * The same rule holds for permissions: without an IPermissionCheckProvider host the task never
     * runs, and whether it runs after a denial is up to the host.
     */
    @Override
    public void doAfterCheckPermissions(Runnable task) {
        if (getActivityComp() instanceof IPermissionCheckProvider) {
            IPermissionCheckProvider provider = (IPermissionCheckProvider) getActivityComp();
            provider.doAfterCheckPermissions(task);
        }
    }

    /**
     * Loads the drawable and tints it with main_blue_light_color. SRC_IN keeps the drawable's
     * alpha and replaces its colour, so icons keep their shape. It needs an attached fragment
     * because it uses getContext().
     */
    protected Drawable getSpecialDrawable(int resId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_blue_light_color),
                PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Subclass hook called by UIHandler: return true when the message is consumed, or false to let
     * it be discarded.
     */
    protected abstract boolean handleMessage(Message msg);

}
