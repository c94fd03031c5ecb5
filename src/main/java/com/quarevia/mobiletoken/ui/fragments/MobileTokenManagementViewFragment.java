/*
 * Hosts one child fragment in a container and switches it between an app lock screen and the
 * favorite token list, depending on whether the app lock service reports the app as locked.
 * onCreateView puts in an empty placeholder, onResume picks the lock screen or the list, and a
 * successful unlock swaps in the list. Both children are created on first need and reused
 * afterwards. Selection changes, handler messages and timed refresh calls are passed on to
 * whichever child is visible.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quarevia.mobiletoken.R;

/**
 * 移动令牌管理-查看快捷界面
 */
public class MobileTokenManagementViewFragment extends BaseHandlerFragment implements AppLockFragment.AppUnLockEventListener {

    /**
     * Created lazily and kept for reuse across resumes; null until first needed.
     */
    FavoriteTokenFragment mFavoriteTokenFragment;
    AppLockFragment mAppLockFragment;
    BlankFragment mBlankFragment;

    public MobileTokenManagementViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View creationView = inflater.inflate(R.layout.fragment_mobile_tokens_management_view, container, false);
        // The placeholder fills the container until onResume chooses the real child.
        replaceFragment(new BlankFragment(), false);
        return creationView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning to the app while it is locked shows the lock
        // screen even if the list was shown before.
        if (mAppLockService.isAppCurrentLocked()) {
            if (mAppLockFragment == null) {
                mAppLockFragment = new AppLockFragment();
                // Registered once, at creation, so that onAppUnlockedSuccess below is called on
                // this host.
                mAppLockFragment.setAppUnlockedEventListener(this);
            }
            replaceFragment(mAppLockFragment, false);
        } else {
            if (mFavoriteTokenFragment == null) {
                mFavoriteTokenFragment = new FavoriteTokenFragment();
            }
            replaceFragment(mFavoriteTokenFragment, false);
        }
    }

    private void replaceFragment(Fragment fragment, boolean isOnlyTranslation) {
        // Any exception from getting the manager or committing the transaction is printed and
        // swallowed, which leaves the current child in place.
        try {
            FragmentTransaction ft = getActivityComp().getSupportFragmentManager().beginTransaction();
            // Fade animations are added only on request; every call in this class passes false.
            if (isOnlyTranslation) {
                ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            }
            ft.replace(R.id.fragment_mobile_token_management_container, fragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentSelected() {
        // The lock screen takes priority. Otherwise the list is notified even when it is not
        // visible, unlike onFragmentUnSelected, which checks each child's visibility.
        if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
            mAppLockFragment.onFragmentSelected();
        } else {
            if (mFavoriteTokenFragment != null) {
                mFavoriteTokenFragment.onFragmentSelected();
            }
        }
    }

    @Override
    public void onFragmentUnSelected() {
        if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
            mAppLockFragment.onFragmentUnSelected();
        }

        if (mFavoriteTokenFragment != null && mFavoriteTokenFragment.isVisible()) {
            mFavoriteTokenFragment.onFragmentUnSelected();
        }
    }

    @Override
    protected boolean handleMessage(Message msg) {
        // A visible lock screen gets the message first; false is returned when neither child is
        // visible.
        if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
            return mAppLockFragment.handleMessage(msg);
        }
        if (mFavoriteTokenFragment != null && mFavoriteTokenFragment.isVisible()) {
            return mFavoriteTokenFragment.handleMessage(msg);
        }
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {
        if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
            mAppLockFragment.startRefreshUIWithTimes();
        }
        if (mFavoriteTokenFragment != null && mFavoriteTokenFragment.isVisible()) {
            mFavoriteTokenFragment.startRefreshUIWithTimes();
        }
    }

    @Override
    public void stopRefreshUIWithTimes() {
        if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
            mAppLockFragment.stopRefreshUIWithTimes();
        }
        if (mFavoriteTokenFragment != null && mFavoriteTokenFragment.isVisible()) {
            mFavoriteTokenFragment.stopRefreshUIWithTimes();
        }
    }

    @Override
    public void onAppUnlockedSuccess() {
        if (mFavoriteTokenFragment == null) {
            mFavoriteTokenFragment = new FavoriteTokenFragment();
        }
        replaceFragment(mFavoriteTokenFragment, false);
    }
}
