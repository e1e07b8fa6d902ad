/*
 * Draws one dot per ViewPager page, filled for the current page and outlined for the others, and
 * redraws when the pager selects a page. setViewPager moves the page listener from any previous
 * pager to the new one, so only the latest pager triggers redraws.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View {
    private ViewPager mPager;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius is 4 dp in pixels. onMeasure asks for a height of four radii, and the outline
        // stroke is a third of the radius.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(mRadius / 3);
    }

    public void setViewPager(ViewPager pager) {
        if (mPager != null)
            mPager.removeOnPageChangeListener(mPageListener);
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mRadius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter the count is zero. Nothing is drawn, and the loop never
        // touches a null mPager.
        int count = mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        float gap = mRadius * 3;
        // Centre of the left-most dot, placed so the row is centred. For example, width 300, 5
        // pages and gap 30 give x = (300 - 120) / 2 = 90.
        float x = (getWidth() - (count - 1) * gap) / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setStyle(i == mPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * gap, cy, mRadius, mPaint);
        }
    }
}
