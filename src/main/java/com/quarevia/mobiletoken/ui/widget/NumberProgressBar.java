/*
 * A plain View rather than a ProgressBar, so it keeps its own max and progress, and each setter
 * clamps its value and redraws. onMeasure takes its height from the text or the thicker bar,
 * whichever is taller. onDraw lays out, from left to right, the reached bar, the text and the
 * unreached bar, with mTextOffset gaps between them.
 */
package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal bar with the progress number drawn inside it: the reached part on the left, then the
 * text (number plus suffix, e.g. "12 s"), then the unreached part.
 */
public class NumberProgressBar extends View {

    private static final int DEFAULT_REACHED_COLOR = Color.rgb(0x00, 0xA0, 0xEA);
    private static final int DEFAULT_UNREACHED_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);

    private int mMax = 100;
    private int mProgress = 0;
    private String mSuffix = "";

    /**
     * These are converted from dp once in the constructor and nothing changes them later.
     */
    private final float mReachedBarHeight;
    private final float mUnreachedBarHeight;
    private final float mTextOffset;

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mReachedBarHeight = dp2px(1.5f);
        mUnreachedBarHeight = dp2px(1.0f);
        mTextOffset = dp2px(3.0f);
        mReachedPaint.setColor(DEFAULT_REACHED_COLOR);
        mUnreachedPaint.setColor(DEFAULT_UNREACHED_COLOR);
        mTextPaint.setColor(DEFAULT_REACHED_COLOR);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    /**
     * Values below 1 are ignored. The progress is clamped to the new maximum.
     */
    public void setMax(int max) {
        // Rejecting values below 1 keeps mMax nonzero, and onDraw divides by it.
        if (max > 0) {
            mMax = max;
            if (mProgress > mMax) {
                mProgress = mMax;
            }
            invalidate();
        }
    }

    /**
     * Clamped to 0..max.
     */
    public void setProgress(int progress) {
        // With max 100, setProgress(150) stores 100 and setProgress(-5) stores 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setSuffix(String suffix) {
        // A null suffix becomes "", so the label is never drawn as "12null".
        mSuffix = suffix == null ? "" : suffix;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height comes from the font's ascent and descent rather than the measured text, so it
        // stays the same as the number changes.
        int textHeight = (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent());
        int contentHeight = (int) Math.ceil(Math.max(textHeight, Math.max(mReachedBarHeight, mUnreachedBarHeight)));
        // The width asks only for the padding plus the suggested minimum, so under wrap_content
        // the view takes only that much.
        int width = resolveSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0f;
        float available = right - left;
        if (available <= 0) {
            return;
        }

        String text = mProgress + mSuffix;
        float textWidth = mTextPaint.measureText(text);

        // The text starts where the reached part ends, and is pushed back at the right end so it
        // always stays inside the view.
        float reachedEnd = left + available * mProgress / mMax;
        // The gap is left out at zero progress, so the text then starts right at the left padding.
        float textStart = reachedEnd + (mProgress > 0 ? mTextOffset : 0);
        // Example: left 0, available 200, progress 100 of 100 puts reachedEnd at 200 and textStart
        // at 203. A label 30 wide would end at 233, past 200, so textStart moves back to 170 and
        // reachedEnd to 167.
        if (textStart + textWidth > right) {
            textStart = right - textWidth;
            reachedEnd = textStart - mTextOffset;
        }

        // This skips the reached bar at zero progress, and also when the pushed-back text leaves
        // no room for it.
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mReachedBarHeight / 2.0f, reachedEnd, centerY + mReachedBarHeight / 2.0f, mReachedPaint);
        }

        // ascent is negative, so this baseline centres the glyphs vertically on centerY.
        float textBaseline = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2.0f;
        canvas.drawText(text, textStart, textBaseline, mTextPaint);

        // At full progress this start falls past the right edge, so no unreached bar is drawn.
        float unreachedStart = textStart + textWidth + mTextOffset;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2.0f, right, centerY + mUnreachedBarHeight / 2.0f, mUnreachedPaint);
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
