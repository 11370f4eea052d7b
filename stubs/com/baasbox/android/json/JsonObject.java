/*
 * Stand-in for the BaasBox SDK's JsonObject: a view over an org.json JSONObject (changes go to that object).
 */
package com.baasbox.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {
    private final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    /** Used by the stand-in: a view over json. */
    public JsonObject(JSONObject json) {
        this.json = json;
    }

    /** Used by the stand-in: the JSONObject behind this view. */
    public JSONObject json() {
        return json;
    }

    public JsonObject put(String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Object get(String name) {
        Object value = json.opt(name);
        if (value instanceof JSONObject) return new JsonObject((JSONObject) value);
        if (value instanceof JSONArray) return new JsonArray((JSONArray) value);
        return value == JSONObject.NULL ? null : value;
    }

    public String getString(String name) {
        Object value = json.opt(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public JsonObject getObject(String name) {
        JSONObject value = json.optJSONObject(name);
        return value == null ? null : new JsonObject(value);
    }

    public JsonArray getArray(String name) {
        JSONArray value = json.optJSONArray(name);
        return value == null ? null : new JsonArray(value);
    }

    public boolean isNull(String name) {
        return json.isNull(name);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
