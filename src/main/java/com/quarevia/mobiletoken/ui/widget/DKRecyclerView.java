/*
 * Extends XRecyclerView so that each touch event tells a registered listener whether the child at
 * index 1 is a favorite-token row whose top is at or below this view's top edge. The check runs
 * before the event reaches normal scroll handling, and nothing is reported without a listener or
 * that child.
 */
package com.quarevia.mobiletoken.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.quarevia.mobiletoken.ui.fragment.base.BaseTokenListFragment;

/**
 * 可以实现滑动监听
 */
public class DKRecyclerView extends XRecyclerView {

    private IRecycleViewScrollListener mIRecycleViewScrollListener;

    public DKRecyclerView(Context context) {
        super(context);
    }

    public DKRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DKRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IRecycleViewScrollListener getIRecycleViewScrollListener() {
        return mIRecycleViewScrollListener;
    }

    public void setIRecycleViewScrollListener(IRecycleViewScrollListener scrollListener) {
        this.mIRecycleViewScrollListener = scrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 触摸时通知页面第一个Item的显示状态
        if (mIRecycleViewScrollListener != null) {
            // Index 1 is the second currently attached child view, not an adapter position, so the
            // row checked changes as the list scrolls.
            View child = getChildAt(1);
            if (child != null) {
                ViewHolder holder = getChildViewHolder(child);

                if (holder instanceof BaseTokenListFragment.BasicTokenAdapter.ItemFavoriteTokenViewHolder) {
                    // getY is the child's top relative to this view; 0 reports normal, while -12
                    // (partly scrolled above the top) reports unnormal.
                    if (child.getY() >= 0) {
                        mIRecycleViewScrollListener.onFirstViewNormal();
                    }  else {
                        mIRecycleViewScrollListener.onFirstViewUnNormal();
                    }
                } else {
                    // Any holder type other than the favorite-token one also counts as unnormal.
                    mIRecycleViewScrollListener.onFirstViewUnNormal();
                }

            }
        }
        // The event is always passed on, so reporting never consumes a touch.
        return super.onTouchEvent(ev);
    }

    public interface IRecycleViewScrollListener {
        void onFirstViewNormal();
        void onFirstViewUnNormal();
    }
}
