/*
 * Draws a horizontal row of dot indicators for paged content, one dot per page, with one dot
 * marked as selected. The count comes from the indicateCount XML attribute (10 by default) or from
 * setIndicateCount. Either way the dots are rebuilt and page 0 is selected. notifyPositionChanged
 * moves the selected background from the previous dot to the new one, using a stored index. With a
 * count of 0 or 1 no dots are created, so the row stays empty.
 */
package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.util.Common;

public class PageIndicateView extends LinearLayout {
    private int mIndicateCount = 0;
    /**
     * Index of the selected dot; it stays -1 until the first valid notifyPositionChanged call.
     */
    private int mCurrentSelectedIndicateViewIndex = -1;

    public PageIndicateView(Context context) {
        this(context, null);
    }

    public PageIndicateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        initFromAttributes(context, attrs);
        initView();
        notifyPositionChanged(0);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicateView);
        mIndicateCount = typedArray.getInt(R.styleable.PageIndicateView_indicateCount, 10);
        typedArray.recycle();
    }

    private void initView() {
        // Clears the old dots so a new count replaces them instead of adding to them.
        removeAllViews();
        if (mIndicateCount <= 1) {
            return;
        }
        for (int i = 0; i < mIndicateCount; i++) {
            addView(createIndicateView());
        }
    }

    private TextView createIndicateView() {
        TextView textView = new TextView(getContext());
        // Each dot is a 10×10 dp box with 5 dp of margin on each side, so neighbouring dots sit 10
        // dp apart.
        LayoutParams layoutParams = new LayoutParams(Common.dip2px(getContext(), 10f), Common.dip2px(getContext(), 10f));
        layoutParams.setMargins(
                Common.dip2px(getContext(), 5f),
                0,
                Common.dip2px(getContext(), 5f),
                0);
        textView.setLayoutParams(layoutParams);
        textView.setBackgroundResource(R.drawable.page_indicate_item);
        return textView;
    }

    public void setIndicateCount(int count) {
        mIndicateCount = count;
        // The rebuilt dots all start with the plain background, and the following
        // notifyPositionChanged(0) marks the first one.
        initView();
        notifyPositionChanged(0);
    }

    public void notifyPositionChanged(int position) {
        // Positions outside 0..count-1 are ignored and the previous selection stays; for example,
        // position 5 with a count of 5 does nothing.
        if (position >= mIndicateCount || position < 0) return;
        if (mCurrentSelectedIndicateViewIndex == -1) {
            mCurrentSelectedIndicateViewIndex = position;
        } else {
            // Puts the plain background back on the old dot; getChildAt returns null when that
            // index has no child.
            View previousView = getChildAt(mCurrentSelectedIndicateViewIndex);
            if (previousView != null) {
                previousView.setBackgroundResource(R.drawable.page_indicate_item);
            }
            mCurrentSelectedIndicateViewIndex = position;
        }
        // 指示点数量不大于1时不会创建子view
        View selectedView = getChildAt(mCurrentSelectedIndicateViewIndex);
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.page_indicate_item_selected);
        }
    }

}
