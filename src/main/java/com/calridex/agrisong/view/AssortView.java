/*
 * Vertical index bar that draws A to Z and '#' in equal-height slots and reports which letter the
 * finger is over. Touch down and move map the touch's y to a slot and notify the listener only
 * when the slot changes. Lifting or cancelling resets the slot and calls onTouchAssortUP. mIndex
 * carries the last reported slot between events.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class AssortView extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchAssortListener mListener;
    /**
     * -1 means no slot is active, so the first touch of each gesture always reports a letter.
     */
    private int mIndex = -1;

    public interface OnTouchAssortListener {
        void onTouchAssortListener(String letter);

        void onTouchAssortUP();
    }

    public AssortView(Context context) {
        this(context, null);
    }

    public AssortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setOnTouchAssortListener(OnTouchAssortListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemH = getHeight() / (float) LETTERS.length;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Centres each letter in its slot. Subtracting half of ascent plus descent puts the text's
        // middle, not its baseline, on the slot's middle.
        for (int i = 0; i < LETTERS.length; i++)
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemH * (i + 0.5f) - (fm.ascent + fm.descent) / 2, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Scales y to a slot. For example, with height 540 and 27 letters, y 100 gives
                // 100/540*27 = 5, which is F. The clamp keeps drags above or below the view on A
                // or '#'.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != mIndex) {
                    mIndex = index;
                    if (mListener != null)
                        mListener.onTouchAssortListener(LETTERS[index]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIndex = -1;
                if (mListener != null)
                    mListener.onTouchAssortUP();
                break;
        }
        // Returns true to keep receiving the move and up events of the gesture.
        return true;
    }
}
