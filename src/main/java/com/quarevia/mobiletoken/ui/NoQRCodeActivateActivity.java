/*
 * Lets the user type or paste an activation code instead of scanning one, then returns the parsed
 * activation data to the caller. Tapping the confirm button or pressing the keyboard's done action
 * both lead to checkAndActivate. On success it finishes with RESULT_OK and the data's JSON text
 * under "result". The back key finishes with RESULT_CANCELED. Retry opens MainTabActivity with
 * goScanFlag set. A code that cannot be parsed shows a toast and leaves the screen open.
 */
package com.quarevia.mobiletoken.ui;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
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
import android.widget.Toast;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.util.StringUtils;
import com.quarevia.utils.JsonDataBuilder;

import org.json.JSONObject;

public class NoQRCodeActivateActivity extends ActivateActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
	private EditText mActivateCodeEt;
	private Button mSureBtn;
	private Button mClearBtn;
	private Button mPasteBtn;
	private Button mRetryButton;
	private InputMethodManager imm;
	private ClipboardManager clipboard;
	/**
	 * Holds the last "illegal code" toast so that each new attempt can cancel it first, keeping at
	 * most one of these toasts visible.
	 */
	private Toast mToast = null;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_noqrcode);

		initViews();
		AppManager.getInstance().addActivity(this);
	}

	private void initViews() {
		mActivateCodeEt = findViewById(R.id.et_activate_code);
		mActivateCodeEt.setOnEditorActionListener(this);

		mSureBtn = findViewById(R.id.btn_activate_noqrcode_sure);

		mSureBtn.setOnClickListener(this);

		mRetryButton = findViewById(R.id.btn_activate_noqrcode_retry);

		mRetryButton.setOnClickListener(this);

		mClearBtn = findViewById(R.id.btn_activate_noqrcode_clear);
		mClearBtn.setOnClickListener(this);

		mPasteBtn = findViewById(R.id.btn_activate_noqrcode_paste);
		mPasteBtn.setOnClickListener(this);

		// Cached for the confirm button, although onEditorAction fetches the service again before
		// using it.
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is acted on; the empty result intent still lets the caller tell a
		// cancel apart from a successful activation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_activate_noqrcode_sure:
			// The keyboard is hidden before validating, because a valid code finishes the activity
			// straight away.
			imm.hideSoftInputFromWindow(mActivateCodeEt.getWindowToken(), 0);
			checkAndActivate();

			break;
		case R.id.btn_activate_noqrcode_retry:
			// Retry returns to the main tab with goScanFlag set. The single-token store that the old
			// version wiped here is gone: a pending activation now lives only in memory.
			Intent intent = new Intent(NoQRCodeActivateActivity.this, MainTabActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("goScanFlag", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			
			break;
		case R.id.btn_activate_noqrcode_clear:
			mActivateCodeEt.setText("");
			break;
		case R.id.btn_activate_noqrcode_paste:
			clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// A null or zero-length clip shows a toast and leaves the field untouched; otherwise
			// the text is trimmed, so " ab%c \n" becomes "ab%c".
			if (clipboard.getText() != null && clipboard.getText().length() > 0)
				mActivateCodeEt.setText((clipboard.getText().toString()).trim());
			else
				Toast.makeText(getApplicationContext(), R.string.clipboard_empty, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 监听激活码输入框的输入结果，当按下确认键后，保存激活码，并退出该页面跳转到上一个页面
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Other editor actions return false so the editor keeps its default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			checkAndActivate();
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mActivateCodeEt.getWindowToken(), 0);
			handled = true;
		}
		return handled;
	}

	/**
	 * Trims the field and rejects blank input with a toast, then parses the code and hands the
	 * result back through setResult before finishing.
	 */
	private void checkAndActivate() {
		String activateCodeString = mActivateCodeEt.getText().toString();
		activateCodeString = activateCodeString.trim();
		// 如果用户输入内容是空的
		if (StringUtils.isEmpty(activateCodeString)) {
			UIHelper.showShortToast(NoQRCodeActivateActivity.this, getString(R.string.msg_active_code_null));
		} else {
			try {
				if (mToast != null) {
					mToast.cancel();
				}
				JSONObject jsonObject;
				// Any '%' in the code selects the short-code parser: "12%34" goes there, while a
				// code with no '%' goes to the long-code parser.
				if (-1 != activateCodeString.indexOf("%")) {
					jsonObject = JsonDataBuilder.getJsonObjectFromShortCode(activateCodeString);
				} else {
					jsonObject = JsonDataBuilder.getJsonObjectFormLongCode(activateCodeString);
				}
				// 将解析出的激活信息返回给调用方
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", jsonObject.toString());
				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
				finish();
			} catch (Exception e) {
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(NoQRCodeActivateActivity.this, R.string.activate_code_illegal_message, Toast.LENGTH_SHORT);
				mToast.show();
			}
		}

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
}
