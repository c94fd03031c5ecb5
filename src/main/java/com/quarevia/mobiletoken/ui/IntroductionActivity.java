/*
 * Shows a four-page swipeable introduction and, while the stored setting still asks for it, a
 * privacy policy prompt that cannot be cancelled and whose refusal exits the app. An inner pager
 * adapter builds one fragment per page from parallel arrays of titles, subtitles, icons and
 * images, and only the last page gets an entry button. The introduction is left either through
 * that button or by a left swipe on the last page. Both paths clear the stored introduction flag,
 * open the main tab screen and finish this activity. onStart checks the policy flag each time the
 * activity becomes visible and queues the prompt through a shared handler.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.ui.widget.PageIndicateView;
import com.qmuiteam.qmui.span.QMUITouchableSpan;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIResHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView;

public class IntroductionActivity extends AppCompatActivity  {

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private PageIndicateView mPageIndicateView;
    /**
     * Index of the selected page, written by the page change listener and read by the touch
     * listener to detect a swipe on the last page; starts at 0 to match the pager's first page.
     */
    private int mCurrentpagerPosition=0;
    protected Context mContext;
    /**
     * Created while the activity is constructed on the main thread, so posted prompts run there;
     * onDestroy empties it.
     */
    protected Handler mHandler = new Handler();

    /**
     * Built on the first prompt and kept, so later prompts show the same dialog instead of
     * building another.
     */
    QMUIDialog mPrivacyPolicyDialog;
    /**
     * True from queueing the prompt until the user picks an action; it stops repeated onStart
     * calls from queueing more prompts.
     */
    private boolean isShowingPrivacyPolicy=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        mContext=this;
        // Registers this activity with the app-wide manager whose AppExit the decline action
        // calls.
        AppManager.getInstance().addActivity(IntroductionActivity.this);

        // Create the adapter that will return a fragment for each intro page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mPageIndicateView=findViewById(R.id.indicate_pointers);

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Keeps the indicator in step with the pager and hides it on the last page, where the
        // entry button appears instead; INVISIBLE keeps its layout space so the page does not
        // shift.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentpagerPosition = position;
                if (mPageIndicateView != null) {
                    mPageIndicateView.notifyPositionChanged(position);

                    if (position==mSectionsPagerAdapter.getCount()-1){
                        mPageIndicateView.setVisibility(View.INVISIBLE);
                    }else {
                        mPageIndicateView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Swiping further left on the last page enters the app
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            // Coordinates from ACTION_DOWN persist in these fields until the matching ACTION_UP.
            float start_x,start_y,end_x,end_y;
            @Override
            public boolean onTouch(View v,MotionEvent event){
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        start_x=event.getX();
                        start_y=event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        end_x=event.getX();
                        end_y=event.getY();
                        // The swipe must move left by more than a tenth of the screen width on
                        // page index 3, the last of the adapter's four pages. For a
                        // 1080-pixel-wide screen the threshold is 108, so a finger going from x
                        // 900 to x 700 (200) leaves the introduction, while a 100-pixel drag does
                        // not. Vertical coordinates are stored but not compared.
                        if ((start_x-end_x>QMUIDisplayHelper.getScreenWidth(IntroductionActivity.this)/10.0F)&&(mCurrentpagerPosition==3)){
                            SharedPreferenceHelper.closeShowUseIntroduction();
                            UIHelper.startMainTabActivity(IntroductionActivity.this);
                            IntroductionActivity.this.finish();
                        }
                        break;
                }
                // Returning false leaves the events to the ViewPager, so normal paging still works
                // alongside this check.
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the foreground, so the prompt comes back as long as the stored
        // flag still asks for it.
        checkEverythingRight();
    }

    /**
     * Queues the privacy prompt after 500 ms when the stored flag asks for it; does nothing when
     * the flag is clear or a prompt is already pending or showing.
     */
    private void checkEverythingRight() {

        if (SharedPreferenceHelper.isNeedShowUserPrivacyPolicy()){

            if(isShowingPrivacyPolicy){
                return;
            }
            isShowingPrivacyPolicy=true;

            mHandler.postDelayed(this::promptUserPrivacyPolicyDialog,500);
            return;
        }

    }

    /**
     * A prompt still pending goes with this activity, so it never shows on a destroyed one; a new
     * instance (after a rotation) queues the prompt again from its own onStart.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the dialog once, then shows it unless it is already on screen. Neither back nor an
     * outside tap cancels it, so the user must pick one of the two actions.
     */
    public void promptUserPrivacyPolicyDialog() {

        if (mPrivacyPolicyDialog == null) {
            QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);

            // Each mention of the policy title in the message becomes a link to the policy screen.
            SpannableString spanString = generateSp(getString(R.string.content_privacy_policy));
            mPrivacyPolicyDialog = builder
                    .setTitle(R.string.title_privacy_policy)
                    .setMessage(spanString)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .addAction(R.string.btn_no_thanks, (dialog, index) -> {
                        isShowingPrivacyPolicy=false;
                        dialog.dismiss();
                        // Declining ends the whole app through the activity manager rather than
                        // just closing this screen.
                        AppManager.getInstance().AppExit(mContext);
                    })
                    .addAction(getString(R.string.btn_agree), (dialog, index) -> {
                        isShowingPrivacyPolicy=false;
                        // Accepting starts the third-party SDKs and records consent before the
                        // re-check, so the posted checkEverythingRight reads the stored flag only
                        // after consent is saved.
                        AppContext.initThirdPartSDK(getApplication());
                        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
                        dialog.dismiss();
                        mHandler.post(() -> checkEverythingRight());
                    }).create();
            // Without a link movement method the touchable spans in the message would not receive
            // clicks.
            // QMUI 2 has no getTextView(); the message view is the only child of the dialog's content view.
            ((QMUISpanTouchFixTextView) ((ViewGroup) mPrivacyPolicyDialog.findViewById(com.qmuiteam.qmui.R.id.qmui_dialog_content_id)).getChildAt(0)).setMovementMethodCompat(LinkMovementMethod.getInstance());
        }

        if (mPrivacyPolicyDialog != null && !mPrivacyPolicyDialog.isShowing()) {
            mPrivacyPolicyDialog.show();
        }

    }

    /**
     * Returns the content with a clickable span over every occurrence of the policy title, each
     * opening the privacy policy screen. Searching resumes right after each match. With a
     * 14-character title found at index 9, the span covers 9 to 23 and the next search starts at
     * 23, so overlapping matches are not linked. Text without the title comes back with no spans.
     */
    private SpannableString generateSp(String content) {
        int normalTextColor = ContextCompat.getColor(mContext,R.color.main_blue_light_color);
        int pressedTextColor = ContextCompat.getColor(mContext, R.color.main_blue_light_color);
        int normalBackgroundColor = QMUIResHelper.getAttrColor(mContext, R.attr.actionBarDivider);
        int pressedBackgroundColor = QMUIResHelper.getAttrColor(mContext, R.attr.actionBarDivider);

        String privacy_policy_text=getString(R.string.title_privacy_policy);

        int startindex=0;

        SpannableString spannableString = new SpannableString(content);
        int index=content.indexOf(privacy_policy_text,startindex);
        while (index > -1) {
            int pos = index + privacy_policy_text.length();
            spannableString.setSpan(new QMUITouchableSpan(normalTextColor, pressedTextColor, normalBackgroundColor, pressedBackgroundColor) {
                @Override
                public void onSpanClick(View widget) {
                    UIHelper.startPrivacyPolicyActivity(mContext);
                }
            }, index, pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            startindex=pos;

            index=content.indexOf(privacy_policy_text,startindex);

        }
        return spannableString;
    }

    /**
     * The back key is reported unhandled without calling super.onKeyDown, so the activity's own
     * back handling is not started from here; other keys go through normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Argument keys for the page contents.
         */
        private static final String ARG_TITLE = "title";
        private static final String ARG_SUB_TITLE = "subTitle";
        private static final String ARG_PAGE_ID = "pageId";
        private static final String ARG_TITLE_ICON_ID = "titleIconId";
        private static final String ARG_SHOW_ENTRY_BUTTON = "entryButton";


        /**
         * Stores the page contents in the arguments bundle instead of fields, so a fragment the
         * system recreates gets the same contents back.
         */
        public static PlaceholderFragment newInstance(String title,String subTitle,int titleIconId,int pageId,boolean showEntryButton) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_SUB_TITLE, subTitle);
            args.putInt(ARG_TITLE_ICON_ID, titleIconId);
            args.putInt(ARG_PAGE_ID, pageId);
            args.putBoolean(ARG_SHOW_ENTRY_BUTTON, showEntryButton);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Fills the inflated page from its arguments, which must be non-null; fragments made
            // by newInstance always have them.
            View rootView = inflater.inflate(R.layout.fragment_introduction, container, false);

            TextView tv_maintitle= rootView.findViewById(R.id.tv_main_title);
            tv_maintitle.setText(getArguments().getString(ARG_TITLE));

            TextView tv_subtitle=rootView.findViewById(R.id.tv_sub_title);
            tv_subtitle.setText(getArguments().getString(ARG_SUB_TITLE));

            ImageView imageview_pageImage=rootView.findViewById(R.id.iv_intro_page);
            imageview_pageImage.setImageResource(getArguments().getInt(ARG_PAGE_ID));
            ImageView imageview_titleIcon=rootView.findViewById(R.id.iv_title_icon);
            imageview_titleIcon.setImageResource(getArguments().getInt(ARG_TITLE_ICON_ID));

            QMUIRoundButton btnEntryApp=rootView.findViewById(R.id.btn_entry_app);

            // Only the last page shows the button; INVISIBLE on the others keeps the layout the
            // same across pages.
            if (getArguments().getBoolean(ARG_SHOW_ENTRY_BUTTON)){
                btnEntryApp.setVisibility(View.VISIBLE);
            }else {
                btnEntryApp.setVisibility(View.INVISIBLE);
            }

            btnEntryApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.btn_entry_app:{
                            // Same exit path as the last-page swipe: clear the introduction flag,
                            // open the main tabs, and finish the host activity.
                            SharedPreferenceHelper.closeShowUseIntroduction();
                            UIHelper.startMainTabActivity(getActivity());
                            getActivity().finish();
                        }break;
                    }
                }
            });
            return rootView;
        }
    }


    /**
     * Inner rather than static because its arrays call getString on the activity when the adapter
     * is created; the four arrays are parallel and indexed by page position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        //Page titles
        private String[] titleArray = new String[]{
                getString(R.string.intro_title_multiple_activation_method),
                getString(R.string.intro_title_multiple_mobile_token_management),
                getString(R.string.intro_title_notification_widget),
                getString(R.string.intro_title_security) };

        //Page subtitles
        private String[] subTitleArray = new String[]{
                getString(R.string.intro_subtitle_multiple_activation_method),
                getString(R.string.intro_subtitle_multiple_mobile_token_management),
                getString(R.string.intro_subtitle_notification_widget),
                getString(R.string.intro_subtitle_security) };

        //Title icons
        private int[] titleIconArray = new int[]{
                R.mipmap.intro_icon_1, R.mipmap.intro_icon_2, R.mipmap.intro_icon_3, R.mipmap.intro_icon_4 };

        //Page images
        private int[] pageArray = new int[]{
                R.mipmap.phone_1, R.mipmap.phone_2, R.mipmap.phone_3, R.mipmap.phone_4};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            String title = titleArray[position];
            String subTitle = subTitleArray[position];
            int titleIconId = titleIconArray[position];
            int pageId = pageArray[position];

            boolean showEntryButton = false;
            // With four pages only position 3 gets the entry button, the same page where the
            // activity hides the indicator.
            if (position == pageArray.length - 1) {
                showEntryButton = true;
            }

            return  PlaceholderFragment.newInstance(title, subTitle, titleIconId, pageId, showEntryButton);

        }

        @Override
        public int getCount() {
            // The count follows pageArray, so the other three arrays need at least as many
            // entries.
            return pageArray.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }
}
