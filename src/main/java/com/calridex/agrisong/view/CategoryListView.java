/*
 * ListView subclass that adds nothing: both constructors pass straight through, so it behaves like
 * a plain ListView.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CategoryListView extends ListView {

    public CategoryListView(Context context) {
        super(context);
    }

    public CategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
