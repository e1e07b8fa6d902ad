/*
 * The header's layout height follows half of each downward pull. On release it either starts a
 * refresh at refreshHeight or collapses back to zero. A footer click or startLoadMore calls
 * onLoadMore, and the refreshing and loading flags block a repeat until stopRefresh or
 * stopLoadMore clears them. The owning view must give the header layout params before any touch or
 * refresh, since setHeaderHeight and onTouchEvent read their height.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** The pull-to-refresh header and load-more footer that XListView and XScrollView share. */
class PullRefresh {
    /** What both views' listener interfaces extend. */
    interface Listener {
        void onRefresh();

        void onLoadMore();
    }

    Listener listener;
    final TextView header;
    final TextView footer;
    final int refreshHeight;
    boolean enablePullRefresh;
    boolean enablePullLoad;
    boolean enableAutoLoad;
    private boolean refreshing;
    private boolean loading;
    private float lastY = -1;

    PullRefresh(Context context) {
        // 60 dp in pixels, so 120 px at density 2.
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setText("点击加载更多");
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    void refresh() {
        refreshing = true;
        setHeaderHeight(refreshHeight);
        if (listener != null)
            listener.onRefresh();
    }

    void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    void stopLoadMore() {
        loading = false;
        footer.setText("点击加载更多");
    }

    void startLoadMore() {
        // While a load runs or pull-load is off, clicks and auto-load calls are ignored.
        if (loading || !enablePullLoad)
            return;
        loading = true;
        footer.setText("正在加载...");
        if (listener != null)
            listener.onLoadMore();
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = Math.max(0, height);
        // The refreshing state wins; otherwise a height at or past the threshold shows the release
        // prompt and a smaller one shows the pull prompt.
        header.setText(refreshing ? "正在刷新..." : height >= refreshHeight ? "松开刷新" : "下拉刷新");
        header.requestLayout();
    }

    /** Follows a touch; true while it pulls the header down from the top of the content. */
    boolean onTouchEvent(MotionEvent ev, boolean atTop) {
        int height = header.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The first move after a release has no previous position (-1), so it counts as
                // zero travel. Raw coordinates stay fixed while the header's growth shifts the
                // view.
                float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // A pull can only start with downward travel at the top, but once the header is
                // open, upward moves shrink it and still consume the touch.
                if (enablePullRefresh && !refreshing && atTop && (height > 0 || dy > 0)) {
                    // Half the finger travel: a 240 px pull grows the header by 120 px, which
                    // reaches refreshHeight at density 2.
                    setHeaderHeight(height + (int) (dy / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // A released header at or past refreshHeight starts a refresh and stays open at
                // exactly refreshHeight. A shorter one collapses to 0.
                if (!refreshing && height > 0) {
                    if (height >= refreshHeight) {
                        refresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                // Down and any other action record the starting position for the next move.
                lastY = ev.getRawY();
        }
        return false;
    }
}
