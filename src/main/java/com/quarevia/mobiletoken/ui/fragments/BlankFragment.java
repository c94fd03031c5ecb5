/*
 * A fragment with no behaviour of its own: it inflates the blank layout against its container
 * without attaching it, leaves both refresh hooks empty and handles no handler message.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarevia.mobiletoken.R;

public class BlankFragment extends BaseHandlerFragment {

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    protected boolean handleMessage(Message msg) {
        return false;
    }
}
