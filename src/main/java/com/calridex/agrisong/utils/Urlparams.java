/*
 * Static settings shared app-wide. They are not final, so any code can reassign them at runtime.
 */
package com.calridex.agrisong.utils;

public class Urlparams {
    public static String API_URL = "http://www.production.example/api/";
    public static double LATIDUDE = 31.22;
    public static double LONGITUDE = 121.48;
}
