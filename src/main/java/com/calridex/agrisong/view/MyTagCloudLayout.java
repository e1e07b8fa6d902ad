/*
 * Flow layout that places adapter-built children left to right. It wraps to a new row when the
 * next child would pass the right padding, with equal spacing between items and between rows.
 * Children are created in rebuild, which runs on setAdapter and whenever the adapter reports a
 * change. onMeasure and onLayout walk the children with the same wrapping rule, so the measured
 * height and the placed positions agree. Clicks report the child's adapter position to the
 * listener.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class MyTagCloudLayout extends ViewGroup {
    private BaseAdapter mAdapter;
    private TagItemClickListener mListener;
    private final int mSpacing;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public interface TagItemClickListener {
        void itemClick(int position);
    }

    public MyTagCloudLayout(Context context) {
        this(context, null);
    }

    public MyTagCloudLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        // With the observer registered, notifyDataSetChanged on the adapter rebuilds every child
        // view.
        mAdapter.registerDataSetObserver(mObserver);
        rebuild();
    }

    public void setItemClickListener(TagItemClickListener listener) {
        mListener = listener;
    }

    private void rebuild() {
        // Views are never reused: each rebuild discards all children and asks the adapter for new
        // ones with a null convertView.
        removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while this layout itself is not clickable.
                    if (mListener != null && isClickable())
                        mListener.itemClick(position);
                }
            });
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int right = width - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x check keeps the first child of a row in place even when it is wider than the
            // space, so no empty row is created before it.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > right) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + mSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is the last row's top plus that row's height. For example, two rows of 40 px with
        // 8 px spacing and no padding give 48 + 40 = 88.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses local coordinates, so the right edge is the width minus padding, matching the
        // measure pass.
        int right = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > right) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
