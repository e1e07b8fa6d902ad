/*
 * A button for sending a code. startTickWork disables it for sixty seconds and shows the remaining
 * whole seconds once a second. It then restores the text it had before and enables it again.
 */
package com.calridex.agrisong.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

public class SendValidateButton extends Button {
    private CharSequence mText;
    private CountDownTimer mTimer;

    public SendValidateButton(Context context) {
        super(context);
    }

    public SendValidateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startTickWork() {
        // A second call while the countdown runs is ignored; mTimer is cleared only in onFinish.
        if (mTimer != null)
            return;
        mText = getText();
        setEnabled(false);
        mTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59400 ms left shows 60 and 400 ms shows 1.
                setText((millisUntilFinished + 999) / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                mTimer = null;
                setText(mText);
                setEnabled(true);
            }
        }.start();
    }
}
