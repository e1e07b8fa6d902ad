/*
 * Groups strings into a HashList keyed by one uppercase letter from A to Z, or '#' for anything
 * else.
 */
package com.calridex.agrisong.utils;

import android.icu.text.Transliterator;
import android.os.Build;

public class AssortPinyinList {
    // The platform transliterator (API 29+) gives the pinyin initial; older systems group by the first character.
    private static final Transliterator PINYIN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Transliterator.getInstance("Han-Latin; Latin-ASCII") : null;
    private final HashList<String, String> mHashList = new HashList<String, String>(new KeySort<String, String>() {
        @Override
        public String getKey(String value) {
            return getFirstChar(value);
        }
    });

    public HashList<String, String> getHashList() {
        return mHashList;
    }

    /**
     * On API 29 and above the string is first turned into ASCII Latin, so Han text gives its
     * pinyin's first letter. Digits, symbols and empty strings give '#'; for example, "9am" gives
     * "#". A null value throws.
     */
    public String getFirstChar(String value) {
        value = PINYIN == null ? value : PINYIN.transliterate(value);
        char c = value.isEmpty() ? '#' : Character.toUpperCase(value.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
