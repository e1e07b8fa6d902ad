/*
 * Header pair that only passes its name and value on to the HTTP library's BasicHeader.
 */
package com.calridex.agrisong.utils;

import cz.msebera.android.httpclient.message.BasicHeader;

public class MyHttpHeader extends BasicHeader {
    public MyHttpHeader(String name, String value) {
        super(name, value);
    }
}
