package com.calridex.agrisong.utils;

import android.icu.text.Transliterator;

public class AssortPinyinList {
    private static final Transliterator PINYIN = Transliterator.getInstance("Han-Latin; Latin-ASCII");
    private final HashList<String, String> mHashList = new HashList<String, String>(new KeySort<String, String>() {
        @Override
        public String getKey(String value) {
            return getFirstChar(value);
        }
    });

    public HashList<String, String> getHashList() {
        return mHashList;
    }

    public String getFirstChar(String value) {
        value = PINYIN.transliterate(value);
        char c = value.isEmpty() ? '#' : Character.toUpperCase(value.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
