package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {
    private TextView mHeader;
    private TextView mFooter;
    private IXListViewListener mListener;
    private boolean mEnablePullRefresh;
    private boolean mEnablePullLoad;
    private boolean mEnableAutoLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private int mRefreshHeight;
    private float mLastY = -1;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeader, null, false);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setText("点击加载更多");
        mFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooter, null, false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && mEnableAutoLoad && getLastVisiblePosition() == getCount() - 1)
                    startLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        mFooter.getLayoutParams().height = enable ? mRefreshHeight * 2 / 3 : 0;
        mFooter.requestLayout();
    }

    public void setAutoLoadEnable(boolean enable) {
        mEnableAutoLoad = enable;
    }

    public void autoRefresh() {
        mRefreshing = true;
        setHeaderHeight(mRefreshHeight);
        setSelection(0);
        if (mListener != null)
            mListener.onRefresh();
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
                if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    setHeaderHeight(height + (int) (dy / 2));
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mRefreshing && height > 0) {
                    if (height >= mRefreshHeight) {
                        autoRefresh();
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
}
