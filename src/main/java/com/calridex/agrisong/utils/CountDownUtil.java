/*
 * A CountDownTimer that, on each tick, writes the time left until a fixed end timestamp into a
 * TextView as hours, minutes and seconds, recomputed from the wall clock rather than from
 * millisUntilFinished.
 */
package com.calridex.agrisong.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CountDownUtil extends CountDownTimer {

    public CountDownUtil(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    private TextView tv;
    private SimpleDateFormat mDateFormat;
    private String  time;

    /**
     * long_time must follow yyyy-MM-dd HH:mm:ss; only this constructor sets tv and mDateFormat,
     * which onTick uses.
     */
    public CountDownUtil(long millisInFuture, long countDownInterval, TextView text,String long_time){
        super(millisInFuture, countDownInterval);
        tv=text;
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time=long_time;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        tv.setText(getCountdown(time));
    }

    @Override
    public void onFinish() {

    }

    private String getCountdown(String discount_ended_at) {
        String s = "";
        try {
            String nowText = mDateFormat.format(new Date(System
                    .currentTimeMillis()));// 当前时间
            // 截至时间
            Date dateEnd = mDateFormat.parse(discount_ended_at);
            // 当前时间
            Date dateNow = mDateFormat.parse(nowText);

            // Both dates pass through the same pattern, so milliseconds are dropped. Example: end
            // 12:00:00 and now 10:58:30 give 3690 s, shown as 1时1分30秒.
            int secAll = (int) ((dateEnd.getTime() - dateNow.getTime()) / 1000);

            int hour = secAll / 60 / 60;
            int min = secAll / 60 % 60;
            int sec = secAll % 60;

            s = hour+"时"+min+"分"+sec+"秒";
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return s;
    }
}
