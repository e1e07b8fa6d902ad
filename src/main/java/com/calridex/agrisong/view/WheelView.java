/*
 * Draws a WheelAdapter's items as a vertical wheel of VISIBLE_ITEMS rows. The current item sits
 * between two lines and carries the label. A drag moves the current index within the adapter's
 * range, without wrapping. Drag steps go through setCurrentItem, so changing listeners hear every
 * index change as it happens. Scrolling listeners hear only the start on touch down and the finish
 * on release or cancel. setAdapter resets to the first item without notifying anyone.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calridex.agrisong.adapter.OnWheelChangedListener;
import com.calridex.agrisong.adapter.OnWheelScrollListener;
import com.calridex.agrisong.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private WheelAdapter mAdapter;
    private int mCurrent;
    private String mLabel = "";
    private float mOffset;
    private float mLastY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Listeners are called in the order added; adding one twice calls it twice.
     */
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrent = 0;
        mOffset = 0;
        invalidate();
    }

    public void setLabel(String label) {
        mLabel = label == null ? "" : label;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrent;
    }

    /**
     * Clamps to the adapter's range: with 10 items, 12 becomes 9 and -3 becomes 0. With no
     * adapter, count 0 clamps first to -1, then to 0. Listeners fire only on a real change, but
     * the view always redraws.
     */
    public void setCurrentItem(int index) {
        int count = getCount();
        if (index >= count)
            index = count - 1;
        if (index < 0)
            index = 0;
        if (index != mCurrent) {
            int old = mCurrent;
            mCurrent = index;
            for (OnWheelChangedListener l : mChangingListeners)
                l.onChanged(this, old, index);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float getItemHeight() {
        // Row height tracks the paint's text size, and onMeasure asks for five rows of it.
        return mPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (getItemHeight() * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemH = getItemHeight();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The two light lines sit half a row above and below centre, framing the current row.
        mPaint.setColor(0xffcccccc);
        canvas.drawLine(0, cy - itemH / 2, getWidth(), cy - itemH / 2, mPaint);
        canvas.drawLine(0, cy + itemH / 2, getWidth(), cy + itemH / 2, mPaint);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int count = getCount();
        // k runs from -3 to 3: the five visible rows plus one beyond each edge, so rows sliding in
        // during a drag are already drawn.
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            int i = mCurrent + k;
            // No wrapping: positions before the first or after the last item stay blank.
            if (i < 0 || i >= count)
                continue;
            String text = mAdapter.getItem(i);
            if (k == 0)
                text += mLabel;
            mPaint.setColor(k == 0 ? 0xff333333 : 0xff999999);
            // Subtracting half of ascent plus descent centres the text vertically on its row.
            canvas.drawText(text, cx, cy + k * itemH + mOffset - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemH = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Keeps an enclosing scrolling parent from intercepting the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                for (OnWheelScrollListener l : mScrollingListeners)
                    l.onScrollingStarted(this);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int index = mCurrent;
                // At the first or last item the loops stop stepping, so the leftover offset is
                // clamped below to half a row. With itemH 100 at index 0, a 180 px downward drag
                // keeps index 0 with offset 50.
                while (mOffset > itemH / 2 && index > 0) {
                    index--;
                    mOffset -= itemH;
                }
                while (mOffset < -itemH / 2 && index < getCount() - 1) {
                    index++;
                    mOffset += itemH;
                }
                mOffset = Math.max(-itemH / 2, Math.min(itemH / 2, mOffset));
                // Redraws, and notifies changing listeners only when the step changed the index.
                setCurrentItem(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the offset snaps to zero so the current item sits centred between the
                // lines.
                mOffset = 0;
                invalidate();
                for (OnWheelScrollListener l : mScrollingListeners)
                    l.onScrollingFinished(this);
                break;
        }
        return true;
    }
}
