package com.calridex.agrisong.adapter;

import com.calridex.agrisong.view.WheelView;

/**
 * Wheel scrolled listener interface.
 * <p>Interface contains two methods, which are called
 * when scrolling flow is started and ended.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed
     */
    void onScrollingFinished(WheelView wheel);
}
