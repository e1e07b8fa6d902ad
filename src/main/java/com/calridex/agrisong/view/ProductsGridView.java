/*
 * Measures the GridView with an AT_MOST height so large that every row is laid out at full height
 * instead of scrolling.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ProductsGridView extends GridView {

    public ProductsGridView(Context context) {
        super(context);
    }

    public ProductsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shifting right by two keeps the size within the bits a MeasureSpec leaves beside its
        // mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
