/*
 * ViewPager that moves forward one page every mInterval milliseconds on a Handler, wrapping from
 * the last page back to the first. startAutoScroll and stopAutoScroll add and remove the repeating
 * runnable.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MyAutoScrollViewPager extends ViewPager {
    private long mInterval = 3000;
    private final Handler mHandler = new Handler();
    private final Runnable mScroll = new Runnable() {
        @Override
        public void run() {
            int count = getAdapter() == null ? 0 : getAdapter().getCount();
            if (count > 0)
                setCurrentItem((getCurrentItem() + 1) % count, true);
            // Reposts itself even when the adapter is empty, so paging resumes once pages appear.
            mHandler.postDelayed(this, mInterval);
        }
    };

    public MyAutoScrollViewPager(Context context) {
        super(context);
    }

    public MyAutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void startAutoScroll() {
        // Removing first keeps repeated start calls from stacking several loops.
        mHandler.removeCallbacks(mScroll);
        mHandler.postDelayed(mScroll, mInterval);
    }

    public void stopAutoScroll() {
        mHandler.removeCallbacks(mScroll);
    }
}
