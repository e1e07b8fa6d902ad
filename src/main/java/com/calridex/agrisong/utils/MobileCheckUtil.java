/*
 * Accepts exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. Null input throws.
 */
package com.calridex.agrisong.utils;

public class MobileCheckUtil {
    public static boolean checkMobile(String mobile) {
        return mobile.matches("^1[3-9]\\d{9}$");
    }
}
