/*
 * Lets the user enter a token activation code by typing, pasting from the clipboard or pressing a
 * debug button, then submits it through MultiTokensManager and acts on the outcome. Paste, clear
 * and confirm clicks, plus the keyboard's Done action, all lead to checkAndActivate. That method
 * trims the text, rejects empty input and subscribes to the activation off the main thread.
 * Results arrive on the main thread and lead to the main tab screen, to the username-and-password
 * form, or to a failure dialog. Every activation subscription is collected so that onDestroy can
 * cut off pending results.
 */
package com.quarevia.mobiletoken.ui;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.util.StringUtils;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import rx.subscriptions.CompositeSubscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CodeActivateActivity extends BasicActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    @BindView(R.id.top_bar)
    QMUITopBar qmuiTopBar;

    @BindView(R.id.btn_activate_noqrcode_paste)
    QMUIRoundButton mPasteBtn;

    @BindView(R.id.btn_activate_noqrcode_clear)
    QMUIRoundButton mClearBtn;

    @BindView(R.id.btn_activate_noqrcode_sure)
    QMUIRoundButton mSureBtn;

    @BindView(R.id.et_activate_code)
    AppCompatEditText mActivateCodeEt;

    @BindView(R.id.debug_spinner)
    AppCompatSpinner mDebugSpinner;

    @BindView(R.id.btn_debug_random_activate)
    QMUIRoundButton mRandomBtn;

    /**
     * Fetched again on each paste click rather than once in initViews.
     */
    private ClipboardManager clipboard;
    /**
     * Set in initViews and fetched again in onEditorAction; used only to hide the soft keyboard.
     */
    private InputMethodManager imm;

    /**
     * Resolved when the activity object is constructed, before onCreate, from the application-wide
     * context.
     */
    private MultiTokensManager mobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
    /**
     * Once this composite is unsubscribed in onDestroy, RxJava's CompositeSubscription
     * unsubscribes anything added afterwards straight away.
     */
    private CompositeSubscription mActivationSubscriptions = new CompositeSubscription();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activate_by_code);
        // Binding must follow setContentView so the layout's views exist, and must come before
        // initViews, which uses the bound top bar.
        ButterKnife.bind(this);

        initViews();

        AppManager.getInstance().addActivity(this);
    }

    private void initViews() {
        qmuiTopBar.setTitle(R.string.title_token_activation);
        qmuiTopBar.addLeftBackImageButton()
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The top-bar back arrow only closes the screen, without the
                        // RESULT_CANCELED that the hardware back key sets.
                        finish();
                    }
                });

        // Looks up the same view ButterKnife already bound and attaches this activity as its
        // listener; paste, clear and confirm all dispatch through onClick.
        mSureBtn = findViewById(R.id.btn_activate_noqrcode_sure);
        mSureBtn.setOnClickListener(this);

        mClearBtn = findViewById(R.id.btn_activate_noqrcode_clear);
        mClearBtn.setOnClickListener(this);

        mPasteBtn = findViewById(R.id.btn_activate_noqrcode_paste);
        mPasteBtn.setOnClickListener(this);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);


    }

    // Debug helper: feeds a series of activation codes one second apart
    @OnClick(R.id.btn_debug_random_activate)
    public void onRandomActivate() {
        // Schedules 49 runs, for ii from 1 to 49, each at ii seconds, so the last fires after 49
        // seconds; each run replaces the text and calls checkAndActivate, opening a new
        // subscription while earlier ones may still be pending.
        for (int ii = 1; ii < 50; ii++) {
            // Copied into an effectively final local so the lambda can capture it, since the loop
            // variable keeps changing.
            final int jj = ii;
            mHandler.postDelayed(() -> {
                // The number sits between a leading 0 and a trailing 00, so jj = 7 gives 0700 and
                // jj = 12 gives 01200, and each run gets a distinct code.
                String activateCode = "【示例公司】%2,SN9539634003,0" + jj + "00,ACTIVATION_KEY_PLACEHOLDER%";
                mActivateCodeEt.setText(activateCode);
                checkAndActivate();
            }, ii * 1000);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key reports RESULT_CANCELED to the caller before finishing; every key, back
        // included, returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_activate_noqrcode_paste:
                try {
                    clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {
                        // Only the first clip item is read. A non-text clip whose getText returns
                        // null makes toString throw, and the catch below turns that into the same
                        // empty-clipboard toast.
                        CharSequence activationCode = clipboard.getPrimaryClip().getItemAt(0).getText();
                        mActivateCodeEt.setText(activationCode.toString().trim());
                    } else {
                        Toast.makeText(
                                        AppContext.getInstance(),
                                        R.string.alert_msg_clipboard_empty,
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(
                                    AppContext.getInstance(),
                                    R.string.alert_msg_clipboard_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.btn_activate_noqrcode_clear:
                mActivateCodeEt.setText("");
                break;
            case R.id.btn_activate_noqrcode_sure:
                imm.hideSoftInputFromWindow(mActivateCodeEt.getWindowToken(), 0);
                checkAndActivate();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean succ = false;
        // Only the Done action is handled and reported as consumed by returning true; other
        // actions return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            checkAndActivate();
            succ = true;
            //这里实现点击回车键后的逻辑
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivateCodeEt.getWindowToken(), 0);

        }
        return succ;
    }

    private void checkAndActivate() {
        // Trimmed so that a code made only of whitespace counts as empty.
        String activationCode = mActivateCodeEt.getText().toString().trim();

        if (StringUtils.isEmpty(activationCode)) {
            // Empty input never reaches the manager; the failure tip closes itself after 1500 ms.
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_active_code_null), 1500L);
            return;
        }
        // Shown before subscribing; every result branch below dismisses it first.
        showProgressTipDialog();
        // Every activation started here is kept, so onDestroy cancels all that are still pending.
        mActivationSubscriptions.add(mobileTokenManager.activate(activationCode)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((taskResult) -> {
                    dismissProgressTipDialog();
                    // There are three outcomes: success, a code that needs a username and
                    // password, or any other failure, which shows the result's readable message.
                    if (taskResult.isSuccess()) {
                        // 成功之后，跳回主页
                        finishAfterShowSuccessTipDialog(1000L);
                        // Uses the same 1000 ms delay as the call above and then runs the
                        // navigation to the main tab screen, finishing this one.
                        doAfterShowSuccessTipDialog(1000L
                                , () -> {
                                    UIHelper.startMainTabActivity(this);
                                    finish();
                                });
                    } else if (taskResult.isNeedUsernameAndPasswordToActivate()) {
                        // 转到密码激活界面
                        UIHelper.startActivateFormActivity(this);
                        finish();
                    } else {
                        showFailedTipDialogAndDismissInDelayTime(taskResult.getReadableMsg(), 1500L);
                    }

                }));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // After finishing on the home item, the event still goes to the superclass, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Stops delivery of pending results so callbacks do not touch dialogs after destruction.
        mActivationSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

}
