/*
 * Screen for setting or changing the four-digit local PIN on a custom keypad. onStart picks the
 * flow: with no stored password it asks for a new PIN and then a confirmation, and otherwise it
 * first checks the old PIN with Common.checkSecurityCode, then asks for the new PIN and its
 * confirmation. Key taps are posted as messages to the handler, which fills the input buffer,
 * redraws the four dots and, on the fourth digit, posts a completion message that judges the entry
 * and moves mStep forward; the Home button steps back. A confirmed match is saved through
 * SharedPreferenceHelper.setLocalPIN and the screen closes.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.utils.Common;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全码设置页面
 */

public class SecurityPsdSetupActivity extends BasicActivity implements View.OnClickListener {

    /**
     * mReqCode holds one of these codes, and onStart assigns REQUEST_NEW_SETUP or
     * REQUEST_RESET_PSD.
     */
    private static final int REQUEST_ERROR = 0;
    private static final int REQUEST_NEW_SETUP = 1;
    private static final int REQUEST_RESET_PSD = 2;

    private int mReqCode;
    /**
     * Index of the current entry within the flow: 0 and 1 for a new setup (new, confirm), 0 to 2
     * for a reset (old, new, confirm).
     */
    private int mStep;
    private Context mContext;

    QMUITopBar qmuiTopBar;

    private List<TextView> radioList;

    private LinearLayout passwordContainer;

    private TextView title;

    private Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnClear;

    private TextView radio1, radio2, radio3, radio4;

    private Typeface psdTypeface;

    /**
     * Digits typed for the current entry, at most four; it is replaced with a fresh buffer
     * whenever the step changes.
     */
    private StringBuffer currentInputPsd = new StringBuffer();
    /**
     * First entry of the new PIN, compared against the confirmation entry; it is cleared when
     * stepping back to it.
     */
    private String newSecurityPsd = null;
    /**
     * Old PIN as typed in a reset flow, kept after it passes the check.
     */
    private String oldSecurityPsd = null;

    private Vibrator vibrator;

