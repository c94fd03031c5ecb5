/*
 * Activates a token by login name and password. Tapping the confirm button or pressing Done on the
 * password field calls checkAndActivate, which checks that both fields are non-empty, writes them
 * into MultiTokensManager's ActivateConfigs and calls activate. activate sends the configs through
 * SelfHelpActivateApi with an async handler that shows a progress dialog on start and dismisses it
 * on finish. A JSON response with "success" true has its "data" object passed to
 * activateBySelfHelpResult and then opens MainTabActivity; otherwise the server's message or a
 * generic failure toast is shown.
 */
package com.quarevia.mobiletoken.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.SelfHelpActivateApi;
import com.quarevia.mobiletoken.bean.ActivateConfigs;
import com.quarevia.mobiletoken.helper.DoubleClickExitHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.util.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivateFormActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private EditText mLoginName;
    private EditText mPassword;
    private Button mButton;
    private Button mRetryButton;
    /**
     * Fetched once in initViews and used to hide the soft keyboard before an activation attempt.
     */
    private InputMethodManager imm;

    private ProgressDialog mProgressDialog;
    DoubleClickExitHelper mDoubleClickExitHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acitivate_form);
        initViews();

        AppManager.getInstance().addActivity(this);
    }

    private void initViews() {
        mDoubleClickExitHelper = new DoubleClickExitHelper(this);
        mLoginName = findViewById(R.id.et_username);
        mPassword = findViewById(R.id.et_password);
        mButton = findViewById(R.id.btn_activate_sure);
        mButton.setOnClickListener(this);
        mRetryButton = findViewById(R.id.btn_activate_retry);
        mRetryButton.setOnClickListener(this);
        mLoginName.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        mPassword.setOnEditorActionListener(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on this form goes through the double-press exit helper; any other key returns
            // false and is not consumed.
            return mDoubleClickExitHelper.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        switch (resId) {
            case R.id.btn_activate_sure:
                // The keyboard is hidden before validation so the toast or progress dialog is not
                // covered.
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                checkAndActivate();
                break;
            // Reopens the main tabs with "goScanFlag" so a fresh scan can begin. The single-token
            // table the old version wiped first is not part of this version.
            case R.id.btn_activate_retry:
                Intent intent = new Intent(this, MainTabActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("goScanFlag",true);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Both fields must be non-empty before any request is sent. The values are written into the
     * ActivateConfigs of the pending username-password code in MultiTokensManager, which is then
     * passed on.
     */
    private void checkAndActivate() {
        String userName = mLoginName.getText().toString();
        String password = mPassword.getText().toString();
        // The name is checked first, so when both fields are empty only the login-name toast
        // appears.
        if (StringUtils.isEmpty(userName)) {
            UIHelper.showShortToast(this, getString(R.string.msg_login_name_null));
            return;
        }
        if (StringUtils.isEmpty(password)) {
            UIHelper.showShortToast(this, getString(R.string.msg_pwd_null));
            return;
        }
        // The configs object from MultiTokensManager is changed in place, so the credentials stay
        // in that shared instance after the call.
        ActivateConfigs configs = MultiTokensManager.getInstance(this).getActivateConfigs();
        configs.setLoginName(userName);
        configs.setPassword(password);
        activate(configs);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Done action; other actions return false so the editor's
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            checkAndActivate();
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void activate(final ActivateConfigs configs) {
        // The dialog is built once and reused on later attempts; it can be cancelled with Back but
        // not by touching outside it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.activate_tips));
        }
        // The handler runs onStart first, then onSuccess or onFailure, then onFinish, so the
        // dialog opened in onStart is always closed in onFinish.
        SelfHelpActivateApi.activate(configs, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String respStr = new String(responseBody, "UTF-8");
                    JSONObject respJson = new JSONObject(respStr);
                    // A missing or non-boolean "success" throws JSONException, which reaches the
                    // catch below and shows the generic failure toast.
                    boolean success = respJson.getBoolean("success");
                    if (success) {
                        // org.json's getString returns the text form of any value, so "data" is
                        // parsed correctly whether the server sends a nested object or a
                        // JSON-encoded string.
                        String data = respJson.getString("data");
                        JSONObject dataJson = new JSONObject(data);
                        // A missing expireTime is added as "", so the TOTPToken built from this
                        // JSON always finds the key.
                        if (!dataJson.has("expireTime")) {
                            dataJson.put("expireTime", "");
                        }
                        MultiTokensManager.getInstance(ActivateFormActivity.this).activateBySelfHelpResult(dataJson);

                        // finish removes the form, so Back from the main tabs does not return to
                        // it.
                        Intent intent = new Intent(ActivateFormActivity.this, MainTabActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // A failure response without a "message" key throws here, and the catch
                        // shows the generic failure toast instead.
                        String msg = respJson.getString("message");
                        UIHelper.showShortToast(ActivateFormActivity.this, msg);
                    }

                } catch (Exception ex) {
                    UIHelper.showShortToast(ActivateFormActivity.this, getString(R.string.activate_failure));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                try {
                    // When the request fails without a response, the body can be null and decoding
                    // throws; the toast is in finally so it still appears.
                    String respStr = new String(responseBody, "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    UIHelper.showShortToast(ActivateFormActivity.this, getString(R.string.activate_failure));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The isShowing check avoids dismissing a dialog the user already cancelled with
                // Back.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
