/*
 * Writes JSON text to a Writer through chained calls, e.g. object().key("a").value(1).endObject()
 * produces {"a":1}. A stack of open container modes makes each end call match the innermost
 * container, and any call out of place throws JSONException. After the outermost container closes,
 * every further call throws.
 */
package com.calridex.agrisong.Utilities.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text in cascade style. Modes: 'i' initial, 'o' object (key expected),
 * 'k' key written (value expected), 'a' array, 'd' done.
 */
public class JSONWriter {
	private static final int MAX_DEPTH = 200;

	protected char mode;
	protected Writer writer;

	/**
	 * Records the mode of each open container so close can restore the enclosing one; its size
	 * caps nesting at MAX_DEPTH levels.
	 */
	private final char[] stack = new char[MAX_DEPTH];
	private int top;
	/**
	 * True once the current container holds an element, so the next key or array value is prefixed
	 * with a comma.
	 */
	private boolean comma;

	public JSONWriter(Writer w) {
		mode = 'i';
		writer = w;
	}

	public JSONWriter object() throws JSONException {
		return open('o', "{");
	}

	public JSONWriter endObject() throws JSONException {
		return close('o', "}");
	}

	public JSONWriter array() throws JSONException {
		return open('a', "[");
	}

	public JSONWriter endArray() throws JSONException {
		return close('a', "]");
	}

	/**
	 * Valid only directly inside an object that is waiting for a key; a second key in a row fails
	 * because the first one switched the mode to 'k'.
	 */
	public JSONWriter key(String key) throws JSONException {
		if (key == null) {
			throw new JSONException("Null key");
		}
		if (mode != 'o') {
			throw new JSONException("Misplaced key");
		}
		write((comma ? "," : "") + JSONObject.quote(key) + ":");
		mode = 'k';
		return this;
	}

	public JSONWriter value(boolean b) throws JSONException {
		return place(b ? "true" : "false");
	}

	public JSONWriter value(double d) throws JSONException {
		return place(JSONObject.numberToString(Double.valueOf(d)));
	}

	public JSONWriter value(long l) throws JSONException {
		return place(Long.toString(l));
	}

	public JSONWriter value(Object o) throws JSONException {
		String text;
		if (o == null) {
			text = "null";
		} else if (o instanceof JSONString) {
			text = ((JSONString) o).toJSONString();
			if (text == null) {
				throw new JSONException("Null toJSONString of " + o.getClass().getName());
			}
		} else if (o instanceof Number) {
			text = JSONObject.numberToString((Number) o);
		} else if (o instanceof Boolean || o instanceof JSONObject || o instanceof JSONArray) {
			text = o.toString();
		} else {
			text = JSONObject.quote(o.toString());
		}
		return place(text);
	}

	private JSONWriter place(String text) throws JSONException {
		if (mode == 'a') {
			write(comma ? "," + text : text);
		} else if (mode == 'k') {
			write(text);
			mode = 'o';
		} else {
			throw new JSONException("Misplaced value");
		}
		comma = true;
		return this;
	}

	private JSONWriter open(char m, String c) throws JSONException {
		if (top == MAX_DEPTH) {
			throw new JSONException("Nesting too deep");
		}
		// The first container is written directly. Any later one goes through place, so it counts
		// as a value and gets a comma, e.g. array().value(1).array() writes [1,[.
		if (mode == 'i') {
			write(c);
		} else {
			place(c);
		}
		stack[top++] = m;
		mode = m;
		comma = false;
		return this;
	}

	private JSONWriter close(char m, String c) throws JSONException {
		if (mode != m || top == 0 || stack[top - 1] != m) {
			throw new JSONException(m == 'o' ? "Misplaced endObject" : "Misplaced endArray");
		}
		write(c);
		top--;
		mode = top == 0 ? 'd' : stack[top - 1];
		comma = true;
		return this;
	}

	private void write(String s) throws JSONException {
		try {
			writer.write(s);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
