/*
 * Returns a random 24-bit colour as six uppercase hex digits, with no '#' prefix.
 */
package com.calridex.agrisong.utils;

import java.util.Random;

public class ColorUtil {
    public static String getRandColorCode() {
        return String.format("%06X", new Random().nextInt(0x1000000));
    }
}