    /**
     * Message codes for the handler; every change to the buffer, step and title goes through it,
     * so these changes run one at a time on the main thread.
     */
    private static final int MSG_PRESS_NUM = 1;
    private static final int MSG_PRESS_CLEAR = 2;
    private static final int MSG_COMPLETE_INPUT = 3;
    private static final int MSG_RETURN_STEP = 4;
    private static final int MSG_FORWARD_STEP = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_psd_setup);
        mContext = this;
        // Every flow starts here, and onStart needs this to be 0 to choose the flow.
        mStep = 0;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        qmuiTopBar = findViewById(R.id.topbar);
        qmuiTopBar.setTitle(R.string.activity_security_setup_title);
        qmuiTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Chosen in onStart, not onCreate, so coming back after the password changes elsewhere
        // picks the matching flow; a flow already past its first step keeps its flow and title.
        if (mStep > 0) {
            return;
        }
        if (SharedPreferenceHelper.isSecurityPsdEmpty(mContext)) {
            mReqCode = REQUEST_NEW_SETUP;
            title.setText(R.string.title_input_new_psd);
        } else {
            mReqCode = REQUEST_RESET_PSD;
            title.setText(R.string.title_input_old_psd);
        }
    }

    private void initView()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Icon font for the clear key and the four dots, whose glyphs come from the icon_radio_on
        // and icon_radio_off strings.
        psdTypeface = Typeface.createFromAsset(this.getAssets(), "iconfont2.ttf");
        btn0 = findViewById(R.id.btn_num_zero);
        btn1 = findViewById(R.id.btn_num_one);
        btn2 = findViewById(R.id.btn_num_two);
        btn3 = findViewById(R.id.btn_num_three);
        btn4 = findViewById(R.id.btn_num_four);
        btn5 = findViewById(R.id.btn_num_five);
        btn6 = findViewById(R.id.btn_num_six);
        btn7 = findViewById(R.id.btn_num_seven);
        btn8 = findViewById(R.id.btn_num_eight);
        btn9 = findViewById(R.id.btn_num_nine);

        List<Button> keyList = new ArrayList<Button>();

        keyList.add(btn0);
        keyList.add(btn1);
        keyList.add(btn2);
        keyList.add(btn3);
        keyList.add(btn4);
        keyList.add(btn5);
        keyList.add(btn6);
        keyList.add(btn7);
        keyList.add(btn8);
        keyList.add(btn9);
        for (int idx = 0; idx < keyList.size(); idx++)
        {
            Button btn = keyList.get(idx);
            btn.setTypeface(Typeface.createFromAsset(this.getAssets(), "fzltcxhjt.TTF"));
            btn.setTextSize(35);
            btn.setOnClickListener(this);
            btn.getPaint().setFakeBoldText(true);
            // Three keys per row across the screen width less 32 dp; if Common.dip2px gives 96 for
            // 32 on a 1080-pixel-wide screen, each key is (1080 - 96) / 3 = 328 px wide.
            btn.setWidth((width - Common.dip2px(mContext, 32)) / 3);
            // Seventy percent of the height left after 128 dp, split over four rows; with 1920 px
            // and 384 px for 128 dp this is 1536 * 7 / 10 / 4 = 268 px, and integer division
            // truncates at each step.
            btn.setHeight((height - Common.dip2px(mContext, 128)) * 7 / 10 / 4);

        }
        btnClear = findViewById(R.id.btn_num_clear);
        btnClear.setTypeface(psdTypeface);
        btnClear.setTextSize(35);
        btnClear.setOnClickListener(this);
        // Sized the same way as the digit keys.
        btnClear.setWidth((width - Common.dip2px(mContext, 32)) / 3);
        btnClear.setHeight((height - Common.dip2px(mContext, 128)) * 7 / 10 / 4);

        radio1 = findViewById(R.id.radio_one);
        radio2 = findViewById(R.id.radio_two);
        radio3 = findViewById(R.id.radio_three);
        radio4 = findViewById(R.id.radio_four);

        radioList = new ArrayList<TextView>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioList.add(radio4);

        for (int idx = 0; idx < radioList.size(); idx++)
        {
            TextView radio = radioList.get(idx);
            radio.setTypeface(psdTypeface);
        }

        title = findViewById(R.id.tv_set_security_psd_title);
        passwordContainer = findViewById(R.id.ll_security_psd_container);
    }

    /**
     * Redraws the four dots: the first currentInputPsd.length() are filled and the rest are empty.
     * With hasError every dot turns red, the row shakes for 500 ms and the phone vibrates for 200
     * ms; without it the dots are black, which is how a new step clears the red state.
     */
    private void setRadioPsd(boolean hasError)
    {
        for (int idx = 0; idx < radioList.size(); idx++)
        {
            TextView radio = radioList.get(idx);
            if (idx < currentInputPsd.length())
            {
                radio.setText(getString(R.string.icon_radio_on));
            }
            else
            {
                radio.setText(getString(R.string.icon_radio_off));
            }

            if (hasError)
            {
                radio.setTextColor(Color.parseColor("#ffff0000"));
            }
            else
            {
                radio.setTextColor(Color.parseColor("#ff000000"));
            }
        }
        if (hasError)
        {
            YoYo.with(Techniques.Shake).duration(500).playOn(passwordContainer);
            vibrator.vibrate(200);
        }
    }

    /**
     * Runs every keypad action in the order it was posted. Follow-up work such as completing an
     * entry or moving a step is posted as a further message, so it runs after the current message
     * has redrawn the dots.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what)
            {
                case MSG_PRESS_NUM:
                {
                    // The tap handler checked the length too, but taps queued before the first one
                    // is handled all passed that check against the same short buffer; this check
                    // drops the extra digits.
                    if (currentInputPsd.length() < 4)
                    {
                        // The digit appended is the key's label text, taken from the button when
                        // it was tapped.
                        currentInputPsd.append((String)msg.obj);
                        setRadioPsd(false);
                        // Completion is posted rather than run inline, so the fourth dot is drawn
                        // before the entry is judged.
                        if (currentInputPsd.length() == 4)
                        {
                            handler.sendEmptyMessage(MSG_COMPLETE_INPUT);
                        }
                    }
                }
                break;
                case MSG_PRESS_CLEAR:
                {
                    // Checked again here because several presses can be queued before any of them
                    // is handled; with an empty buffer deleteCharAt would throw.
                    if (currentInputPsd.length() > 0)
                    {
                        currentInputPsd.deleteCharAt(currentInputPsd.length() - 1);
                        setRadioPsd(false);
                    }
                }
                break;
                case MSG_COMPLETE_INPUT:
                {
                    // New setup: step 0 stores the first entry and advances, and step 1 compares
                    // the confirmation with it.
                    if (mReqCode == REQUEST_NEW_SETUP)
                    {
                        switch (mStep)
                        {
                            case 0:
                            {
                                newSecurityPsd = currentInputPsd.toString();
                                handler.sendEmptyMessage(MSG_FORWARD_STEP);
                            }
                            break;
                            case 1:
                            {
                                if (currentInputPsd.toString().equals(newSecurityPsd))
                                {
                                    // Only reached when both entries are equal, so the stored PIN
                                    // is the confirmed one.
                                    SharedPreferenceHelper.setLocalPIN(newSecurityPsd);
                                    UIHelper.showShortToast(mContext, getString(R.string.msg_success_setup_security_psd));
                                    finish();

                                }
                                else
                                {
                                    UIHelper.showShortToast(mContext, getString(R.string.msg_new_security_psd_not_match));
                                    // On a mismatch the four digits stay in the buffer, so digit
                                    // taps are ignored until clear is pressed; newSecurityPsd is
                                    // kept, and only the confirmation is retyped.
                                    setRadioPsd(true);
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    else if (mReqCode == REQUEST_RESET_PSD)
                    {
                        // Reset: step 0 verifies the old PIN, step 1 takes the new one, and step 2
                        // compares the confirmation.
                        switch (mStep)
                        {
                            case 0:
                            {
                                oldSecurityPsd = currentInputPsd.toString();
                                // Only an old PIN that passes Common.checkSecurityCode moves the
                                // flow on.
                                if (Common.checkSecurityCode(oldSecurityPsd))
                                {
                                    handler.sendEmptyMessage(MSG_FORWARD_STEP);
                                }
                                else
                                {
                                    UIHelper.showShortToast(mContext, getString(R.string.msg_old_security_psd_not_correct));
                                    // A wrong old PIN keeps the flow at step 0 with its digits in
                                    // the buffer until they are cleared.
                                    setRadioPsd(true);
                                }
                            }
                            break;
                            case 1:
                            {
                                // Any four digits are accepted as the new PIN here; no comparison
                                // with the old one is made.
                                newSecurityPsd = currentInputPsd.toString();
                                handler.sendEmptyMessage(MSG_FORWARD_STEP);
                            }
                            break;
                            case 2:
                            {
                                if (currentInputPsd.toString().equals(newSecurityPsd))
                                {
                                    SharedPreferenceHelper.setLocalPIN(newSecurityPsd);
                                    UIHelper.showShortToast(mContext, getString(R.string.msg_success_reset_security_psd));
                                    finish();
                                }
                                else
                                {
                                    UIHelper.showShortToast(mContext, getString(R.string.msg_new_security_psd_not_match));
                                    setRadioPsd(true);
                                }
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
                break;
                case MSG_RETURN_STEP:
                {
                    // Steps back one entry, discarding the value stored for the entry being
                    // returned to and starting it empty; step 0 never gets here because
                    // onOptionsItemSelected finishes the screen instead.
                    if (mReqCode == REQUEST_NEW_SETUP)
                    {
                        if (mStep == 1)
                        {
                            mStep = 0;
                            newSecurityPsd = null;
                            title.setText(getString(R.string.title_input_new_psd));
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                        }
                    }
                    if (mReqCode == REQUEST_RESET_PSD)
                    {
                        if (mStep == 1)
                        {
                            // Going back to the old-PIN entry drops the verified old PIN, so it
                            // must pass the check again.
                            mStep = 0;
                            oldSecurityPsd = null;
                            title.setText(getString(R.string.title_input_old_psd));
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                        }
                        else if (mStep == 2)
                        {
                            // From the confirmation back to the new-PIN entry; oldSecurityPsd is
                            // kept because step 0 is not repeated.
                            mStep = 1;
                            newSecurityPsd = null;
                            title.setText(getString(R.string.title_input_new_psd));
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                        }
                    }
                }
                break;
                case MSG_FORWARD_STEP:
                {
                    // Each branch advances only from its expected step, so a forward message at
                    // the last step changes nothing.
                    if (mReqCode == REQUEST_NEW_SETUP)
                    {
                        if (mStep == 0) {
                            title.setText(R.string.title_input_psd_again);
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                            // Incremented after the title and buffer are reset, so the next
                            // completion is judged under the new step.
                            mStep ++;
                        }
                    }
                    if (mReqCode == REQUEST_RESET_PSD)
                    {
                        if (mStep == 0) {
                            title.setText(getString(R.string.title_input_new_psd));
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                            mStep ++;
                        }
                        else if (mStep == 1)
                        {
                            title.setText(getString(R.string.title_input_psd_again));
                            currentInputPsd = new StringBuffer();
                            setRadioPsd(false);
                            mStep ++;
                        }
                    }
                }
                break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        // Taps only post messages; the buffer is read here but is changed only in the handler.
        int id = v.getId();
        switch (id)
        {
            case R.id.btn_num_zero:
            case R.id.btn_num_one:
            case R.id.btn_num_two:
            case R.id.btn_num_three:
            case R.id.btn_num_four:
            case R.id.btn_num_five:
            case R.id.btn_num_six:
            case R.id.btn_num_seven:
            case R.id.btn_num_eight:
            case R.id.btn_num_nine:
            {
                Button btn = (Button) v;

                // Taps are dropped once four digits are entered, which also blocks input after a
                // failed check until clear is pressed.
                if (currentInputPsd.length() < 4)
                {
                    Message msg = Message.obtain();
                    msg.what = MSG_PRESS_NUM;
                    msg.obj = btn.getText().toString();
                    handler.sendMessage(msg);
                }
            }
            break;
            case R.id.btn_num_clear:
            {
                if (currentInputPsd.length() > 0)
                {
                    handler.sendEmptyMessage(MSG_PRESS_CLEAR);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
           // Home steps back within the flow while past the first entry and leaves the screen only
           // from step 0; the top bar's back button always finishes directly.
           if (mStep > 0)
           {
               handler.sendEmptyMessage(MSG_RETURN_STEP);
           }
           else
           {
               this.finish();
           }
        }

        return super.onOptionsItemSelected(item);
    }
}
