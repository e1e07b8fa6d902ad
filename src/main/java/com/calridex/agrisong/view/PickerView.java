/*
 * A looping text picker. setData copies the list and selects its middle item. onDraw draws up to
 * seven items around the vertical centre, shrinking and fading each by its distance from the
 * centre. onTouchEvent turns finger travel into an offset that steps the selection, wrapping past
 * either end. On release the offset snaps to zero and the listener gets the selected string; it
 * also gets it on setData and when it is first set.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {
    private List<String> mData = new ArrayList<String>();
    private int mSelected;
    private float mOffset;
    private float mLastY;
    private final float mTextSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSelectListener mListener;

    public interface onSelectListener {
        void onSelect(String text);
    }

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        mData = new ArrayList<String>(data);
        // Middle index by integer division: 5 items select index 2, 4 items also select index 2,
        // and an empty list selects 0 and reports nothing.
        mSelected = mData.size() / 2;
        mOffset = 0;
        invalidate();
        report();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
        // With data already loaded, the new listener is told the current selection at once.
        report();
    }

    private void report() {
        if (mListener != null && !mData.isEmpty())
            mListener.onSelect(mData.get(mSelected));
    }

    private float getItemHeight() {
        // Each row is twice the text size, and onMeasure asks for five rows.
        return mTextSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (getItemHeight() * 5), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = mData.size();
        if (n == 0)
            return;
        float itemH = getItemHeight();
        float cy = getHeight() / 2f;
        // Bounds keep each item drawn at most once: n = 4 gives k from -1 to 2 (four rows), n = 1
        // gives only k = 0, and n of 7 or more gives -3 to 3.
        for (int k = -Math.min(3, (n - 1) / 2); k <= Math.min(3, n / 2); k++) {
            float y = cy + k * itemH + mOffset;
            // Scale is 1 on the centre line and falls to 0 three rows away; one row off gives 2/3,
            // so text at 0.6 + 0.4 * 2/3, about 0.87 of full size.
            float scale = Math.max(0, 1 - Math.abs(y - cy) / (itemH * 3));
            mPaint.setTextSize(mTextSize * (0.6f + 0.4f * scale));
            // The grey RGB keeps its value while alpha goes in the top byte: scale 1 gives 255,
            // scale 0 gives (int)(255 * 0.3) = 76.
            mPaint.setColor(0x333333 | ((int) (255 * (0.3f + 0.7f * scale)) << 24));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // The double modulo wraps negative indexes: selected 0, k = -1, n = 5 gives (-1 % 5 +
            // 5) % 5 = 4. Subtracting half of ascent plus descent centres the glyphs on y.
            canvas.drawText(mData.get(((mSelected + k) % n + n) % n), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty())
            return true;
        int n = mData.size();
        float itemH = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Keeps an enclosing scrolling parent from taking over the drag once it has
                // started here.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Each half-row of travel steps the selection and moves the offset back by a full
                // row, so it stays within plus or minus half a row. With itemH 100, an offset of
                // 130 selects the previous item (wrapping) and leaves 30.
                while (mOffset > itemH / 2) {
                    mSelected = (mSelected - 1 + n) % n;
                    mOffset -= itemH;
                }
                while (mOffset < -itemH / 2) {
                    mSelected = (mSelected + 1) % n;
                    mOffset += itemH;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel drops any partial offset, so the selected item sits centred
                // before it is reported.
                mOffset = 0;
                invalidate();
                report();
                break;
        }
        return true;
    }
}
