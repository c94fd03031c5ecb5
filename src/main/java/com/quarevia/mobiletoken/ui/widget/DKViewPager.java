/*
 * Changes how this ViewPager decides whether a view under a drag can scroll: any ViewPager is
 * reported as scrollable in every direction, and other views fall back to the standard check.
 */
package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class DKViewPager extends ViewPager {

    public DKViewPager(@NonNull Context context) {
        super(context);
    }

    public DKViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // 判断是否轮播图是否正在滚动，如果是，返回true，同时同级父view禁止接管事件
        if (v instanceof ViewPager) {
            // Returns true without looking at dx or the view's bounds.
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
