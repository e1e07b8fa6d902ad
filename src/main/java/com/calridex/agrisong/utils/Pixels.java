/*
 * Converts dp to pixels using display density, rounding to nearest. For example, 10 dp at density
 * 1.5 gives 15.
 */
package com.calridex.agrisong.utils;

import android.content.Context;

public class Pixels {
    public static int Dp2Px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
