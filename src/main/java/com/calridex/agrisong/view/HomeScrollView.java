/*
 * ScrollView subclass that adds nothing: both constructors pass straight through, so it behaves
 * like a plain ScrollView.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class HomeScrollView extends ScrollView {

    public HomeScrollView(Context context) {
        super(context);
    }

    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
