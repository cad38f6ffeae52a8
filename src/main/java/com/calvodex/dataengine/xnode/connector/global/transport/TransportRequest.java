/*
 * Wraps one decoded JSON request and reads its "request_id" and "action" fields once, at
 * construction, so later reads come from those fields and not from the JSON. Other lookups pass
 * through to the wrapped object, with org.json semantics: the get methods throw JSONException when
 * a key is missing or has the wrong type, and the opt methods fall back to a default.
 */
package com.calvodex.dataengine.xnode.connector.global.transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportRequest {

    /**
     * Not final and never reassigned here, so getRequest() hands out the same object that the
     * typed accessors read.
     */
    private JSONObject jReq;
    private final long requestId;
    private final String actionType;

    public TransportRequest (JSONObject jReq) {
        this.jReq = jReq;
        // A null request is rejected at once, so every later accessor can dereference jReq without
        // a check.
        if (jReq == null) {
            throw new NullPointerException("EXCEPTION : Trying to initialize TransportRequest with null!");
        }
        // Falls back to -1 when "request_id" is absent or cannot be read as a number, so -1 stands
        // for no usable id.
        this.requestId = jReq.optLong("request_id", -1);
        // Null when "action" is absent, unlike optString(key), which gives "".
        this.actionType = jReq.optString("action", null);
    }

    public JSONObject getRequest () {
        return jReq;
    }

    public long requestId() {
        return this.requestId;
    }

    public String actionType() {
        return this.actionType;
    }

    /**
     * Checks only that the keys are present: a request with "request_id":"abc" passes, yet
     * requestId() still returns -1.
     */
    public boolean hasMandatoryParams() {
        return (jReq != null && jReq.has("request_id") && jReq.has("action"));
    }

    public boolean has (String key) {
        return jReq.has(key);
    }

    public String getString(String key) throws JSONException {
        return jReq.getString(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return jReq.getBoolean(key);
    }

    public double getDouble(String key) throws JSONException {
        return jReq.getDouble(key);
    }

    public int getInt(String key) throws JSONException {
        return jReq.getInt(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return jReq.getJSONArray(key);
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return jReq.getJSONObject(key);
    }

    public long getLong(String key) throws JSONException {
        return jReq.getLong(key);
    }

    public boolean optBoolean(String key) {
        return jReq.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return jReq.optBoolean(key, defaultValue);
    }

    public double optDouble(String key) {
        return jReq.optDouble(key);
    }

    public double optDouble(String key, double defaultValue) {
        return jReq.optDouble(key, defaultValue);
    }

    public int optInt(String key) {
        return jReq.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return jReq.optInt(key, defaultValue);
    }

    public JSONArray optJSONArray(String key) {
        return jReq.optJSONArray(key);
    }

    public JSONObject optJSONObject(String key) {
        return jReq.optJSONObject(key);
    }

    public long optLong(String key) {
        return jReq.optLong(key);
    }

    public long optLong(String key, long defaultValue) {
        return jReq.optLong(key, defaultValue);
    }

    /**
     * Missing keys give "" here, not null, so callers cannot tell a missing key from an empty
     * value.
     */
    public String optString(String key) {
        return jReq.optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        return jReq.optString(key, defaultValue);
    }
}
