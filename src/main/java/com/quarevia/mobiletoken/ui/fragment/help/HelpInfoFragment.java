/*
 * Shows the phone's clock beside a network-corrected clock and makes a sync warning bold red when
 * the two drift too far apart. onResume starts an NTP fetch on an IO thread whose result,
 * delivered on the main thread, is stored as an offset in milliseconds; onStop cancels that fetch.
 * A handler message started by startRefreshUIWithTimes re-posts itself at each whole second,
 * redraws both list items from phone time plus the offset, and restarts the fetch while no offset
 * has arrived. onCreateView must have run first: a tick arriving earlier returns false and
 * schedules no further tick.
 */
package com.quarevia.mobiletoken.ui.fragment.help;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.ui.fragment.base.BaseHandlerFragment;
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
     * The what-code of the self-rescheduling refresh tick; handleMessage ignores any other code.
     */
    private static final int MSG_UPDATE_UI = 1;

    @BindView(R.id.groupListView) QMUIGroupListView mGroupListView;

    /**
     * Detail rows created in initGroupListView and rewritten on every tick, which is why ticks
     * wait for isInitViews.
     */
    private QMUICommonListItemView mLocalTimeItem;
    private QMUICommonListItemView mInternetTimeItem;

    /**
     * Network time minus phone time in ms, taken when the NTP result arrived; positive means the
     * phone is behind. It stays 0 until a first result, so the alert keeps its normal colour until
     * then, and stopGetNetTime leaves the last value in place.
     */
    private long mTimeOffsetWithNetTime = 0;
    /**
     * Set only by a delivered NTP result; while false the screen shows "Loading" and each tick
     * retries the fetch when none is running.
     */
    private boolean isGettingTimeOffsetFinished = false;
    /**
     * Handle of the current fetch; null before the first start and after stopGetNetTime, and read
     * by handleMessage to avoid starting a second concurrent fetch.
     */
    private Subscription mNetTimeSubscription = null;

    @BindView(R.id.tv_sync_time_alert) TextView mTimeConfigAlert;

    /**
     * Becomes true only once binding and list building are done; handleMessage bails out while it
     * is false.
     */
    private boolean isInitViews = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_help_info, null);
        // Must run before initGroupListView, which uses the bound mGroupListView.
        ButterKnife.bind(this, root);

        initGroupListView();
        isInitViews = true;
        return root;
    }

    private void initGroupListView() {

        // Both rows start with "Loading..." until the first tick overwrites them.
        mLocalTimeItem = mGroupListView.createItemView(getString(R.string.list_item_phone_time));
        mLocalTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        mLocalTimeItem.setImageDrawable(getSpecialDrawable(R.drawable.ic_eva_clock_outline_black_24dp));
        mLocalTimeItem.setDetailText("Loading...");

        mInternetTimeItem = mGroupListView.createItemView(getString(R.string.list_item_internet_time));
        mInternetTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        mInternetTimeItem.setImageDrawable(getSpecialDrawable(R.drawable.ic_eva_globe_2_outline_black_24dp));
        mInternetTimeItem.setDetailText("Loading...");

        // The 28dp icon width is converted to pixels for the current screen density; icon height
        // wraps its content.
        int iconSize = QMUIDisplayHelper.dp2px(getContext(), 28);
        QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(iconSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(mLocalTimeItem, null)
                .addItemView(mInternetTimeItem, null)
                .addTo(mGroupListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh fetch; startGetNetTime drops any fetch still running.
        startGetNetTime();
    }

    private void startGetNetTime() {
        // Cancelling first keeps at most one subscription alive, so a late result from an older
        // fetch cannot overwrite the offset.
        stopGetNetTime();
        mNetTimeSubscription = NtpUtil.getNetTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(netTime -> {
                    // Phone time is read at delivery, so time spent between the network reading
                    // and this callback lowers the offset; network 1,000,005,000 against phone
                    // 1,000,000,000 gives +5000 ms.
                    mTimeOffsetWithNetTime =
                            netTime - Calendar.getInstance().getTimeInMillis();
                    isGettingTimeOffsetFinished = true;
                }, e -> {
                    // A failed fetch leaves the flag false, so the screen keeps showing "Loading"
                    // and the next tick tries again.
                });
    }

    private void stopGetNetTime() {
        if (null != mNetTimeSubscription) {
            mNetTimeSubscription.unsubscribe();
            mNetTimeSubscription = null;
            // The flag is reset only when a subscription existed; the next tick then sees false
            // with a null handle and restarts the fetch.
            isGettingTimeOffsetFinished = false;
        }
    }

    @Override
    public void onStop() {
        // Only the fetch is stopped here; ticks stop separately through stopRefreshUIWithTimes.
        stopGetNetTime();
        super.onStop();
    }

    @Override
    public void startRefreshUIWithTimes() {
        // Removing pending ticks first keeps a single self-rescheduling chain, so repeated starts
        // do not multiply the redraw rate.
        stopRefreshUIWithTimes();
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);
    }

    @Override
    protected boolean handleMessage(Message msg)
    {
        if (MSG_UPDATE_UI == msg.what) {
            try {
                if (!isInitViews) {
                    return false;
                }

                //计算当前的毫秒数，并计算出需要延迟的毫秒数
                long currentMilliSec = Calendar.getInstance().getTimeInMillis();
                // Aims at the next whole second: at ...12,345 ms the remainder is 345 and the
                // delay 655; exactly on a boundary the delay is 1000, never 0.
                long delayMilliSec = 1000 - currentMilliSec % 1000;

                // Scheduled before any drawing, so an exception caught below does not end the
                // chain of ticks.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, delayMilliSec);

                long calendarTimeInMills = Calendar.getInstance().getTimeInMillis();
                DateTime nowTime =
                        new DateTime(calendarTimeInMills, DateTimeZone.forTimeZone(TimeZone.getDefault()));

                String netTime = "Loading";
                if (isGettingTimeOffsetFinished) {
                    long timeInMills = calendarTimeInMills;
                    // Example: an offset of 800 ms shows exactly the phone time, while 1500 ms
                    // adds 1.5 s.
                    if (mTimeOffsetWithNetTime > 999 || mTimeOffsetWithNetTime < -999) { // 将判定时间误差大于1秒做为时间偏差存在
                        timeInMills = calendarTimeInMills + mTimeOffsetWithNetTime;
                    }
                    DateTime netDateTime =
                            new DateTime(timeInMills, DateTimeZone.forTimeZone(TimeZone.getDefault()));
                    netTime = netDateTime.toString("yyyy-MM-dd HH:mm:ss");
                } else if (mNetTimeSubscription == null || mNetTimeSubscription.isUnsubscribed()) {
                    // A fetch still running is left to finish; only a finished or failed one is
                    // started again.
                    startGetNetTime();
                }

                //warn user
                if (mTimeOffsetWithNetTime / 1000 > 60 || mTimeOffsetWithNetTime / 1000 < -60) {
                    // Integer division truncates toward zero, so only more than 60 whole seconds
                    // counts: 61,000 ms gives 61 and turns red, 60,999 ms gives 60 and does not;
                    // -61,000 ms likewise turns red.
                    mTimeConfigAlert.getPaint().setFakeBoldText(true);
                    mTimeConfigAlert.setTextColor(
                            requireContext().getResources().getColor(R.color.qmui_config_color_red));
                } else {
                    mTimeConfigAlert.getPaint().setFakeBoldText(false);
                    mTimeConfigAlert.setTextColor(requireContext().getResources()
                            .getColor(R.color.text_color_medium_dark));
                }

                // Both rows are written in the same tick from the same phone reading, so they stay
                // aligned.
                mLocalTimeItem.setDetailText(nowTime.toString("yyyy-MM-dd HH:mm:ss"));
                mInternetTimeItem.setDetailText(netTime);

                return true;
            } catch (Exception e) {
                // A failure is only logged; the next tick was already scheduled and carries on.
                e.printStackTrace();
            }
        }
        // Reached for other message codes and after a caught exception.
        return false;
    }

    @Override
    public void stopRefreshUIWithTimes() {
        // Drops only pending ticks; the NTP fetch follows onResume and onStop instead.
        mHandler.removeMessages(MSG_UPDATE_UI);
    }
}
