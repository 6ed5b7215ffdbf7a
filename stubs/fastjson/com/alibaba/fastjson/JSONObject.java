/*
 * Stand-in for the JSON library that this client was written against: a parsed JSON object with
 * the getters the client calls, backed by Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JSONObject {

    private final JsonObject object;

    JSONObject(JsonObject object) {
        this.object = object;
    }

    public Long getLong(String key) {
        JsonElement value = get(key);
        return value == null ? null : value.getAsLong();
    }

    public Boolean getBoolean(String key) {
        JsonElement value = get(key);
        return value == null ? null : value.getAsBoolean();
    }

    /**
     * A nested object or array comes back as its JSON text.
     */
    public String getString(String key) {
        JsonElement value = get(key);
        if (value == null) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public JSONArray getJSONArray(String key) {
        JsonElement value = get(key);
        return value == null ? null : new JSONArray(value.getAsJsonArray());
    }

    private JsonElement get(String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }
}
