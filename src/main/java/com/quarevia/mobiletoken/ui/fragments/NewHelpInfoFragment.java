/*
 * Shows the phone's own time next to a network-synced time, refreshed about once a second, and
 * highlights the alert text when the two differ by more than a minute. onCreateView binds the
 * views and builds a two-row list. startRefreshUIWithTimes posts MSG_UPDATE_UI, and handleMessage
 * reposts that message for the next whole second before it updates the rows.
 * stopRefreshUIWithTimes removes the pending message and so ends the cycle. The phone time comes
 * from MultiTokensManager and the reference time from SyncedTime.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.utils.Common;
import com.quarevia.mobiletoken.utils.SyncedTime;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewHelpInfoFragment extends BaseHandlerFragment {
    /**
     * Message code for the refresh that reposts itself each second.
     */
    private final static int MSG_UPDATE_UI = 1;

    @BindView(R.id.groupListView)
    QMUIGroupListView mGroupListView;

    @BindView(R.id.tv_sync_time_alert)
    TextView  mTimeConfigAlert;


    /**
     * Rows built in initGroupListView whose detail text is rewritten on each refresh.
     */
    private QMUICommonListItemView mLocalTimeItem;
    private QMUICommonListItemView mInternetTimeItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_help_info, null);
        // Binding fills mGroupListView and mTimeConfigAlert, which initGroupListView uses, so it
        // has to come first.
        ButterKnife.bind(this, view);
        initGroupListView();
        return view;
    }


    /**
     * Loads the icon and tints it main light blue with SRC_IN, so only the icon's own shape takes
     * the color.
     */
    protected Drawable getSpecialDrawable(int rowResourceID) {

        Drawable drawable = ContextCompat.getDrawable(getContext(), rowResourceID);
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.main_blue_light_color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * 初始化GroupListView
     */
    private void initGroupListView() {
        // Both rows show "Loading..." until the first MSG_UPDATE_UI replaces the text.
        mLocalTimeItem = mGroupListView.createItemView(getString(R.string.list_item_phone_time));
        mLocalTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        mLocalTimeItem.setImageDrawable(getSpecialDrawable(R.drawable.ic_eva_clock_outline_black_24dp));
        mLocalTimeItem.setDetailText("Loading...");


        mInternetTimeItem = mGroupListView.createItemView(getString(R.string.list_item_internet_time));
        mInternetTimeItem.setOrientation(QMUICommonListItemView.VERTICAL);
        mInternetTimeItem.setImageDrawable(getSpecialDrawable(R.drawable.ic_eva_globe_2_outline_black_24dp));
        mInternetTimeItem.setDetailText("Loading...");

        // A width of 28 dp is converted to pixels for the left icons; their height wraps the
        // content.
        int size = QMUIDisplayHelper.dp2px(getContext(), 28);

        QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(mLocalTimeItem, null)
                .addItemView(mInternetTimeItem, null)
                .addTo(mGroupListView);


    }


    @Override
    public void startRefreshUIWithTimes(){
        // Removing any pending message first keeps a repeated start from running two refresh
        // cycles at once.
        stopRefreshUIWithTimes();
        mHandler.sendEmptyMessage(MSG_UPDATE_UI);

    }

    @Override
    protected boolean handleMessage(Message msg) {
        if(MSG_UPDATE_UI == msg.what) {
            long cur = Calendar.getInstance().getTimeInMillis();
            // The delay runs to the next whole second: at a time ending in 250 ms it is 1000 - 250
            // = 750 ms. It is posted before the UI work, so the cycle goes on each second.
            long nextMSec = 1000  - (cur % 1000);
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, nextMSec);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            MultiTokensManager manager = MultiTokensManager.getInstance(getContext());

            long phoneTime = manager.getPhoneTime();

            String internetTimeString = "";
            String phoneTimeString = "";
            // A phone time of 0 means none was available: the phone row shows the error text, the
            // internet row is blanked, and the alert styling is left as it was.
            if(phoneTime == 0) {
                phoneTimeString = getString(R.string.can_not_get_phone_time);
            }else{
                Date datePhone = new Date(phoneTime);
                Date dateInternet = SyncedTime.getInstance().getTime();
                // diff is in seconds. A value of 61 or -61 turns the alert red and bold, while
                // exactly 60 keeps the normal style.
                long diff = Common.secondBetween(datePhone, dateInternet);

                internetTimeString = formatter.format(dateInternet);
                phoneTimeString = formatter.format(datePhone);

                if(diff >60 || diff < -60) {
                    mTimeConfigAlert.setTextColor(getContextComp().getResources().getColor(R.color.bootstrap_brand_danger));
                    mTimeConfigAlert.getPaint().setFakeBoldText(true);
                }else{
                    mTimeConfigAlert.setTextColor(getContextComp().getResources().getColor(R.color.text_color_medium_dark));
                    mTimeConfigAlert.getPaint().setFakeBoldText(false);
                }
            }

            mLocalTimeItem.setDetailText(phoneTimeString);
            mInternetTimeItem.setDetailText(internetTimeString);
            // Returns true only for MSG_UPDATE_UI; any other code falls through to false.
            return true;
        }
        return false;
    }

    @Override
    public void stopRefreshUIWithTimes(){
        // Cancels the queued message, which stops the refresh from reposting itself.
        mHandler.removeMessages(MSG_UPDATE_UI);
    }

}
