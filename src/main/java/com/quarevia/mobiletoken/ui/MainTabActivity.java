/*
 * Hosts the app's three-page home screen: a swipeable pager of fragments kept in step with three
 * bottom tabs and the top bar title. Tab taps and pager selection both end in activateTab, which
 * recolors the tab glyphs, moves the pager and sets the title, while onPageScrolled blends the two
 * neighbouring tab colors during a drag. The tab arrays, the icon string arrays and the fragment
 * list share index order 0 to 2, so initViews must run before activateTab. A handler runs a
 * one-time update check once permissions are granted, and onResume rebuilds the top bar's
 * permission button each time.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.DoubleClickExitHelper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.ServiceHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.ui.fragment.MainContainerFragment;
import com.quarevia.mobiletoken.ui.fragment.base.BaseHandlerFragment;
import com.quarevia.mobiletoken.ui.fragment.help.HelpInfoFragment;
import com.quarevia.mobiletoken.ui.fragment.more.MoreFragment;
import com.quarevia.mobiletoken.ui.widget.DKViewPager;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited helpers (isAllPermissionsRight, doAfterCheckPermissions,
 * doAfterSystemPermissionRequest, checkForUpdate) and acts as both the click listener of the tabs
 * and the page listener of the pager.
 */
public class MainTabActivity extends BasicDialogAuthActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Results with this request code are ignored by onActivityResult, unlike any other OK result.
     */
    public static final int REQUEST_FOR_MODIFY_LABEL = 100;//请求修改标签
    public static final int MSG_FAIL_CHECK_UPDATE = 2;//检查更新失败
    public static final int MSG_UPDATE_TOKEN_LABEL = 5;//在我的令牌页修改完标签后回调来更新图标状态

    /**
     * Fixed once when the class loads, from milliseconds since boot cast to int.
     */
    private static final int NOTIFY_ID = (int) SystemClock.uptimeMillis();
    /**
     * Both of these messages are sent by onActivityResult; only this one changes anything, by
     * selecting tab 0.
     */
    private static final int MSG_GOTO_DYNAMIC_PASSWORD_PAGE = 3;//跳转动态密码界面
    private static final int MSG_RESET_EXPIRE_TIME = 4;//重置密码超时时间到期事件

    /**
     * Each tab array and icon string array below is indexed 0 to 2 in the same order as
     * mFragmentList: dynamic password, help, more.
     */
    private LinearLayout[] mTabArray;//TAB
    private TextView[] mTabIconArray;//TAB图标
    private TextView[] mTabTitleArray;//TAB标题
    /**
     * Static, so shared by all instances and refilled by every initViews call; each entry is a
     * glyph string drawn in the icon font.
     */
    private static String[] mIconsDefaultStates;//TAB图标未激活时
    private static String[] mIconsFillStates;//TAB图标激活后

    private Context mContext;

    private QMUITopBar mTopBar;
    private DKViewPager mViewPager;
    private DoubleClickExitHelper mDoubleClickExitHelper;
    private FragmentPagerAdapter mAdapter;
    private List<BaseHandlerFragment> mFragmentList = new ArrayList<>();

    /**
     * Both colors are opaque (alpha 0xff), so their hex form has the eight digits computeColor
     * expects.
     */
    private int defaultColor = Color.rgb(0x64, 0x67, 0x68);//默认状态颜色
    private int activateColor = Color.rgb(0x00, 0xa0, 0xea);//激活后状态颜色

    private AppManager appManager = AppManager.getInstance();

    /**
     * Bound to the looper of the thread that constructs the activity; MSG_RESET_EXPIRE_TIME and
     * MSG_UPDATE_TOKEN_LABEL are accepted but do nothing here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GOTO_DYNAMIC_PASSWORD_PAGE://跳转到动态密码界面
                    activateTab(0);
                    break;
                case MSG_RESET_EXPIRE_TIME:
                case MSG_UPDATE_TOKEN_LABEL:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
    /**
     * 所有权限就绪后检查一次更新,否则每秒重试
     */
    private final Runnable mCheckForUpdateTask = new Runnable() {
        @Override
        public void run() {
            // The flag lives on the app-wide AppContext, so a check that already ran in this
            // process is not repeated when the activity is recreated.
            if (AppContext.getInstance().hasCheckedForUpdate()) {
                return;
            }

            // The flag is set before checkForUpdate so any later run returns early; until all
            // permissions are granted the task reposts itself every 1000 ms, and onDestroy removes
            // a pending repost.
            if (isAllPermissionsRight()) {
                AppContext.getInstance().setHasCheckedForUpdate(true);
                checkForUpdate();
            } else {
                // 延迟一段时间再检查权限
                handler.postDelayed(mCheckForUpdateTask, 1000);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registers this activity with the shared AppManager.
        appManager.addActivity(MainTabActivity.this);

        mContext = MainTabActivity.this;

        // Must come before activateTab, which reads the tab arrays, the pager and the top bar that
        // initViews fills.
        initViews();

        // 选中第一个Tab
        activateTab(0);

        // 检查权限和版本更新
        handler.postDelayed(mCheckForUpdateTask, 1000);
    }


    /**
     * List order fixes each fragment's page index, matching tab indexes 0 to 2.
     */
    private void initFragments() {
        MainContainerFragment homeFragment = new MainContainerFragment();
        mFragmentList.add(homeFragment);

        HelpInfoFragment helpFragment = new HelpInfoFragment();
        mFragmentList.add(helpFragment);

        MoreFragment moreFragment = new MoreFragment();
        mFragmentList.add(moreFragment);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int index) {
                return mFragmentList.get(index);
            }

            // After a recreation the pager reuses the restored fragments without calling getItem,
            // so the list takes the instance actually shown.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                BaseHandlerFragment fragment = (BaseHandlerFragment) super.instantiateItem(container, position);
                mFragmentList.set(position, fragment);
                return fragment;
            }
        };
        // A limit of 3 exceeds the two neighbours any page has, so all three fragments stay
        // created while the activity lives.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mAdapter);
        // From here a swipe reaches this activity through onPageSelected and drives the color
        // blend in onPageScrolled.
        mViewPager.setOnPageChangeListener(this);
    }


    private void initViews() {
        mTopBar = findViewById(R.id.topbar);
        // The plus button runs the inherited permission check before opening the choose-way
        // screen.
        mTopBar.addRightImageButton(R.mipmap.plus, R.id.topbar_right_change_button)
                .setOnClickListener(v -> {
                    doAfterCheckPermissions(()-> UIHelper.startChooseWayActivity(mContext));
                });

        mDoubleClickExitHelper = new DoubleClickExitHelper(this);

        // 初始化Viewpager+底部Tab的布局
        mViewPager = findViewById(R.id.id_viewpager);
        // Sized 3 to match the loop bound in activateTab and the three fragments.
        mTabArray = new LinearLayout[3];
        mTabIconArray = new TextView[3];
        mTabTitleArray = new TextView[3];
        mIconsDefaultStates = new String[3];
        mIconsFillStates = new String[3];

        mTabArray[0] = findViewById(R.id.ll_tab_dynamic_password);
        mTabIconArray[0] = findViewById(R.id.tab_dynamic_password_icon);
        mTabTitleArray[0] = findViewById(R.id.tab_dynamic_password_title);

        mTabArray[1] = findViewById(R.id.ll_tab_help);
        mTabIconArray[1] = findViewById(R.id.tab_help_icon);
        mTabTitleArray[1] = findViewById(R.id.tab_help_title);

        mTabArray[2] = findViewById(R.id.ll_tab_more);
        mTabIconArray[2] = findViewById(R.id.tab_more_icon);
        mTabTitleArray[2] = findViewById(R.id.tab_more_title);

        mTabArray[0].setOnClickListener(this);
        mTabArray[1].setOnClickListener(this);
        mTabArray[2].setOnClickListener(this);

        // Tab icons are text drawn with a bundled icon font, so changing an icon means setting a
        // different string.
        Typeface iconFont = Typeface.createFromAsset(this.getAssets(), "icomoon.ttf");
        mTabIconArray[0].setTypeface(iconFont);
        mTabIconArray[1].setTypeface(iconFont);
        mTabIconArray[2].setTypeface(iconFont);

        // 底部Tab未选中/选中图标
        mIconsDefaultStates[0] = getResources().getString(R.string.icon_lock);
        mIconsDefaultStates[1] = getResources().getString(R.string.icon_help);
        mIconsDefaultStates[2] = getResources().getString(R.string.icon_more);

        mIconsFillStates[0] = getResources().getString(R.string.icon_lock_fill);
        mIconsFillStates[1] = getResources().getString(R.string.icon_help_fill);
        mIconsFillStates[2] = getResources().getString(R.string.icon_more_fill);

        // 初始化Fragments
        initFragments();
    }


    @Override
    public void onClick(View v) {
        // Ids other than the three tabs fall through with no action.
        switch (v.getId()) {
            case R.id.ll_tab_dynamic_password://我的动态密码
                activateTab(0);
                break;
            case R.id.ll_tab_help://帮助
                activateTab(1);
                break;
            case R.id.ll_tab_more://更多
                activateTab(2);
        }
    }

    /**
     * 激活按钮
     * 1.更改图标(字体)
     * 2.更改颜色
     * 3.更改TopBar顶部的Title文字
     */
    private void activateTab(int index) {

        // All three tabs are reset first, so exactly one ends up highlighted whatever was active
        // before.
        for (int i = 0; i < 3; i++) {
            mTabTitleArray[i].setTextColor(defaultColor);
            mTabIconArray[i].setText(mIconsDefaultStates[i]);
            mTabIconArray[i].setTextColor(defaultColor);
        }

        mTabIconArray[index].setText(mIconsFillStates[index]);
        mTabIconArray[index].setTextColor(activateColor);
        mTabTitleArray[index].setTextColor(activateColor);

        // Jumps without animation; if the page changes, the pager calls onPageSelected, which
        // calls activateTab again with the same index, and that inner setCurrentItem finds the
        // pager already on the item, so the re-entry stops after one level.
        mViewPager.setCurrentItem(index, false);

        // An index outside 0 to 2 already fails at the array access above, so the switch needs no
        // default.
        switch (index) {
            case 0:
                setActivityTitle(getString(R.string.tab_title_dynamicpassword));
                break;
            case 1:
                setActivityTitle(getString(R.string.tab_title_help));
                break;
            case 2:
                setActivityTitle(getString(R.string.tab_title_more));
                break;
        }
    }

    /**
     * 双击退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to DoubleClickExitHelper and its result is returned; any other key returns
        // false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return mDoubleClickExitHelper.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The offset is above 0 only while dragging between page position and position + 1, so
        // position + 1 is at most 2. The left tab fades from active to default and the right one
        // the other way; at offset 0.5 both show ARGB 255, 50, 131, 169.
        if (positionOffset > 0) {
            TextView iconLeft = mTabIconArray[position];
            TextView titleLeft = mTabTitleArray[position];
            TextView iconRight = mTabIconArray[position + 1];
            TextView titleRight = mTabTitleArray[position + 1];

            int leftColor = computeColor(activateColor, defaultColor, positionOffset);
            int rightColor = computeColor(defaultColor, activateColor, positionOffset);

            iconLeft.setTextColor(leftColor);
            titleLeft.setTextColor(leftColor);

            iconRight.setTextColor(rightColor);
            titleRight.setTextColor(rightColor);
        }

        // Every scroll callback marks all fragments unselected, then marks the fragment at
        // position selected, which is the left page while a drag is between two pages.
        for (BaseHandlerFragment fragment:mFragmentList){
            fragment.onFragmentUnSelected();
        }
        mFragmentList.get(position).onFragmentSelected();
    }

    /**
     * 计算TAB变色的渐变效果
     */
    public int computeColor(int fromColor, int toColor, float p) {
        // Turns each color into '#' plus its hex digits and interpolates on that string form; the
        // default color becomes "#ff646768".
        String from = "#" + Integer.toHexString(fromColor);
        String to = "#" + Integer.toHexString(toColor);
        return computeColor(from,to,p);
    }
    public int computeColor(String from, String to, float p) {
        // 将从from到to，当前拖动了p百分比的颜色计算出来
        int fA = Integer.parseInt(from.substring(1, 3), 16);
        int fR = Integer.parseInt(from.substring(3, 5), 16);
        int fG = Integer.parseInt(from.substring(5, 7), 16);
        int fB = Integer.parseInt(from.substring(7), 16);
        int tA = Integer.parseInt(to.substring(1, 3), 16);
        int tR = Integer.parseInt(to.substring(3, 5), 16);
        int tG = Integer.parseInt(to.substring(5, 7), 16);
        int tB = Integer.parseInt(to.substring(7), 16);

        int newA = (int) (fA + (tA - fA) * p);
        int newR = (int) (fR + (tR - fR) * p);
        int newG = (int) (fG + (tG - fG) * p);
        int newB = (int) (fB + (tB - fB) * p);

        // 返回新的颜色
        return Color.argb(newA, newR, newG, newB);
    }

    @Override
    public void onPageSelected(int index) {
        // Swipes reach activateTab here, which snaps the tab colors to their final state after the
        // blend in onPageScrolled.
        activateTab(index);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 设置App主页【顶部】Activity Title
     */
    private void setActivityTitle(String title) {
        mTopBar.setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新通知栏锁 ，直接启动
        ServiceHelper.tryStartNotificationUpdateServiceIfNeed(this);
        ServiceHelper.tryStartAppWidgetUpdateServiceIfNeed(this);

        // 更新顶部左侧权限提示按钮
        mTopBar.removeAllLeftViews();
        if (!isAllPermissionsRight()){
            mTopBar.addLeftImageButton(R.drawable.ic_android_notification_alert_colorful_32dp, R.id.topbar_right_change_button)
                    .setOnClickListener(v -> {
                        new QMUIDialog.MessageDialogBuilder(MainTabActivity.this)
                                .setTitle(R.string.msg_app_may_work_unexpectedly)
                                .setMessage(R.string.msg_push_auth_not_work_with_no_permission)
                                .addAction(R.string.btn_cancel, (dialog, index) -> {
                                    // 取消授权，则同意进行用户协议
                                    SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
                                    dialog.dismiss();
                                })
                                .addAction(R.string.btn_grant, (dialog, index) -> {
                                    // Dismisses the dialog before handing over to the inherited
                                    // system permission request.
                                    dialog.dismiss();
                                    doAfterSystemPermissionRequest(null);
                                })
                                .create().show();
                    });
        }else{
            // With all permissions granted, the white icon only shows a toast saying there are no
            // more messages.
            mTopBar.addLeftImageButton(R.drawable.ic_android_notification_white_32dp, R.id.topbar_right_change_button)
                    .setOnClickListener(v -> {
                        UIHelper.showShortToast(MainTabActivity.this, getString(R.string.msg_no_more_message));
                    });
        }
    }

    /**
     * Result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; any other result leaves the current tab as it is.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case REQUEST_FOR_MODIFY_LABEL://修改标签
                    break;
                default:
                    /*
                        从其他界面返回 获取激活页面
                     */
                    handler.sendEmptyMessage(MSG_GOTO_DYNAMIC_PASSWORD_PAGE);
                    handler.sendEmptyMessage(MSG_RESET_EXPIRE_TIME);

                    break;

            }

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.e("MainTab Activity onDestroy");
        if (handler != null) {
            // Removes every pending message and any retry of mCheckForUpdateTask, so neither runs
            // after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Deprecated
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Deprecated
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_addition) {
            // Opens the choose-way screen directly, without the permission check the top bar plus
            // button performs; true is returned for every item, marking it handled.
            UIHelper.startChooseWayActivity(mContext);
        }
        return true;
    }


    /**
     * 将图标着色为白色
     *
     * @param drawableId 图标资源id
     * @return 着色后的图标
     */
    @Override
    protected Drawable getSpecialDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
        // SRC_IN keeps the icon's shape and alpha and replaces its color with the white resource.
        drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.qmui_config_color_white), PorterDuff.Mode.SRC_IN);

        return drawable;
    }


}
