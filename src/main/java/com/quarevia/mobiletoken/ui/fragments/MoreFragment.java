/*
 * Builds a settings screen of two grouped lists whose rows open other screens. It also offers an
 * update check and a hidden entry reached by tapping the logo. onCreateView binds the views,
 * attaches the logo tap counter and builds the lists. Tapping the app version row runs
 * checkForUpdate, which subscribes to an asynchronous update query and handles the result on the
 * main thread; the subscription is kept so that onDestroy can cancel it. The fragment handles no
 * handler messages and does nothing on timed refresh calls.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.ClientUpdateInfo;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.helper.UpdateHelper;
import com.quarevia.mobiletoken.service.AppUpdateService;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoreFragment extends BaseHandlerFragment {

    @BindView(R.id.groupListView)
    QMUIGroupListView mGroupListView;
    @BindView(R.id.iv_logo)
    ImageView mLogoView;

    public MoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_more, null);
        ButterKnife.bind(this, view);
        // Each tap raises the counter, which is never reset here, so the fifth tap and every later
        // tap open the developer info screen.
        mLogoView.setOnClickListener(v -> {
            openDevInfoViewClickedTimes++;
            if (openDevInfoViewClickedTimes >=5) {
                UIHelper.startDevInfoActivity(getContextComp());
            }
        });
        initGroupListView();
        return view;
    }

    private void initGroupListView() {
        // The first five rows carry their title string id as a tag. Every row uses a chevron
        // except the version and contact rows, which show a detail text instead.
        QMUICommonListItemView lockManager = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_shield_outline_black_24dp),
                getString(R.string.title_lock_manager),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        lockManager.setTag(R.string.title_lock_manager);

        QMUICommonListItemView notificationSetting = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_options_2_outline_black_24dp),
                getString(R.string.title_notification_setting),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        notificationSetting.setTag(R.string.title_notification_setting);

        QMUICommonListItemView cloudTokenSetting = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_cloud_download_outline_black_24dp),
                getString(R.string.title_cloud_token_setting),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        cloudTokenSetting.setTag(R.string.title_cloud_token_setting);

        QMUICommonListItemView addNewToken = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_plus_square_outline_black_24dp),
                getString(R.string.title_add_new_token),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        addNewToken.setTag(R.string.title_add_new_token);

        QMUICommonListItemView introduceFeatures = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_alert_circle_outline_black_24dp),
                getString(R.string.title_introduce_features),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        introduceFeatures.setTag(R.string.title_introduce_features);

        QMUICommonListItemView privacyPolicy = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_umbrella_outline_black_24dp),
                getString(R.string.title_privacy_policy),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView aboutUs = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_people_outline_black_24dp),
                getString(R.string.title_about_us),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // Its detail text is the readable app version, fixed when the list is built; tapping the
        // row starts an update check.
        QMUICommonListItemView appVersion = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_pricetags_outline_black_24dp),
                getString(R.string.title_app_version),
                UpdateHelper.getReadableAppVersion(getContextComp()),
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_NONE);

        // Shows the company name string as detail text and opens the company web site on tap.
        QMUICommonListItemView contactUs = mGroupListView.createItemView(
                getSpecialDrawable(R.drawable.ic_eva_link_2_outline_black_24dp),
                getString(R.string.list_item_contact_us),
                getString(R.string.list_item_company_name),
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_NONE);

        // 28 dp converted to pixels for the current screen density; only the first section sets
        // this icon size, and the second section does not set one.
        int size = QMUIDisplayHelper.dp2px(getContext(), 28);
        // First section: lock manager, notification settings, cloud token settings and adding a
        // token, each opening its screen through UIHelper.
        QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(lockManager, view -> {
                    UIHelper.startPinManagerActivity(getContextComp());
                })
                .addItemView(notificationSetting, view -> {
                    UIHelper.startNotificationSettingActivity(getContextComp());
                })
                .addItemView(cloudTokenSetting, view -> UIHelper.startCloudTokenSettingActivity(getContextComp()))
                .addItemView(addNewToken, view -> {
                    UIHelper.startChooseWayActivity(getContextComp());
                })
                .addTo(mGroupListView);

        // Second section: features, privacy policy, legal information, update check and company
        // web site.
        QMUIGroupListView.newSection(getContext())
                .addItemView(introduceFeatures, view -> {
                    UIHelper.startFeatureActivity(getContextComp());
                })
                .addItemView(privacyPolicy, view -> {
                    UIHelper.startPrivacyPolicyActivity(getContextComp());
                })
                .addItemView(aboutUs, view -> {
                    UIHelper.startLegalInfoActivity(getContextComp());
                })
                .addItemView(appVersion, view -> {
                    checkForUpdate();
                })
                .addItemView(contactUs, view -> {
                    UIHelper.startCompanyWebSite(getContextComp());
                })
                .addTo(mGroupListView);
    }

    /**
     * Shows a progress dialog while the check runs and dismisses it once a result arrives. Only
     * isUpdatable decides between prompting for an update and the no-new-version toast. Any failed
     * result or error shows the update-failed toast. A check still running is dropped in onDestroy.
     */
    private void checkForUpdate() {
        showProgressTipDialog();
        // onDestroy cancels the subscription stored here; each new check replaces the reference to
        // the previous one.
        mCheckForUpdateSubscription = AsyncTaskService.getInstance()
                .checkForUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(asyncTaskResult -> {
                    // The dialog is dismissed first in both callbacks, so it closes whatever the
                    // outcome.
                    dismissProgressTipDialog();
                    if (asyncTaskResult.isSuccess()) {
                        ClientUpdateInfo updateInfo = asyncTaskResult.getResult();
                        // UpdateHelper compares the version from the result with the installed
                        // app. Only when it reports an update does the prompt open, with the
                        // download URL, the current activity class, the app name and the default
                        // logo.
                        if (UpdateHelper.isUpdatable(getContextComp(), updateInfo.getVersion())) {
                            AppUpdateService.promptUpdate(
                                    getContextComp(), updateInfo.getDownloadUrl(),
                                    getActivityComp().getClass(),
                                    R.string.app_name, R.mipmap.default_logo);
                        } else {
                            UIHelper.showShortToast(getContextComp(), getString(R.string.no_new_version));
                        }
                    } else {
                        UIHelper.showShortToast(getContextComp(), getString(R.string.msg_error_check_update_fail));
                    }
                }, throwable -> {
                    // Errors from the stream end here instead of propagating, and show the same
                    // toast as a failed result.
                    dismissProgressTipDialog();
                    UIHelper.showShortToast(getContextComp(), getString(R.string.msg_error_check_update_fail));
                });
    }

    /**
     * Null until the first check, in which case onDestroy skips the cancel.
     */
    private Subscription mCheckForUpdateSubscription;

    @Override
    public void onDestroy() {
        // Cancelling keeps the callbacks, which use the fragment's context, activity and strings,
        // from running after the fragment is destroyed.
        if (mCheckForUpdateSubscription != null) {
            mCheckForUpdateSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Logo tap count for this fragment instance, starting at zero.
     */
    private int openDevInfoViewClickedTimes = 0;

    @Override
    protected boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }
}
