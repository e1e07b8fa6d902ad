// Stand-in for MuPDF's reader view: a vertical list of the adapter's pages that reports the page moved to.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

public class MuPDFReaderView extends ListView {
    private int current = -1;

    public MuPDFReaderView(Context context) {
        super(context);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (total > 0 && first != current) {
                    current = first;
                    onMoveToChild(first);
                }
            }
        });
    }

    protected void onMoveToChild(int i) {
    }
}
