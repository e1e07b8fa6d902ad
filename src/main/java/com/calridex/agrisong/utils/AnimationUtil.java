/*
 * Builds 500 ms slide animations that move a view by its own height: one slides it down out of
 * place, and the other slides it back up from below.
 */
package com.calridex.agrisong.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    private static final String TAG = AnimationUtil.class.getSimpleName();
    public static TranslateAnimation moveToViewBottom() {//从原位置向下移出

        // Y goes from 0 to 1.0 of the view's own height, so the view ends one full height below
        // where it started; X stays at 0.
        TranslateAnimation mHiddenAction =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(500);
        return mHiddenAction;
    }

    //从下方移回原位置的动画
    public static  TranslateAnimation moveToViewLocation() {

        TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        return mShowAction;

    }
}
