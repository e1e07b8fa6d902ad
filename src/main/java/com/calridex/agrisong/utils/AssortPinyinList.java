package com.calridex.agrisong.utils;

public class AssortPinyinList {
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
        char c = value.isEmpty() ? '#' : Character.toUpperCase(value.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
