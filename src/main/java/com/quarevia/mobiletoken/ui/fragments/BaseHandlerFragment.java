/*
 * Base for fragments that need a lifecycle-aware handler, start and stop hooks for time-driven UI
 * refresh, and tip-dialog and finish calls. The handler forwards messages to subclasses only while
 * the fragment is still attached. Refresh starts and stops on resume, pause and tab selection. The
 * dialog and finish calls go to the host activity when it implements IDialogServiceProvider and
 * are otherwise ignored; only showing and dismissing the progress dialog have a local fallback.
 * The context saved in onAttach decides which activity these calls reach.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.service.AppRuntimeState;
import com.quarevia.mobiletoken.service.IAppLockService;
import com.quarevia.mobiletoken.ui.basic.IDialogServiceProvider;
import com.quarevia.mobiletoken.ui.basic.IUpdateUIWithTimes;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.lang.ref.WeakReference;

public abstract class BaseHandlerFragment extends Fragment implements IUpdateUIWithTimes, IDialogServiceProvider {
    /**
     * Created with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that constructs the fragment; its messages and posted Runnables are all removed in
     * onDestroy.
     */
    protected Handler mHandler = new UIHandler(this);
    /**
     * Changed only by onFragmentSelected and onFragmentUnSelected; resume and pause leave it as it
     * is.
     */
    protected boolean isSelected = false;
    /**
     * Fetched once in the constructor from AppRuntimeState.getInstance() and read by subclasses,
     * which use it to record lock state.
     */
    protected IAppLockService mAppLockService;
    /**
     * Set in onAttach and never cleared, so after detach it still holds the last attached context.
     */
    private Context mContext;
    /**
     * Built on first need when the host activity does not provide dialogs, then reused.
     */
    private QMUITipDialog mProgressTipDialog;

    public BaseHandlerFragment() {
        mAppLockService = AppRuntimeState.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected Context getContextComp() {
        return mContext;
    }

    /**
     * Prefers the saved context when it is a FragmentActivity. It falls back to getActivity() only
     * otherwise, and that returns null while the fragment is not attached.
     */
    protected FragmentActivity getActivityComp() {
        if (mContext instanceof FragmentActivity) {
            return (FragmentActivity)mContext;
        } else {
            return getActivity();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh starts on every resume and on every selection, so start can run twice with no
        // stop between, as when a resume is followed by onFragmentSelected. Subclass start and
        // stop methods must tolerate that.
        startRefreshUIWithTimes();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshUIWithTimes();
    }

    @Override
    public void onDestroy() {
        // Drops pending messages and posted Runnables before destruction, so none of them runs
        // against a fragment that is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void onFragmentSelected(){
        isSelected = true;
        startRefreshUIWithTimes();
    }

    public void onFragmentUnSelected() {
        isSelected = false;
        stopRefreshUIWithTimes();
    }

    @Override
    public void showProgressTipDialog() {
        // getString resolves resources through the fragment's context and throws if the fragment
        // is not attached.
        showProgressTipDialog(getString(R.string.msg_alert_activating_progress));
    }

    @Override
    public void showProgressTipDialog(String message) {
        // The check and the cast both use getActivityComp(), so a call that comes after detach
        // still reaches the activity the fragment was attached to.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showProgressTipDialog(message);
        } else {
            // The dialog is built only once, so its tip word comes from the first call that
            // reaches this branch; later messages do not change the text of this local dialog.
            if (mProgressTipDialog == null) {
                mProgressTipDialog = new QMUITipDialog.Builder(getActivity())
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord(message)
                        .create();
            }
            mProgressTipDialog.show();
        }
    }

    /**
     * Does nothing, whether or not the host provides dialogs.
     */
    @Override
    public void updateProgressTipDialog(String message) {

    }

    @Override
    public void dismissProgressTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).dismissProgressTipDialog();
        } else {
            // Dismissed but kept, so the next show reuses the same dialog.
            if (mProgressTipDialog != null) {
                mProgressTipDialog.dismiss();
            }
        }
    }

    @Override
    public void showFailedTipDialog() {
        // Like the calls below, this is forwarded only when the host implements
        // IDialogServiceProvider; under any other host nothing is shown.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showFailedTipDialog();
        }
    }

    @Override
    public void showFailedTipDialog(String message) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showFailedTipDialog(message);
        }
    }

    @Override
    public void dismissFailedTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).dismissFailedTipDialog();
        }
    }

    @Override
    public void showSuccessTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showSuccessTipDialog();
        }
    }

    @Override
    public void showSuccessTipDialog(String message) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showSuccessTipDialog(message);
        }
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showSuccessTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showSuccessIconTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showSuccessIconTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(String message, long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showSuccessTipDialogAndDismissInDelayTime(message, delayMillis);
        }
    }

    @Override
    public void dismissSuccessTipDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).dismissSuccessTipDialog();
        }
    }

    @Override
    public void finishAfterShowFailedTipDialog(String message, long delayMillis) {
        // Finishing is left to the host; under a host without IDialogServiceProvider the activity
        // is not finished by this call.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).finishAfterShowFailedTipDialog(message, delayMillis);
        }
    }

    @Override
    public void finishWithoutDialog() {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).finishWithoutDialog();
        }
    }
    @Override
    public void finishAfterShowSuccessTipDialog(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).finishAfterShowSuccessTipDialog(delayMillis);
        }
    }


    @Override
    public void finishAfterShowSuccessTipDialog(String message, long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).finishAfterShowSuccessTipDialog(message, delayMillis);
        }
    }

    @Override
    public void showFailedTipDialogAndDismissInDelayTime(long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showFailedTipDialogAndDismissInDelayTime(delayMillis);
        }
    }

    @Override
    public void showFailedTipDialogAndDismissInDelayTime(String message, long delayMillis) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).showFailedTipDialogAndDismissInDelayTime(message, delayMillis);
        }
    }

    @Override
    public void doAfterShowSuccessTipDialog(long delayMillis, Runnable doFunc) {
        // Under a host without IDialogServiceProvider, doFunc is never run, so callers cannot rely
        // on it for follow-up work.
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).doAfterShowSuccessTipDialog(delayMillis, doFunc);
        }
    }

    @Override
    public void doAfterShowSuccessIconTipDialog(long delayMillis, Runnable doFunc) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).doAfterShowSuccessIconTipDialog(delayMillis, doFunc);
        }
    }

    @Override
    public void doAfterShowSuccessTipDialog(String message, long delayMillis, Runnable doFunc) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).doAfterShowSuccessTipDialog(message, delayMillis, doFunc);
        }
    }

    @Override
    public void doAfterShowFailedTipDialog(long delayMillis, Runnable doFunc) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).doAfterShowFailedTipDialog(delayMillis, doFunc);
        }
    }

    @Override
    public void doAfterShowFailedTipDialog(String message, long delayMillis, Runnable doFunc) {
        if (getActivityComp() instanceof IDialogServiceProvider) {
            ((IDialogServiceProvider)getActivityComp()).doAfterShowFailedTipDialog(message, delayMillis, doFunc);
        }
    }

    /**
     * Static and holding the fragment only weakly, so a message still waiting in the queue does
     * not keep a destroyed fragment in memory.
     */
    static class UIHandler extends Handler {
        private final WeakReference<BaseHandlerFragment> mFragmentRef;
        UIHandler(BaseHandlerFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final BaseHandlerFragment fragment = mFragmentRef.get();
            // A message for a collected, detached or departing fragment is dropped and never
            // reaches Handler's default handling.
            if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                boolean result = fragment.handleMessage(msg);
                // When the subclass returns false, the message falls through to
                // Handler.handleMessage, which does nothing by default.
                if (!result) {
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Returns true when the message was handled. Runnables posted with post or postDelayed are run
     * by the handler directly and never come here.
     */
    protected abstract boolean handleMessage(Message msg);

    protected Drawable getSpecialDrawable(@DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        // SRC_IN keeps each pixel's alpha and replaces its colour, so a half-transparent pixel
        // becomes the light main blue at the same half transparency.
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_blue_light_color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
