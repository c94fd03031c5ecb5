/*
 * A screen that offers three ways to activate a token: scanning a QR code, activating without one,
 * or opening the cloud token settings through a third-account login. onCreate sets the layout,
 * wires the top bar and buttons in initViews, and then registers the activity with AppManager.
 * Only the scan path asks for a runtime permission, the camera, before moving on.
 */
package com.quarevia.mobiletoken.ui;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.android.schedulers.AndroidSchedulers;

public class ChooseWayActivity extends BasicActivity {

    private QMUITopBar qmuiTopBar;
    private QMUIRoundButton mScanCodeButton;
    private QMUIRoundButton noQRCodeButton;
    private QMUIRoundButton mThirdAccountLoginButton;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_activate_way);

        mContext = this;
        initViews(savedInstanceState);

        // Registration happens after the views are built, so the app-wide manager only ever holds
        // a fully set-up screen.
        AppManager.getInstance().addActivity(this);
    }

    protected void initViews(Bundle savedInstanceState) {
        qmuiTopBar = findViewById(R.id.topbar);
        qmuiTopBar.setTitle(R.string.title_token_activation);
        qmuiTopBar.addLeftBackImageButton()
                .setOnClickListener(v -> finish());

        mScanCodeButton = findViewById(R.id.btn_activate);
        mScanCodeButton.setOnClickListener(v -> onScanCodeButtonOnClicked());

        noQRCodeButton = findViewById(R.id.btn_activate_noqrcode);
        noQRCodeButton.setOnClickListener(v -> UIHelper.startNoQRCodeActivateActivity(this));

        mThirdAccountLoginButton = findViewById(R.id.btn_thrid_account_login);
        // mContext is this same activity, so the two buttons start their screens from the same
        // context.
        mThirdAccountLoginButton.setOnClickListener(v -> UIHelper.startCloudTokenSettingActivity(mContext));
    }

    private void onScanCodeButtonOnClicked() {
        String[] permissions = new String[]{Manifest.permission.CAMERA};

        // requestEach emits once per permission, so with only the camera in the array there is one
        // result. If it is granted, the scanner opens; if not, a 2000 ms tip is shown and the user
        // stays here. Errors are only logged.
        RxPermissions.getInstance(mContext)
                .requestEach(permissions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(permission -> {
                    if (permission.granted) {
                        UIHelper.startQRCodeScanActivity(this);
                    } else {
                        showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_error_can_not_get_permissions), 2000);
                    }
                }, e -> {
                    LogHelper.e(e.getMessage());
                });
    }

}
