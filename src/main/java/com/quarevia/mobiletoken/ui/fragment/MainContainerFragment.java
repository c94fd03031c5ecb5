/*
 * Container fragment whose child area shows either the app-lock screen or the token main screen.
 * The choice is remade on every onResume from whether mAppLockService reports the app as locked. A
 * blank child is placed at view creation, so the container has content until onResume swaps in a
 * real one. Both real children are created lazily and reused. The lock fragment reports an unlock
 * back through onAppUnlockedSuccess, which swaps in the main fragment. Selection, timed-refresh
 * and handler-message calls are forwarded to whichever child is visible.
 */
package com.quarevia.mobiletoken.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.fragment.base.AppLockFragment;
import com.quarevia.mobiletoken.ui.fragment.base.BaseHandlerFragment;
import com.quarevia.mobiletoken.ui.fragment.base.BlankFragment;
import com.quarevia.mobiletoken.ui.fragment.main.TokenMainFragment;

public class MainContainerFragment extends BaseHandlerFragment implements AppLockFragment.AppUnLockEventListener {
  TokenMainFragment mMainFragment;
  AppLockFragment mAppLockFragment;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_mobile_tokens_management_view, container, false);
    // Placeholder child; onResume replaces it right after, with no animation since isPush is
    // false.
    replaceFragment(new BlankFragment(), false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Checked on every resume, so coming back from the background shows the lock screen again
    // whenever the service reports the app locked.
    if (mAppLockService.isAppCurrentLocked()) {
      if (mAppLockFragment == null) {
        mAppLockFragment = new AppLockFragment();
        // The listener is attached once at creation because the same lock fragment instance is
        // reused on later resumes.
        mAppLockFragment.setAppUnlockedEventListener(this);
      }
      replaceFragment(mAppLockFragment, false);
    } else {
      if (mMainFragment == null) {
        mMainFragment = new TokenMainFragment();
      }
      replaceFragment(mMainFragment, false);
    }
  }

  /**
   * isPush only adds fade animations; every caller here passes false, so swaps are immediate.
   */
  private void replaceFragment(Fragment fragment, boolean isPush) {
    try {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      if (isPush) {
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
      }
      transaction.replace(R.id.fragment_mobile_token_management_container, fragment);
      // A commit that throws, such as one made after the host saved its state, is printed and
      // swallowed, leaving the current child in place.
      transaction.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFragmentSelected() {
    // The lock fragment takes precedence when visible; otherwise the main fragment is notified
    // whenever it exists, without a visibility check.
    if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
      mAppLockFragment.onFragmentSelected();
    } else if (mMainFragment != null) {
      mMainFragment.onFragmentSelected();
    }
  }

  @Override
  public void onFragmentUnSelected() {
    // Each child is checked on its own, so only a visible one is told it was unselected.
    if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
      mAppLockFragment.onFragmentUnSelected();
    }
    if (mMainFragment != null && mMainFragment.isVisible()) {
      mMainFragment.onFragmentUnSelected();
    }
  }

  @Override
  protected boolean handleMessage(Message message) {
    // Returns false when neither child is visible, so the message counts as unhandled.
    if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
      return mAppLockFragment.handleMessage(message);
    } else if (mMainFragment != null && mMainFragment.isVisible()) {
      return mMainFragment.handleMessage(message);
    }
    return false;
  }

  @Override
  public void startRefreshUIWithTimes() {
    if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
      mAppLockFragment.startRefreshUIWithTimes();
    }
    if (mMainFragment != null && mMainFragment.isVisible()) {
      mMainFragment.startRefreshUIWithTimes();
    }
  }

  @Override
  public void stopRefreshUIWithTimes() {
    if (mAppLockFragment != null && mAppLockFragment.isVisible()) {
      mAppLockFragment.stopRefreshUIWithTimes();
    }
    if (mMainFragment != null && mMainFragment.isVisible()) {
      mMainFragment.stopRefreshUIWithTimes();
    }
  }

  @Override
  public void onAppUnlockedSuccess() {
    // The main fragment may not exist yet if the app was locked on the first resume.
    if (mMainFragment == null) {
      mMainFragment = new TokenMainFragment();
    }
    replaceFragment(mMainFragment, false);
  }
}
