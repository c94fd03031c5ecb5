/*
 * Shows the phone's clock beside a network-corrected clock, refreshed once a second, and
 * highlights an alert text when the two differ by more than a minute. onResume starts an
 * asynchronous network time request. Its callback stores the offset from the local clock and sets
 * a finished flag; onStop cancels the request and clears the flag. A handler tick, started by
 * startRefreshUIWithTimes and cancelled by stopRefreshUIWithTimes, reschedules itself, formats
 * both times and restarts the request when there is no result and none is running. The tick needs
 * onCreateView to have built the list rows first.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.util.NtpUtil;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HelpInfoFragment extends BaseHandlerFragment {
    /**
     * Identifies the self-rescheduling refresh tick in mHandler; stopRefreshUIWithTimes removes
     * pending ticks by this value.
     */
    private static final int MSG_UPDATE_UI = 1;

    @BindView(R.id.groupListView)
    QMUIGroupListView mGroupListView;
    @BindView(R.id.tv_sync_time_alert)
    TextView mTimeConfigAlert;

    /**
     * Rows built in initGroupListView and rewritten on every tick; their detail text starts as a
     * loading placeholder.
     */
    private QMUICommonListItemView mLocalTimeItem;
    private QMUICommonListItemView mInternetTimeItem;

    /**
     * Network time minus local time in milliseconds, measured when the last request succeeded.
     * stopGetNetTime does not reset it, so while a new request runs the alert colour still follows
     * the last measured value.
     */
    private long mTimeOffsetWithNetTime = 0;
    /**
     * Set only by the subscription callback and cleared in stopGetNetTime. While false, each tick
     * shows "Loading" and starts a fresh request when none is running.
     */
    private boolean isGettingTimeOffsetFinished = false;
    private Subscription mNetTimeSubscription = null;
    /**
     * Guards handleMessage: a tick that arrives before the list rows exist returns without
     * touching views.
     */
    private boolean isInitViews = false;

    public HelpInfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_help_info, null);
        ButterKnife.bind(this, view);
        initGroupListView();
        isInitViews = true;
        return view;
    }

    private void initGroupListView() {
        mLocalTimeItem = mGroupListView.createItemView(getString(R.string.list_item_phone_time));
        mLocalTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        final Drawable clockIcon = getSpecialDrawable(R.drawable.ic_eva_clock_outline_black_24dp);
        mLocalTimeItem.setImageDrawable(clockIcon);
        mLocalTimeItem.setDetailText("Loading...");

        mInternetTimeItem = mGroupListView.createItemView(getString(R.string.list_item_internet_time));
        mInternetTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        final Drawable globeIcon = getSpecialDrawable(R.drawable.ic_eva_globe_2_outline_black_24dp);
        mInternetTimeItem.setImageDrawable(globeIcon);
        mInternetTimeItem.setDetailText("Loading...");

        int size = QMUIDisplayHelper.dp2px(getContext(), 28);
        QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(mLocalTimeItem, null)
                .addItemView(mInternetTimeItem, null)
                .addTo(mGroupListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        startGetNetTime();
    }

    private void startGetNetTime(){
        // Cancelling first keeps at most one request alive and clears the finished flag, so the
        // internet row shows loading until the new result arrives.
        stopGetNetTime();
        mNetTimeSubscription = NtpUtil.getNetTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netTime -> {
                    // Measured when the result reaches the main thread. For example, a network
                    // time of 1,000,005,000 against a local clock of 1,000,000,000 gives +5000,
                    // shown as five seconds ahead.
                    mTimeOffsetWithNetTime = netTime - Calendar.getInstance().getTimeInMillis();
                    isGettingTimeOffsetFinished = true;
                }, throwable -> {
                    // A failed request leaves the flag false, so "Loading" stays and the next tick
                    // asks again.
                });
    }

    private void stopGetNetTime(){
        // The flag is cleared only when a subscription existed, so a call made before any request
        // leaves it unchanged.
        if (mNetTimeSubscription != null) {
            mNetTimeSubscription.unsubscribe();
            mNetTimeSubscription = null;
            isGettingTimeOffsetFinished = false;
        }
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop means no result is delivered while the fragment is
        // stopped; onResume starts a fresh request.
        stopGetNetTime();
        super.onStop();
    }

    @Override
    public void startRefreshUIWithTimes() {
        // Removing pending ticks first keeps a single tick chain; without it each call would add
        // another chain, and the rows would refresh more than once a second.
        stopRefreshUIWithTimes();
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    @Override
    protected boolean handleMessage(Message msg) {
        if (MSG_UPDATE_UI == msg.what) {
            try {
                // Returning here also skips rescheduling, so the chain ends until
                // startRefreshUIWithTimes is called again.
                if(!isInitViews){
                    return false;
                }
                // This is the delay to the next whole second of the local clock. For example, at a
                // time ending in 300 ms the next tick fires after 700 ms. Scheduling it before the
                // view work means that an exception below, which is caught and printed, does not
                // stop the chain.
                long sleepTimes = 1000 - Calendar.getInstance().getTimeInMillis() % 1000;
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, sleepTimes);

                long localTimeMillis = Calendar.getInstance().getTimeInMillis();
                // Uses the default time zone with its daylight saving time for both shown times.
                DateTime localTime = new DateTime(localTimeMillis, DateTimeZone.forTimeZone(TimeZone.getDefault()));

                long internetTimeMillis = localTimeMillis;
                String internetTimeStr = "Loading";

                if (isGettingTimeOffsetFinished) {
                    // Offsets under one second either way are ignored, and the internet row then
                    // shows the local time. For example, +800 ms shows the same time, while +1500
                    // ms shows the shifted time.
                    if(mTimeOffsetWithNetTime > 999 || mTimeOffsetWithNetTime < -999) {
                        internetTimeMillis = localTimeMillis + mTimeOffsetWithNetTime;
                    }
                    DateTime internetTime = new DateTime(internetTimeMillis, DateTimeZone.forTimeZone(TimeZone.getDefault()));
                    internetTimeStr = internetTime.toString("yyyy-MM-dd HH:mm:ss");
                } else if (mNetTimeSubscription == null || mNetTimeSubscription.isUnsubscribed()) {
                    // A request still running is left to finish; only a finished or failed one is
                    // started again.
                    startGetNetTime();
                }

                // 若误差超过1分钟，提示用户校时
                if(mTimeOffsetWithNetTime/1000 > 60 || mTimeOffsetWithNetTime/1000 < -60){
                    // This branch runs when the truncated whole-second offset exceeds 60 either
                    // way. Integer division gives 61 for 61,000 ms, which lands here, but 60 for
                    // 60,999 ms, which does not.
                    mTimeConfigAlert.getPaint().setFakeBoldText(true);
                    mTimeConfigAlert.setTextColor(requireContext().getResources().getColor(R.color.bootstrap_brand_danger));
                }else {
                    mTimeConfigAlert.getPaint().setFakeBoldText(false);
                    mTimeConfigAlert.setTextColor(requireContext().getResources().getColor(R.color.text_color_medium_dark));
                }

                // Both rows are written on every tick, whether or not a network result has
                // arrived.
                mLocalTimeItem.setDetailText(localTime.toString("yyyy-MM-dd HH:mm:ss"));
                mInternetTimeItem.setDetailText(internetTimeStr);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void stopRefreshUIWithTimes() {
        // Removes the pending MSG_UPDATE_UI ticks.
        mHandler.removeMessages(MSG_UPDATE_UI);
    }
}
