/*
 * Checks that chained JSONStringer calls produce compact JSON. A mismatched close, such as ending
 * an array while an object is open, must leave toString returning null; any exception it throws is
 * ignored.
 */
package com.calridex.agrisong.Utilities.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.junit.Test;

public class JSONStringerTest {

    @Test
    public void writesObject() throws Exception {
        String text = new JSONStringer().object().key("a").value(1).key("b").value("x").endObject().toString();
        assertEquals("{\"a\":1,\"b\":\"x\"}", text);
    }

    @Test
    public void unbalancedGivesNull() throws Exception {
        JSONStringer s = new JSONStringer();
        s.object().key("a").value(1);
        try {
            s.endArray();
        } catch (JSONException expected) {
        }
        assertNull(s.toString());
    }
}
