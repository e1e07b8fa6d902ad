/*
 * Adds pull-to-refresh and load-more to a ListView. PullRefresh's header and footer are placed as
 * non-selectable header and footer rows, both at zero height at first. Touches go first to
 * PullRefresh, which may pull only while position 0 is the first visible. With auto load on,
 * coming to rest with the last position visible starts a load. Callers end each refresh or load
 * with stopRefresh or stopLoadMore.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class XListView extends ListView {
    private PullRefresh mPull;

    public interface IXListViewListener extends PullRefresh.Listener {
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
        mPull = new PullRefresh(context);
        // ListView rows need AbsListView params, and PullRefresh later writes its height into
        // these same params.
        mPull.header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mPull.header, null, false);
        mPull.footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addFooterView(mPull.footer, null, false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer rows, so the last position is the footer
                // row.
                if (scrollState == SCROLL_STATE_IDLE && mPull.enableAutoLoad && getLastVisiblePosition() == getCount() - 1)
                    mPull.startLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setXListViewListener(IXListViewListener listener) {
        mPull.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPull.enablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPull.enablePullLoad = enable;
        // The footer opens at two thirds of refreshHeight, e.g. 80 px when refreshHeight is 120,
        // and collapses to 0 when disabled.
        mPull.footer.getLayoutParams().height = enable ? mPull.refreshHeight * 2 / 3 : 0;
        mPull.footer.requestLayout();
    }

    public void setAutoLoadEnable(boolean enable) {
        mPull.enableAutoLoad = enable;
    }

    public void autoRefresh() {
        // Scrolls to the top so the opened header is in view while refreshing.
        setSelection(0);
        mPull.refresh();
    }

    public void stopRefresh() {
        mPull.stopRefresh();
    }

    public void stopLoadMore() {
        mPull.stopLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While PullRefresh consumes the move, the list is held at its first row and the
        // ListView's own scrolling is skipped.
        if (mPull.onTouchEvent(ev, getFirstVisiblePosition() == 0)) {
            setSelection(0);
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
