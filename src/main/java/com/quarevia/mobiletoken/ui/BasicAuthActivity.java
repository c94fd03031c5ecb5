/*
 * Base activity that owns one user-auth dialog per instance and, in onCreate, registers itself to
 * receive the dialog's result. showAuthDialog shows the dialog under the given tag unless it is
 * already added, so repeated calls never stack copies.
 */
package com.quarevia.mobiletoken.ui;

import android.os.Bundle;

import com.quarevia.mobiletoken.ui.fragments.UserAuthDialogFragment;

public abstract class BasicAuthActivity extends BasicActivity implements UserAuthDialogFragment.UserAuthResultListener {

    private UserAuthDialogFragment mUserAuthDialogFragment;

    public BasicAuthActivity() {
        mUserAuthDialogFragment = new UserAuthDialogFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserAuthDialogFragment.setUserAuthResultListener(this);
    }

    public void showAuthDialog(String tag) {
        if (!mUserAuthDialogFragment.isAdded())
        {
            mUserAuthDialogFragment.show(getSupportFragmentManager(), tag);
        }
    }
}
