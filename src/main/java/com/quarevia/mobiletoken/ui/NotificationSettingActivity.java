/*
 * Shows one switch that turns the notification widget on or off, stores the choice through
 * SharedPreferenceHelper and starts or stops the matching service. The list is rebuilt from the
 * stored value on every resume, so it reflects changes made elsewhere, and the listener is
 * attached only after the switch holds that value.
 */
package com.quarevia.mobiletoken.ui;

import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.ServiceHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class NotificationSettingActivity extends BasicDialogAuthActivity implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.top_bar)
    QMUITopBar qmuiTopBar;
    @BindView(R.id.group_list_container)
    QMUIGroupListView mGroupListView;
    private CheckBox mSettingSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);
        // Must follow setContentView, because binding looks the views up in the layout just set.
        ButterKnife.bind(this);

        qmuiTopBar.setTitle(R.string.title_notification_setting);
        qmuiTopBar.addLeftBackImageButton().setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateGroupListView();
    }

    private void updateGroupListView() {
        mGroupListView.removeAllViews();
        QMUICommonListItemView notificationSettingItem = mGroupListView.createItemView(
                null,
                getString(R.string.title_notification_widget),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_SWITCH);

        // The old switch is detached before it is replaced, so it can no longer write the setting.
        if (mSettingSwitch != null) {
            mSettingSwitch.setOnCheckedChangeListener(null);
            mSettingSwitch = null;
        }
        mSettingSwitch = notificationSettingItem.getSwitch();

        // Context.getColor(int) exists only from API 23, hence the guard; older devices keep the
        // default highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSettingSwitch.setHighlightColor(getColor(R.color.main_blue_light_color));
        }
        // Set before the listener is attached below, so loading the stored value does not fire
        // onCheckedChanged and its toast.
        mSettingSwitch.setChecked(SharedPreferenceHelper.isNotificationWidgetOpened());

        QMUIGroupListView.Section section = QMUIGroupListView.newSection(this);
        section.setDescription(getString(R.string.msg_do_not_disallowed_the_notification));
        section.addItemView(notificationSettingItem, null);
        section.addTo(mGroupListView);

        mSettingSwitch.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch saves the new state, confirms it with a toast, then starts or stops the
        // notification service to match.
        if (isChecked) {
            SharedPreferenceHelper.openNotificationWidget();
            UIHelper.showShortToast(mContext, mContext.getString(R.string.msg_open_notification_widget_lock_success));
            ServiceHelper.tryStartNotificationUpdateServiceIfNeed(mContext);
        } else {
            SharedPreferenceHelper.closeNotificationWidget();
            UIHelper.showShortToast(mContext, mContext.getString(R.string.msg_close_notification_widget_lock_success));
            ServiceHelper.stopNotificationWidgetService(mContext);
        }
    }

}
