/*
 * Wraps the ScrollView's content in a vertical layout holding PullRefresh's header, a content
 * holder and the footer. Pulling at scroll 0 grows the header, and scrolling down to the bottom
 * can start a load. The header starts at zero height; the footer stays gone until pull load is
 * enabled. setContentView replaces whatever the holder had.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class XScrollView extends ScrollView {
    private LinearLayout mLayout;
    private LinearLayout mContent;
    private PullRefresh mPull;

    public interface IXScrollViewListener extends PullRefresh.Listener {
    }

    public XScrollView(Context context) {
        super(context);
        init(context);
    }

    public XScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mPull = new PullRefresh(context);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // The header needs layout params with a height before any touch, since PullRefresh reads
        // and writes that height.
        mLayout.addView(mPull.header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A minimum height rather than a fixed one, since the footer's own params wrap its
        // content.
        mPull.footer.setMinHeight(mPull.refreshHeight * 2 / 3);
        mPull.footer.setVisibility(GONE);
        mLayout.addView(mPull.footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ScrollView hosts a single direct child, so header, content and footer all live in
        // mLayout.
        addView(mLayout);
    }

    public void setContentView(ViewGroup content) {
        mContent.removeAllViews();
        mContent.addView(content);
    }

    public void setIXScrollViewListener(IXScrollViewListener listener) {
        mPull.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPull.enablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPull.enablePullLoad = enable;
        mPull.footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setAutoLoadEnable(boolean enable) {
        mPull.enableAutoLoad = enable;
    }

    public void stopRefresh() {
        mPull.stopRefresh();
    }

    public void stopLoadMore() {
        mPull.stopLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // PullRefresh gets the first look, at the top only; when it declines, the ScrollView
        // scrolls as usual.
        return mPull.onTouchEvent(ev, getScrollY() == 0) || super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only scrolls moving down whose visible bottom reaches the layout's end count: with
        // height 800 and layout 2000, t = 1200 triggers. Repeats are dropped by the loading flag,
        // and nothing happens while pull load is off.
        if (mPull.enableAutoLoad && t > oldt && t + getHeight() >= mLayout.getHeight())
            mPull.startLoadMore();
    }
}
