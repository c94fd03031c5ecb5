/*
 * Collects a username and password, rejects either one if empty, and asks the token manager to
 * activate with them on an I/O thread. On success it shows a success icon for 1.5 s, then opens
 * the main tab screen and closes itself; on failure it shows the result's readable message for 2
 * s. The submit button and the keyboard's Done action on the password field both hide the soft
 * keyboard and lead to the same check-and-activate path. The pending activation subscription is
 * kept in a field so onDestroy can cancel it if the screen closes before the result arrives.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.DoubleClickExitHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SelfHelpActivationActivity extends BasicActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
  private QMUITopBar qmuiTopBar;
  DoubleClickExitHelper mDoubleClickExitHelper;

  private MultiTokensManager mobileTokenManager;//令牌管理器
  private EditText mUsername;//用户名
  private EditText mPassword;//密码
  private QMUIRoundButton mSubmitBtn;//提交按钮
  private QMUIRoundButton mRetryButton;

  private Subscription activationSubscription;

  private InputMethodManager imm;

  /**
   * The manager is fetched through the application-wide context in the constructor, so it is ready
   * before onCreate wires up any listener that can trigger activation.
   */
  public SelfHelpActivationActivity() {
    this.mobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_acitivate_form);
    initViews();
    AppManager.getInstance().addActivity(this);
  }

  private void initViews() {
    qmuiTopBar = findViewById(R.id.topbar);

    //返回按钮
    qmuiTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    mDoubleClickExitHelper = new DoubleClickExitHelper(this);
    mUsername = findViewById(R.id.et_username);
    mPassword = findViewById(R.id.et_password);
    // Copies the username field's typeface onto the password field so both inputs render in the
    // same face.
    mPassword.setTypeface(mUsername.getTypeface());
    mSubmitBtn = findViewById(R.id.btn_activate_sure);
    mSubmitBtn.setOnClickListener(this);
    mUsername.addTextChangedListener(this);
    mPassword.addTextChangedListener(this);
    // Only the password field gets the editor-action listener, so Done on the username field does
    // not submit.
    mPassword.setOnEditorActionListener(this);

    // Cached here because onClick uses imm directly; initViews runs in onCreate, before any click
    // can arrive.
    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_activate_sure) {
      imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
      checkAndActivate();
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning true consumes the Done action; any other action returns false so the default
    // editor handling still runs.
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

  /**
   * Username is checked before password, so when both are empty only the username message is
   * shown, for 1000 ms.
   */
  private void checkAndActivate() {
    String username = mUsername.getText().toString();
    String password = mPassword.getText().toString();

    if (TextUtils.isEmpty(username)) {
      showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_login_name_null), 1000);
      return;
    }
    if (TextUtils.isEmpty(password)) {
      showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_pwd_null), 1000);
      return;
    }

    // The progress dialog stays up until the result callback dismisses it.
    showProgressTipDialog();
    // Work runs on the I/O scheduler and results are delivered on the main thread, because the
    // callback touches dialogs and starts an activity.
    activationSubscription = mobileTokenManager.activate(username, password)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(activationResult -> {
        dismissProgressTipDialog();
        if (activationResult.isSuccess()) {
          doAfterShowSuccessIconTipDialog(1500L, new Runnable() {
            @Override
            public void run() {
              UIHelper.startMainTabActivity(SelfHelpActivationActivity.this);
              finish();
            }
          });
        } else {
          showFailedTipDialogAndDismissInDelayTime(activationResult.getReadableMsg(), 2000);
        }
      });
  }

  @Override
  protected void onDestroy() {
    // The field is null if the user never got past validation; the isUnsubscribed check skips
    // subscriptions that have already completed.
    if (activationSubscription != null && ! activationSubscription.isUnsubscribed()) {
      activationSubscription.unsubscribe();
    }
    super.onDestroy();
  }


}
