/*
 * Thin wrappers that read and write single string or boolean values in a named, private
 * preferences file.
 */
package com.calridex.agrisong.utils;

import android.content.Context;

public class SharedPreferenceUtil {

    public static void saveToCache(Context context, String file, String key, String value) {
        // apply commits asynchronously: later reads see the value at once, but it reaches disk
        // afterwards.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void saveToCache(Context context, String file, String key, boolean value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static String getFromCache(Context context, String file, String key) {
        // A missing key reads as an empty string, never null; the boolean reader returns the
        // caller's default instead.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static boolean getFromCache(Context context, String file, String key, boolean def) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, def);
    }
}
