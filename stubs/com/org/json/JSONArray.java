// Stand-in for the array type of the JSON reader the module is built on (not published); written
// for this module from its callers.
package com.org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read from text.
 */
public class JSONArray {

    private final List<Object> list = new ArrayList<>();

    /** Reads the text leniently. */
    public JSONArray(String source) {
        this(new JSONTokener(source), false);
    }

    public JSONArray(JSONTokener tokener, boolean strict) {
        tokener.strict = strict;
        tokener.expect('[');
        tokener.readArray(this);
        tokener.end();
    }

    JSONArray() {
    }

    void add(Object value) {
        list.add(value);
    }

    public int length() {
        return list.size();
    }

    public Object get(int index) {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found");
        }
        return list.get(index);
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not an object");
    }

    /** Compact JSON. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONObject.valueToString(value));
        }
        return sb.append(']').toString();
    }
}
