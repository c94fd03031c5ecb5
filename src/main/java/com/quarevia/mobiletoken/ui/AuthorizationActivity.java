/*
 * Lets another app obtain the current password of the favorite token once the user consents.
 * onStart checks the launching intent against the calling package and also checks the favorite
 * token. If either check fails, it returns RESULT_CANCELED, opens the main tab screen and
 * finishes. Otherwise initViews shows the caller's name, version and icon, and answers at once if
 * the caller is in the stored allowed list. Failing that, the buttons decide, going through a PIN
 * dialog first when a local PIN exists, and sendPsd delivers the password in the result intent
 * after a two-second delay.
 */
package com.quarevia.mobiletoken.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.quarevia.mobiletoken.util.Common;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

/**
 * Used by a third party application to get the current password of the favorite token
 * 
 */
public class AuthorizationActivity extends BasicDialogAuthActivity implements View.OnClickListener, UserAuthResultListener {

    /**
     * Extra keys shared with the calling app: the first three are read from the launching intent,
     * the last two are written into the result intent.
     */
    private static final String KEY_APP_ID           = "appId";
    private static final String KEY_TOKEN            = "token";
    private static final String KEY_VERSION          = "version";
    private static final String KEY_PASSWORD         = "password";
    private static final String KEY_SUCCESS          = "success";

    /**
     * The info page holds the caller details and the buttons; sendPsd hides it before the delayed
     * result.
     */
    private ConstraintLayout    appInfoPage;
    private LinearLayout        appSuccessPage;

    private QMUITopBar          qmuiTopBar;

    private QMUIRoundButton     mBtnAllowAlways;
    private QMUIRoundButton     mBtnAllowOnce;
    private QMUIRoundButton     mBtnCancel;

