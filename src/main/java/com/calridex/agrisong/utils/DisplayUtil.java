/*
 * Returns the default Display from the window service of the application context held by
 * MyApplication, so callers need no Context of their own.
 */
package com.calridex.agrisong.utils;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.calridex.agrisong.application.MyApplication;

public class DisplayUtil {
    /****
     * 得到DisPlay实例
     */
    public static Display getDefaultDisplay() {
        WindowManager wm = (WindowManager) MyApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
