/*
 * Collects a new PIN in two steps, entry then confirmation, tracked by mStep with the first entry
 * held in mNewPin; display() resets the prompt, button labels and input for the current step. On a
 * matching confirmation the PIN is stored locally. When the cloud token service is enabled it is
 * first sent to the server, with enablePin when no local PIN exists yet and with modifyPin and the
 * old stored PIN otherwise. A successful save sets RESULT_OK and finishes after a short tip
 * dialog; a server failure leaves the stored PIN unchanged and the screen open.
 */
package com.quarevia.mobiletoken.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PinSetupActivity extends BasicDialogAuthActivity {

    @BindView(R.id.et_input_pin)
    EditText mUserInputPin;
    @BindView(R.id.tv_guide_msg)
    TextView mGuideMsg;
    @BindView(R.id.top_bar)
    QMUITopBar mTopBar;
    @BindView(R.id.btn_cancel)
    QMUIRoundButton mBtnCancel;
    @BindView(R.id.btn_sure)
    QMUIRoundButton mBtnSure;

    /**
     * First PIN entry, kept while the user confirms and cleared when going back to step one.
     */
    private String mNewPin = "";
    /**
     * Holds STEP_INPUT_NEW_PIN or STEP_INPUT_PIN_AGAIN.
     */
    private int mStep = 0;

    /**
     * 第一次输入新的
     */
    private static final int STEP_INPUT_NEW_PIN = 1;
    /**
     * 再次确认
     */
    private static final int STEP_INPUT_PIN_AGAIN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_setup);
        ButterKnife.bind(this);

        initViews();

        mStep = STEP_INPUT_NEW_PIN;
        // Starts at step one, so the first display shows the entry prompt with an empty field.
        display();

    }

    private void initViews() {

        mTopBar.setTitle(R.string.title_setup_your_pin);
        mTopBar.addLeftBackImageButton().setOnClickListener(view -> finish());

        mUserInputPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips every whitespace character typed or pasted, e.g. "12 34" becomes "1234".
                // setText runs this watcher again, but then the text is already stripped, so it
                // stops there. setSelection puts the cursor after the last character.
                String strPin = mUserInputPin.getText().toString();

                Pattern pattern = Pattern.compile("[^\\S]");
                String strippedPin = pattern.matcher(strPin).replaceAll("").trim();
                if (!strPin.equals(strippedPin)) {
                    mUserInputPin.setText(strippedPin);
                    mUserInputPin.setSelection(strippedPin.length());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 取消按钮
        mBtnCancel.setOnClickListener(v -> {

            // During confirmation, cancel acts as back: it returns to step one and forgets the
            // first entry. At step one it closes the screen.
            if (mStep == STEP_INPUT_PIN_AGAIN) {
                // forward
                mStep = STEP_INPUT_NEW_PIN;
                mNewPin = "";

                mHandler.post(() -> display());
            } else {
                finish();
            }

        });

        // 确定
        mBtnSure.setOnClickListener(v -> {

            if (mStep == STEP_INPUT_NEW_PIN) {

                // An empty entry does nothing. Fewer than four characters shows an error and stays
                // on step one, e.g. "123" fails and "1234" moves on to confirmation with the entry
                // kept.
                mNewPin = mUserInputPin.getText().toString();

                if (TextUtils.isEmpty(mNewPin)) {
                } else if (!checkStrLength(mNewPin, 4)) {
                    // 长度不对
                    showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_pin_code_illegal), 1500);
                } else {
                    mStep = STEP_INPUT_PIN_AGAIN;
                    mHandler.post(() -> display());
                }

            } else if (mStep == STEP_INPUT_PIN_AGAIN) {

                String userReInputPin = mUserInputPin.getText().toString();
                // A mismatch shows an error and stays on the confirmation step with mNewPin kept,
                // so only the confirmation has to be retyped.
                if (mNewPin.equals(userReInputPin)) {

                    try {

                        // 判断是否已开启ds服务
                        if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {

                            showProgressTipDialog();
                            updateProgressTipDialog(getString(R.string.alert_msg_sync_pin_settings));

                            // 判断是否已设置PIN码
                            if (!SharedPreferenceHelper.hasLocalPIN()) {

                                // With no stored PIN the server is asked to enable one; the local
                                // PIN is written only after success.
                                AsyncTaskService.getInstance()
                                        .enablePin(SharedPreferenceHelper.getCloudTokenRequestSessionId(), mNewPin)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(ret -> {
                                            dismissProgressTipDialog();
                                            if (ret.isSuccess()) {
                                                SharedPreferenceHelper.saveMkInfo(ret.getResult());
                                                SharedPreferenceHelper.setLocalPIN(mNewPin);
                                                doAfterShowSuccessTipDialog(1000, () -> {
                                                    setResult(RESULT_OK, getIntent());
                                                    finish();
                                                });
                                            } else {
                                                showFailedTipDialogAndDismissInDelayTime(1000);
                                            }

                                        });

                            } else {

                                // modifyPin reads the old PIN from local storage, which is why
                                // setLocalPIN runs only after the server call succeeds.
                                AsyncTaskService.getInstance()
                                        .modifyPin(SharedPreferenceHelper.getCloudTokenRequestSessionId(), SharedPreferenceHelper.getLocalPIN(), mNewPin)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(ret -> {
                                            dismissProgressTipDialog();
                                            if (ret.isSuccess()) {
                                                SharedPreferenceHelper.saveMkInfo(ret.getResult());
                                                SharedPreferenceHelper.setLocalPIN(mNewPin);
                                                doAfterShowSuccessIconTipDialog(1000, () -> {
                                                    setResult(RESULT_OK, getIntent());
                                                    finish();
                                                });
                                            } else {
                                                showFailedTipDialogAndDismissInDelayTime(ret.getReadableMsg(),1000);
                                            }

                                        });

                            }

                        } else {

                            // Without the cloud service the PIN is stored locally at once.
                            SharedPreferenceHelper.setLocalPIN(mNewPin);
                            doAfterShowSuccessIconTipDialog(1000, () -> {
                                setResult(RESULT_OK, getIntent());
                                finish();
                            });

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else{
                    // 与新密码不一致
                    showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_new_security_psd_not_match), 1500);
                }

            }

        });

    }

    /**
     * True for a non-empty string of at least four characters, e.g. "123" gives false and "1234"
     * gives true.
     */
    private boolean checkStrLength(String str, int length) {

        if (TextUtils.isEmpty(str)) {
            return false;
        } else if (str.length() >= 4) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * True only when the string is non-empty and every character is a plain space; an empty
     * string, or one that also holds a tab, gives false.
     */
    private boolean checkStrWithSpaceOnly(String str) {

        if (TextUtils.isEmpty(str)) {
            return false;
        }

        char[] ar = str.toCharArray();
        for (char c : ar) {
            if (' ' != c) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing the field on each step makes the confirmation start empty instead of showing the
     * first entry.
     */
    private void display() {

        if(mStep == STEP_INPUT_NEW_PIN) {

            mGuideMsg.setText(R.string.title_input_new_psd);

            mBtnCancel.setText(R.string.btn_cancel);
            mBtnSure.setText(R.string.btn_next);

            mUserInputPin.setText("");
        }

        if(mStep == STEP_INPUT_PIN_AGAIN) {

            mGuideMsg.setText(R.string.title_input_psd_again);

            mBtnCancel.setText(R.string.btn_forward);
            mBtnSure.setText(R.string.btn_setup);

            mUserInputPin.setText("");
        }

    }

}
