package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class XScrollView extends ScrollView {
    private LinearLayout mLayout;
    private LinearLayout mContent;
    private TextView mHeader;
    private TextView mFooter;
    private IXScrollViewListener mListener;
    private boolean mEnablePullRefresh;
    private boolean mEnablePullLoad;
    private boolean mEnableAutoLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private int mRefreshHeight;
    private float mLastY = -1;

    public interface IXScrollViewListener {
        void onRefresh();

        void onLoadMore();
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
        mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mLayout.addView(mHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mLayout.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setMinHeight(mRefreshHeight * 2 / 3);
        mFooter.setText("点击加载更多");
        mFooter.setVisibility(GONE);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mLayout.addView(mFooter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mLayout);
    }

    public void setContentView(ViewGroup content) {
        mContent.removeAllViews();
        mContent.addView(content);
    }

    public void setIXScrollViewListener(IXScrollViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooter.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooter.setText("点击加载更多");
    }

    private void setHeaderHeight(int height) {
        mHeader.getLayoutParams().height = Math.max(0, height);
        mHeader.setText(mRefreshing ? "正在刷新..." : height >= mRefreshHeight ? "松开刷新" : "下拉刷新");
        mHeader.requestLayout();
    }

    private void startLoadMore() {
        if (mLoading || !mEnablePullLoad)
            return;
        mLoading = true;
        mFooter.setText("正在加载...");
        if (mListener != null)
            mListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int height = mHeader.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dy = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && !mRefreshing && getScrollY() == 0 && (height > 0 || dy > 0)) {
                    setHeaderHeight(height + (int) (dy / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mRefreshing && height > 0) {
                    if (height >= mRefreshHeight) {
                        mRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        if (mListener != null)
                            mListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                mLastY = ev.getRawY();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mEnableAutoLoad && t > oldt && t + getHeight() >= mLayout.getHeight())
            startLoadMore();
    }
}
