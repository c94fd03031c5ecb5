package com.quarevia.mobiletoken.ui.widget;

public interface OnProgressBarListener {

    /**
     * 进度改变
     *
     * @param leftTime 剩余时间
     * @param total    总时间
     */
    void onProgressChange(int leftTime, int total);
}
