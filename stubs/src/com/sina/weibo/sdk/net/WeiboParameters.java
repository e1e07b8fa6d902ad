// Stand-in for the Sina Weibo SDK's request parameters.
package com.sina.weibo.sdk.net;

import java.util.HashMap;
import java.util.Map;

public class WeiboParameters {
    final Map<String, String> values = new HashMap<>();

    public WeiboParameters(String appKey) {
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
