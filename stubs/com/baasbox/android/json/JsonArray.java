/*
 * Stand-in for the BaasBox SDK's JsonArray: a view over an org.json JSONArray.
 */
package com.baasbox.android.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonArray {
    private final JSONArray json;

    /** Used by the stand-in: a view over json. */
    public JsonArray(JSONArray json) {
        this.json = json;
    }

    /** Used by the stand-in: the JSONArray behind this view. */
    public JSONArray json() {
        return json;
    }

    public static JsonArray of(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return new JsonArray(array);
    }

    public int size() {
        return json.length();
    }

    public String getString(int index) {
        Object value = json.opt(index);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public JsonObject getObject(int index) {
        JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JsonObject(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
