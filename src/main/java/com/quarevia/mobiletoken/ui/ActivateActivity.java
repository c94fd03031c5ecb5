/*
 * Opens the token activation flow by offering two routes: a button that opens the QR scanner
 * CaptureActivity and a button for NoQRCodeActivateActivity, both started for a result with
 * "isInitialized" false. When either child returns RESULT_OK, its result intent is passed back to
 * whoever started this activity and the activity finishes. The "parentActivity" extra decides
 * Back: from "more" or "dynamicPassword" it opens MainTabActivity, and otherwise a double-press
 * exit helper handles it.
 */
package com.quarevia.mobiletoken.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.DoubleClickExitHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.zxing.activity.CaptureActivity;

public class ActivateActivity extends AppCompatActivity {
    private ActionBar mActionBar;
    private Button mButton;
    private Button noQRcodeButton;
    private TextView mActivityTitle;
    private String parentActivity;
    private DoubleClickExitHelper mDoubleClickExitHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);
        initViews(savedInstanceState);
        AppManager.getInstance().addActivity(this);
    }

    protected void initViews(Bundle savedInstanceState) {
        mActionBar = getSupportActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the standard title is hidden and the title text comes
        // from the custom actionbar layout.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar);
        mActivityTitle = findViewById(R.id.action_bar_title);
        mActivityTitle.setText(getString(R.string.ac_activate_name));
        mDoubleClickExitHelper = new DoubleClickExitHelper(this);
        mButton = findViewById(R.id.btn_activate);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent(ActivateActivity.this, CaptureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isInitialized", false);
                openCameraIntent.putExtras(bundle);
                startActivityForResult(openCameraIntent, 0);
            }
        });

        noQRcodeButton = findViewById(R.id.btn_activate_noqrcode);
        noQRcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent noQRCodeIntent = new Intent(ActivateActivity.this, NoQRCodeActivateActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isInitialized", false);
                noQRCodeIntent.putExtras(bundle);
                startActivityForResult(noQRCodeIntent, 0);
            }
        });
        // Without extras, parentActivity falls back to "welcome", which onKeyDown treats as the
        // double-press exit case.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            parentActivity = bundle.getString("parentActivity");
        } else {
            parentActivity = new String("welcome");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked because both children use 0; any non-OK result, such as
        // cancelling, leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When opened from "more" or "dynamicPassword", Back relaunches MainTabActivity and
            // closes this screen instead of offering to exit the app.
            if (parentActivity.equals("more")||parentActivity.equals("dynamicPassword")) {
                Intent intent = new Intent();
                intent.setClass(ActivateActivity.this, MainTabActivity.class);
                startActivity(intent);
                finish();
            } else {
                return mDoubleClickExitHelper.onKeyDown(keyCode, event);
            }
        }
        // Keys other than Back, and the Back path that relaunches MainTabActivity, return false,
        // so the key is not reported as consumed.
        return false;
    }
}
