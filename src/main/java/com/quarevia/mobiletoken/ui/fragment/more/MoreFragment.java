/*
 * Builds the "More" screen: it inflates a layout, binds its group list and logo views, and fills
 * the list with two sections of tappable rows, most of which open another screen through UIHelper.
 * The first section holds lock, notification, add-token and, only when the app signature check
 * passes, cloud-token rows, and the add-token row navigates only from inside
 * doAfterCheckPermissions. The second section holds informational rows, including a version row
 * whose tap forwards an update check to the host activity. A tap counter on the logo, the only
 * state kept between taps, opens the developer info screen from the fifth tap on.
 */
package com.quarevia.mobiletoken.ui.fragment.more;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.AppSignChecker;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.helper.UpdateHelper;
import com.quarevia.mobiletoken.ui.basic.IApkUpdateProvider;
import com.quarevia.mobiletoken.ui.fragment.base.BaseHandlerFragment;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class MoreFragment extends BaseHandlerFragment implements IApkUpdateProvider {

    @BindView(R.id.groupListView)
    QMUIGroupListView mGroupListView;
    @BindView(R.id.iv_logo)
    ImageView mLogoView;

    /**
     * Counts logo taps for this fragment instance and is never decremented, so once it reaches 5
     * every later tap opens the developer info page again.
     */
    private int openDevInfoViewClickedTimes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, null);
        // Binding must come before the listener and initGroupListView below, because mLogoView and
        // mGroupListView are only filled in by the generated binding class.
        ButterKnife.bind(this, view);

        // 连续点击 Logo 五次后打开开发者信息页面
        mLogoView.setOnClickListener(v -> {
            openDevInfoViewClickedTimes ++;
            // Example: taps one to four only raise the count; the fifth gives 5 >= 5 and starts
            // the activity, and a sixth gives 6, which still passes.
            if (openDevInfoViewClickedTimes >= 5) {
                UIHelper.startDevInfoActivity(getContextComp());
            }
        });

        initGroupListView();

        return view;
    }

    private void initGroupListView() {

        QMUICommonListItemView lockManagerItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_shield_outline_black_24dp), getString(R.string.title_lock_manager), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Each first-section row is tagged with its own title string resource id; the
        // second-section rows get no tag.
        lockManagerItem.setTag(R.string.title_lock_manager);

        QMUICommonListItemView notificationSettingItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_options_2_outline_black_24dp), getString(R.string.title_notification_setting), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        notificationSettingItem.setTag(R.string.title_notification_setting);

        QMUICommonListItemView cloudTokenSettingItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_cloud_download_outline_black_24dp), getString(R.string.title_cloud_token_setting), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        cloudTokenSettingItem.setTag(R.string.title_cloud_token_setting);

        QMUICommonListItemView addTokenItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_plus_square_outline_black_24dp), getString(R.string.title_add_new_token), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        addTokenItem.setTag(R.string.title_add_new_token);

        QMUICommonListItemView featuresItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_alert_circle_outline_black_24dp), getString(R.string.title_introduce_features), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        featuresItem.setTag(R.string.title_introduce_features);

        QMUICommonListItemView privacyPolicyItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_umbrella_outline_black_24dp), getString(R.string.title_privacy_policy), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);


        QMUICommonListItemView aboutUsItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_people_outline_black_24dp), getString(R.string.title_about_us), null,
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // The version row shows the readable app version as its detail text and has no chevron,
        // but tapping it still calls checkForUpdate.
        QMUICommonListItemView appVersionItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_pricetags_outline_black_24dp), getString(R.string.title_app_version), UpdateHelper.getReadableAppVersion(getContextComp()),
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);

        QMUICommonListItemView contactUsItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_link_2_outline_black_24dp), getString(R.string.list_item_contact_us), getString(R.string.list_item_company_name),
                QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);



        // Converts 28 dp to pixels for the current screen density, e.g. 56 px at density 2.0; it
        // becomes the left icon width of the first section, with height wrapping content.
        int size = QMUIDisplayHelper.dp2px(getContext(), 28);

        // Rows appear in the order of the addItemView calls, so the section is kept in a variable
        // and attached only after the optional row has been considered.
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(lockManagerItem, v -> {
                    UIHelper.startPinManagerActivity(getContextComp());
                })
                .addItemView(notificationSettingItem, v -> {
                    UIHelper.startNotificationSettingActivity(getContextComp());
                });

        // 云令牌设置仅在应用签名校验通过时显示
        if (AppSignChecker.getInstance().isSignRight(getContextComp()))
            section.addItemView(cloudTokenSettingItem, v -> {
                UIHelper.startCloudTokenSettingActivity(getContextComp());
            });

        section.addItemView(addTokenItem, v -> {
                    // The choose-way screen opens only if doAfterCheckPermissions invokes this
                    // callback.
                    doAfterCheckPermissions(() -> {
                        UIHelper.startChooseWayActivity(getContextComp());
                    });
                }).addTo(mGroupListView);





        // The second section does not set a left icon size, so its icons take the section default
        // rather than the 28 dp width above.
        QMUIGroupListView.newSection(getContext())
                .addItemView(featuresItem, v -> {
                    UIHelper.startFeatureActivity(getContextComp());
                })
                .addItemView(privacyPolicyItem, v -> {
                    UIHelper.startPrivacyPolicyActivity(getContextComp());
                })
                .addItemView(aboutUsItem, v -> {
                    UIHelper.startLegalInfoActivity(getContextComp());
                })
                .addItemView(appVersionItem, v -> {
                    checkForUpdate();
                })
                .addItemView(contactUsItem, v -> {
                    UIHelper.startCompanyWebSite(getContextComp());
                }).addTo(mGroupListView);


    }

    @Override
    public void checkForUpdate() {
        // Only a host activity that implements IApkUpdateProvider gets the call; otherwise tapping
        // the version row does nothing.
        if (getActivityComp() instanceof IApkUpdateProvider)
            ((IApkUpdateProvider)getActivity()).checkForUpdate();
    }

    @Override
    protected boolean handleMessage(Message msg) {
        // Returns false for every message this fragment's handler passes in.
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }
}
