/*
 * Builds a modal loading dialog that shows a white spinner and a white message of up to two lines,
 * and lets the caller change that message while the dialog is showing. The Builder holds a context
 * and the tip text. create() makes the message TextView first and hands it to the dialog
 * constructor, so updateTipText can reach it later. It then sets the content layout, and only
 * after that looks up contentWrap and appends the spinner and then the message.
 */
package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quarevia.mobiletoken.R;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

public class DKUIProgressDialog extends QMUIDialog {
    /**
     * Message view made by the Builder, kept so updateTipText can change the text after creation;
     * it is null only if a caller passes null to the constructor.
     */
    private TextView mMessageView;

    public DKUIProgressDialog(Context context, TextView textView) {
        super(context);
        mMessageView = textView;
    }

    /**
     * Replaces the shown message and does nothing when no message view was given. Text longer than
     * two lines is cut with an ellipsis at the end, as set up in create.
     */
    public void updateTipText(CharSequence text) {
        if (mMessageView != null) {
            mMessageView.setText(text);
        }
    }

    public static class Builder {
        private Context context;
        private CharSequence tipWord;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTipWord(CharSequence charSequence) {
            this.tipWord = charSequence;
            return this;
        }

        public DKUIProgressDialog create() {
            // Defaults to a cancelable dialog.
            return this.create(true);
        }
        /**
         * @param canceledOnTouchOutside 是否可以取消dialog
         */
        public DKUIProgressDialog create(boolean canceledOnTouchOutside) {

            final TextView tvMsg = new TextView(this.context);
            LinearLayout.LayoutParams layoutParamsTip =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 12 dp gap above the message separates it from the spinner, which is added before
            // it.
            layoutParamsTip.topMargin = QMUIDisplayHelper.dp2px(context,12);

            tvMsg.setLayoutParams(layoutParamsTip);
            tvMsg.setEllipsize(TextUtils.TruncateAt.END);
            tvMsg.setGravity(Gravity.CENTER);
            tvMsg.setMaxLines(2);
            tvMsg.setTextColor(ContextCompat.getColor(context, R.color.qmui_config_color_white));
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvMsg.setText(tipWord);

            final DKUIProgressDialog dialog = new DKUIProgressDialog(this.context, tvMsg);
            // The flag is passed to setCancelable, so it decides whether the dialog can be
            // cancelled at all.
            dialog.setCancelable(canceledOnTouchOutside);
            // The content view must be set before findViewById, otherwise contentWrap would not be
            // found and addView would fail on null.
            dialog.setContentView(R.layout.qmui_tip_dialog_layout);

            ViewGroup contentWrap = dialog.findViewById(R.id.contentWrap);

            QMUILoadingView loadingView = new QMUILoadingView(this.context);
            loadingView.setColor(Color.WHITE);
            // The spinner is 32 dp across, converted to pixels for the current screen density.
            loadingView.setSize(QMUIDisplayHelper.dp2px(context, 32));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingView.setLayoutParams(layoutParams);
            contentWrap.addView(loadingView);
            contentWrap.addView(tvMsg);

            return dialog;
        }
    }
}
