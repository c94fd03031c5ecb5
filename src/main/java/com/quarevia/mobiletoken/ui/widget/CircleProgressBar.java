package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import java.util.IllegalFormatException;

/**
 * Determinate ProgressBar drawn as a ring: a full background circle, an arc for the progress
 * starting at twelve o'clock, and the progress formatted with a pattern in the middle (e.g. "%d"
 * gives "12", "!" shows "!"). The arc uses the text colour.
 */
public class CircleProgressBar extends ProgressBar {

    private static final int DEFAULT_SIZE_DP = 40;
    private static final float DEFAULT_STROKE_WIDTH_DP = 2.0f;

    private int mProgressBackgroundColor = Color.rgb(0xEE, 0xEE, 0xEE);
    private int mProgressTextColor = Color.rgb(0x00, 0xA0, 0xEA);
    private String mProgressTextFormatPattern = "%d";

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * The horizontal style is the default because the plain ProgressBar style is indeterminate
     * only, which would ignore setIndeterminate(false) and every progress value.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = dp2px(DEFAULT_STROKE_WIDTH_DP);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setProgressBackgroundColor(int color) {
        mProgressBackgroundColor = color;
        invalidate();
    }

    public void setProgressTextColor(int color) {
        mProgressTextColor = color;
        invalidate();
    }

    /**
     * @param textSize size in pixels
     */
    public void setProgressTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    /**
     * @param pattern a {@link String#format} pattern that gets the progress as its only argument
     */
    public void setProgressTextFormatPattern(String pattern) {
        mProgressTextFormatPattern = pattern;
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp2px(DEFAULT_SIZE_DP);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Replaces the platform drawing completely; the progress drawables of the style are not drawn.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(contentWidth, contentHeight) - mBackgroundPaint.getStrokeWidth();
        if (diameter <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + contentWidth / 2.0f;
        float centerY = getPaddingTop() + contentHeight / 2.0f;
        float radius = diameter / 2.0f;
        mRingRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        mBackgroundPaint.setColor(mProgressBackgroundColor);
        canvas.drawCircle(centerX, centerY, radius, mBackgroundPaint);

        int max = getMax();
        int progress = getProgress();
        if (max > 0 && progress > 0) {
            mProgressPaint.setColor(mProgressTextColor);
            canvas.drawArc(mRingRect, -90, 360.0f * progress / max, false, mProgressPaint);
        }

        String text = formatProgressText(progress);
        if (text.length() > 0) {
            mTextPaint.setColor(mProgressTextColor);
            float baseline = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2.0f;
            canvas.drawText(text, centerX, baseline, mTextPaint);
        }
    }

    /**
     * A missing or broken pattern draws no text instead of failing the draw pass.
     */
    private String formatProgressText(int progress) {
        if (mProgressTextFormatPattern == null) {
            return "";
        }
        try {
            return String.format(mProgressTextFormatPattern, progress);
        } catch (IllegalFormatException e) {
            return "";
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