    private TextView            thirdPartyAppName;
    private ImageView           thirdPartyLogoImageView;
    private TextView            thirdPartyAppVersion;
    /**
     * Set from getCallingPackage in onStart, so it is null when the activity was not started for a
     * result; the validation in onStart rejects that case before initViews runs.
     */
    private String              thirdPartyAppPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
    }

    /**
     * Called from onStart only after validation passes, and again on every later onStart, so the
     * allowed-list check reruns each time the activity becomes visible.
     */
    private void initViews() {

        qmuiTopBar = findViewById(R.id.topbar);
        qmuiTopBar.setTitle(R.string.title_authorization);

        mBtnAllowAlways = findViewById(R.id.btn_auth_allowed_always);
        mBtnAllowOnce = findViewById(R.id.btn_auth_allowed_once);
        mBtnCancel = findViewById(R.id.btn_auth_cancel);

        mBtnAllowAlways.setOnClickListener(this);
        mBtnAllowOnce.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        appInfoPage = findViewById(R.id.page_third_app_info);
        appSuccessPage = findViewById(R.id.page_third_app_success);

        thirdPartyAppName = findViewById(R.id.auth_third_app_name);
        thirdPartyAppVersion = findViewById(R.id.auth_third_app_version);
        thirdPartyLogoImageView = findViewById(R.id.auth_third_app_logo);

        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                // An unknown package only leaves the labels unset; NameNotFoundException is logged
                // and the allowed-list check below still runs.
                if (thirdPartyAppPackageName != null) {
                    PackageInfo packageInfo = pm.getPackageInfo(thirdPartyAppPackageName, 0);
                    ApplicationInfo ai = packageInfo.applicationInfo;
                    thirdPartyAppName.setText(ai.loadLabel(pm));
                    thirdPartyAppVersion.setText("V " + packageInfo.versionName);
                    Drawable icon = ai.loadIcon(pm);

                    thirdPartyLogoImageView.setImageDrawable(icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Stored package names are compared ignoring case; a match sends the password straight
        // away, so a caller saved earlier through "allow always" gets it without pressing a
        // button.
        String[] allowedAppList = SharedPreferenceHelper.getAllowedAccessAppIdList(AppContext.getInstance());
        boolean inList = false;
        if (allowedAppList != null) {
            for (int i = 0; i < allowedAppList.length; i++) {
                // thirdPartyAppPackageName is non-empty here because onStart calls initViews only
                // after that check passes.
                if (thirdPartyAppPackageName.equalsIgnoreCase(allowedAppList[i])) {
                    inList = true;
                    break;
                }
            }
        }
        if (inList) {
            sendPsd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // Starts false so a null intent counts as invalid; token validity starts true and only the
        // checks below clear it.
        boolean isAppInfoValid = false;
        boolean isAppTokenValid = true;

        if (intent != null) {
            String appId = intent.getStringExtra(KEY_APP_ID);
            String callingPackage = getCallingPackage();
            thirdPartyAppPackageName = callingPackage;
            String token = intent.getStringExtra(KEY_TOKEN);
            // A missing version extra reads as 0, which the check below rejects.
            int version = intent.getIntExtra(KEY_VERSION, 0);
            // the caller's token must be the SHA-256 digest of its app id
            String myEncryptToken = TextUtils.isEmpty(callingPackage) ? null : Common.sha256Encrypt(callingPackage);
            // Every condition must hold: appId, calling package and token present, a nonzero
            // version, appId equal to the calling package ignoring case, and token equal to the
            // hash of the calling package ignoring case. For example appId "com.example.app"
            // launched from package "com.example.other" fails even with a matching token.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(callingPackage) || TextUtils.isEmpty(token) || version == 0 || !appId.equalsIgnoreCase(callingPackage) || !token.equalsIgnoreCase(myEncryptToken)) {
                isAppInfoValid = false;
            } else {
                isAppInfoValid = true;
            }
        }

        MultiTokensManager mtManager = MultiTokensManager.getInstance(AppContext.getInstance());

        MobileTokenWrapper tokenWrapper = mtManager.getFavoriteTokenWrapper();
        // Any one failure cancels the request: the manager reports the local token invalid, the
        // target is invalid, the token is expired, or it is marked invalid.
        if (!mtManager.isLocalTokenValid() || !tokenWrapper.isTargetValid() || tokenWrapper.isTokenExpired() || tokenWrapper.isMarkedAsInvalidToken()) {
            isAppTokenValid = false;
        }

        // Either failure sends the user to the main tab screen instead of showing the consent
        // page.
        if (!isAppInfoValid || !isAppTokenValid) {
            setResult(Activity.RESULT_CANCELED);
            UIHelper.startMainTabActivity(this);
            finish();
        } else {
            initViews();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // With a local PIN, both allow buttons open the auth dialog and pass their choice as the
        // tag that onUserAuthSuccess matches; without a PIN the action runs directly.
        switch (view.getId()) {
            case R.id.btn_auth_allowed_always:
                if (SharedPreferenceHelper.hasLocalPIN()) {
                    showAuthDialog("always", this);
                } else {
                    saveAppInfoBeforeSendPsd();
                }
                break;
            case R.id.btn_auth_allowed_once:
                if (SharedPreferenceHelper.hasLocalPIN()) {
                    showAuthDialog("once", this);
                } else {
                    sendPsd();
                }
                break;
            // Cancel returns RESULT_CANCELED to the caller and finishes.
            case R.id.btn_auth_cancel:
                intent.putExtra(KEY_PASSWORD, "");
                intent.putExtra(KEY_SUCCESS, true);
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
        }
    }

    /**
     * Stores the caller's package first, so later requests from it pass the allowed-list check in
     * initViews and skip the buttons.
     */
    private void saveAppInfoBeforeSendPsd() {
        SharedPreferenceHelper.addAllowedAccessAppId(AppContext.getInstance(), thirdPartyAppPackageName);
        sendPsd();
    }

    /**
     * Hides the info page, then after 2000 ms reads the favorite token again instead of reusing
     * the one checked in onStart, so getNewPassword runs at delivery time.
     */
    private void sendPsd() {
        appInfoPage.setVisibility(View.GONE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                MultiTokensManager mtManager = MultiTokensManager.getInstance(AppContext.getInstance());
                MobileTokenWrapper tokenWrapper = mtManager.getFavoriteTokenWrapper();
                // Both branches return RESULT_OK; the caller tells success from failure by the
                // success extra, and gets an empty password when the target is no longer valid.
                if (tokenWrapper.isTargetValid()) {
                    intent.putExtra(KEY_PASSWORD, tokenWrapper.getNewPassword());
                    intent.putExtra(KEY_SUCCESS, true);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    intent.putExtra(KEY_PASSWORD, "");
                    intent.putExtra(KEY_SUCCESS, false);
                    setResult(Activity.RESULT_OK, intent);
                }
                AuthorizationActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    public void onUserAuthSuccess(String tag, String pinCode) {
        // Tags are compared ignoring case; any other tag does nothing.
        if ("once".equalsIgnoreCase(tag)) {
            sendPsd();
        } else if ("always".equalsIgnoreCase(tag)) {
            saveAppInfoBeforeSendPsd();
        }
    }

    @Override
    public void onUserAuthFailed(String tag, String pinCode) {

    }

    @Override
    public void onUserAuthCancel(String tag) {

    }

}
