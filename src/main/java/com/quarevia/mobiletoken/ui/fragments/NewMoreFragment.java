/*
 * Builds the "more" screen: two grouped lists whose rows open other screens through UIHelper, plus
 * a logo that opens a developer info page after repeated taps. onCreateView binds the views,
 * attaches the logo tap listener and then builds the list in initGroupListView. Each row's icon is
 * tinted by getSpecialDrawable. The handler messages and the timed refresh hooks are left empty
 * here.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.helper.UpdateHelper;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

public class NewMoreFragment extends BaseHandlerFragment {

    @BindView(R.id.groupListView)
    QMUIGroupListView mGroupListView;

    @BindView(R.id.iv_logo)
    ImageView mLogoView;

    /**
     * Counts taps on the logo; it is never reset while the fragment instance lives.
     */
    private int openDevInfoViewClickedTimes = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_more, null);
        // Binding has to come before the listener and initGroupListView, because they use
        // mLogoView and mGroupListView.
        ButterKnife.bind(this, view);

        // open the developer info page after tapping the logo 5 times
        mLogoView.setOnClickListener((v)->{
            openDevInfoViewClickedTimes++ ;
            // Because the count is never reset, the fifth tap and every later one (6, 7, ...) each
            // start the developer info activity.
            if(openDevInfoViewClickedTimes >= 5){
                UIHelper.startDevInfoActivity(getContextComp());
            }
        });

        initGroupListView();
        return view;
    }



    @Override
    protected boolean handleMessage(Message msg) {
        //none use message
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }

    /**
     * Loads the icon and tints it main light blue with SRC_IN, so only the icon's shape takes the
     * color.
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

        // Rows with a chevron lead to another screen; these first four store their title string id
        // as the view tag.
        QMUICommonListItemView lockManagerItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_shield_outline_black_24dp), getString(R.string.title_lock_manager), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        lockManagerItem.setTag(R.string.title_lock_manager);

        QMUICommonListItemView notificationItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_options_2_outline_black_24dp), getString(R.string.title_notification_setting), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        notificationItem.setTag(R.string.title_notification_setting);

        QMUICommonListItemView addTokenItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_plus_square_outline_black_24dp), getString(R.string.title_add_new_token), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        addTokenItem.setTag(R.string.title_add_new_token);

        QMUICommonListItemView featuresItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_alert_circle_outline_black_24dp), getString(R.string.title_introduce_features), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        featuresItem.setTag(R.string.title_introduce_features);

        QMUICommonListItemView privacyItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_umbrella_outline_black_24dp), getString(R.string.title_privacy_policy), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        QMUICommonListItemView aboutItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_people_outline_black_24dp), getString(R.string.title_about_us), null, QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // The version row shows the readable app version as its detail text, has no accessory and
        // is added without a click handler.
        QMUICommonListItemView versionItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_pricetags_outline_black_24dp), getString(R.string.title_app_version), UpdateHelper.getReadableAppVersion(getContextComp()), QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        // The contact row shows the company name string as detail text and opens the company web
        // site when tapped.
        QMUICommonListItemView contactItem = mGroupListView.createItemView(getSpecialDrawable(R.drawable.ic_eva_link_2_outline_black_24dp), getString(R.string.list_item_contact_us), getString(R.string.list_item_company_name), QMUICommonListItemView.HORIZONTAL, QMUICommonListItemView.ACCESSORY_TYPE_NONE);


        // A width of 28 dp in pixels is used for the left icons; only the first section applies
        // it.
        int size = QMUIDisplayHelper.dp2px(getContext(), 28);

        // First section: lock manager, notification settings and add-token rows, each starting its
        // activity on tap.
        QMUIGroupListView.newSection(getContext())
                .setLeftIconSize(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                .addItemView(lockManagerItem, view-> {UIHelper.startLockManagerActivity(getContextComp());} )
                .addItemView(notificationItem, view-> {UIHelper.startNotificationSettingActivity(getContextComp());} )
                .addItemView(addTokenItem, view -> {
                    UIHelper.startChooseWayActivity(getContextComp());
                })
                .addTo(mGroupListView);

        // Second section: features, privacy policy, legal info, version and contact; it sets no
        // left icon size, so the QMUI default applies.
        QMUIGroupListView.newSection(getContext())
                .addItemView(featuresItem, view -> {UIHelper.startFeatureActivity(getContextComp());} )
                .addItemView(privacyItem, view -> {UIHelper.startPrivacyPolicyActivity(getContextComp());} )
                .addItemView(aboutItem, view -> {UIHelper.startLegalInfoActivity(getContextComp());} )
                .addItemView(versionItem, null)
                .addItemView(contactItem, view -> {UIHelper.startCompanyWebSite(getContextComp());} )
                .addTo(mGroupListView);

    }

}
