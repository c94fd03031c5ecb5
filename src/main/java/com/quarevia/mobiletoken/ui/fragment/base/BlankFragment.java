/*
 * A placeholder fragment that shows the fragment_blank layout and ignores handler messages and
 * refresh hooks.
 */
package com.quarevia.mobiletoken.ui.fragment.base;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarevia.mobiletoken.R;

public class BlankFragment extends BaseHandlerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }

    @Override
    protected boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {
        // empty implementations
    }

    @Override
    public void stopRefreshUIWithTimes() {
        // empty implementations
    }
}
