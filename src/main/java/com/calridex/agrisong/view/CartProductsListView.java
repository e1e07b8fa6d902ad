package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CartProductsListView extends ListView {

    public CartProductsListView(Context context) {
        super(context);
    }

    public CartProductsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Once rows are laid out, keep their height: measuring all rows again would make unseen duplicate rows.
        int heightSpec = getChildCount() > 0 ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
