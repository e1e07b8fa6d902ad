/*
 * Builds string lists for date and time pickers. initYears fills a list the caller supplies with
 * every calendar day from today through the end of the eleventh month after the current one, in
 * year-month-day form with no zero padding. initTimes and getNumber return zero-padded number
 * ranges. The static Current fields are the only shared state and are read once, when the class
 * loads.
 */
package com.calridex.agrisong.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeUtils {

    /**
     * Each Current value comes from its own Calendar read during class initialization and is never
     * refreshed, so it keeps the load-time value rather than the time of later use.
     */
    public static int  CurrentYear= Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR);
    public static int CurrentMon = Calendar.getInstance(Locale.CHINA).get(Calendar.MONTH)+1;
    public static int CurrentDay = Calendar.getInstance(Locale.CHINA).get(Calendar.DAY_OF_MONTH);
    public static int CurrentHour = Calendar.getInstance(Locale.CHINA).get(Calendar.HOUR_OF_DAY);
    public static int CurrentMin = Calendar.getInstance(Locale.CHINA).get(Calendar.MINUTE);
    //长月
    public static final String[] BIG_MONTH={"01","03","05","07","08","10","12"};
    //短月
    public static final String[] SMALL_MONTH={"04","06","09","11"};

    /**
     * Appends to list without clearing it first, so calling it twice on the same list duplicates
     * every entry.
     */
    public static void initYears(List<String> list){
        int year=Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR);
        int month=Calendar.getInstance(Locale.CHINA).get(Calendar.MONTH)+1;

            int day=Calendar.getInstance(Locale.CHINA).get(Calendar.DAY_OF_MONTH);
            List<Integer> month1=new ArrayList<Integer>();
            int x=0;
            // Collects the twelve month numbers in order, starting at the current month and
            // wrapping from 12 back to 1.
            for (int i=0;i<12;i++){
                month1.add(month+x);
                // The check is true only on the pass that adds 12, because x equals i until the
                // reset; resetting month and x makes the next additions restart at 1, so a current
                // month of 5 gives 5 to 12 then 1 to 4.
                if ((month+i)==12){
                    month=0;
                    x=0;
                }
                Log.e("TimeUtils", "month: "+(month+x) );
            x++;}

            //获取当前月份
            int mon = Calendar.getInstance(Locale.CHINA).get(Calendar.MONTH)+1;
            //获取每月天数
            List<Integer> days =new ArrayList<Integer>();
            // days holds the values 1 to 31, so index j stands for day j+1.
            for (int i=0;i<31;i++){
                days.add(i+1);
            }
            // 遍历所有年月日并放在localtime中
            for (int i=0;i<month1.size();i++){
                for (int j=0;j<days.size();j++){
                    StringBuilder localTime=new StringBuilder();
                    // 当前月份跳过今天之前的日期
                    if (month1.get(i)==mon){
                        Log.e("months", "initYears: "+month1.get(i));
                        // j is zero-based, so when the current day is 7 the current month starts
                        // at j=6 and today is the first entry in the list.
                        if (j<day-1){
                            continue;
                        }
                    }
                    switch (month1.get(i)){
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 12:

                            // Numbers are joined without padding, so month 5 and day 7 become
                            // "Y-5-7".
                            localTime.append(year+"-").append(month1.get(i)+"-").append(days.get(j)+"");
                            list.add(localTime.toString());
                            break;
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            // Thirty-day months stop before j=30, which is day 31.
                            if (j>=30){
                                break;}
                            // Removing index 30 and re-adding 31 afterwards leaves days as 1 to 31
                            // again, so the next j reads the same values.
                            days.remove(30);
                            localTime.append(year+"-").append(month1.get(i)+"-").append(days.get(j)+"");
                            list.add(localTime.toString());
                            days.add(31);
                            break;
                        case 2:
                            // 闰年
                            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
                                if (j>=29){
                                    break;}else{
                                days.remove(30);
                                days.remove(29);
                                localTime.append(year+"-").append(month1.get(i)+"-").append(days.get(j)+"");
                                list.add(localTime.toString());
                                days.add(30);
                                days.add(31);}
                            } else {
                                // 非闰年
                                if (j>=28){
                                    break;}
                                days.remove(30);
                                days.remove(29);
                                days.remove(28);
                                localTime.append(year+"-").append(month1.get(i)+"-").append(days.get(j)+"");
                                list.add(localTime.toString());
                                days.add(29);
                                days.add(30);
                                days.add(31);
                            }
                        // The February case has no break and falls through to default, which only
                        // breaks.
                        default:
                            break;
                    }

                }
                // After December's days, year goes up by one, so the months after it carry the
                // next year.
                if (month1.get(i)==12){
                    year++;
                }
            }
    }

    /**
     * 获取时间范围
     */
    public static List<String> initTimes(int numMax) {
        // For numMax 24 the result is "00" to "23"; a numMax of zero or less gives an empty list.
        List<String> times = new ArrayList<String>();
        for (int i = 0; i < numMax; i++) {
            if (i < 10) {
                times.add("0" + i);
            } else {
                times.add("" + i);
            }
        }
        return times;
    }

    public static List<String> getNumber(int currentNum, int deadLine, int minNum) {
        int newNum = currentNum - deadLine;
        ArrayList<String> numList = new ArrayList<String>();
        // The range is inclusive at both ends: currentNum 10, deadLine 2 and minNum 3 give "08",
        // "09", "10", "11", "12", "13".
        for (int i = newNum; i <= (currentNum + minNum); i++) {
            // i / 10 is 0 for every value from -9 to 9, so those values get a "0" prefix.
            if (i / 10 == 0) {
                numList.add("0" + Integer.toString(i));
            } else {
                numList.add(Integer.toString(i));
            }
        }
        return numList;

    }
}
