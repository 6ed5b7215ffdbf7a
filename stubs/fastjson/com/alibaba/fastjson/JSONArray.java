/*
 * Stand-in for the JSON library that this client was written against: a parsed JSON array with
 * the members the client calls, backed by Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.AbstractCollection;
import java.util.Iterator;

public class JSONArray extends AbstractCollection<JsonElement> {

    private final JsonArray array;

    JSONArray(JsonArray array) {
        this.array = array;
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(array.get(index).getAsJsonObject());
    }

    @Override
    public Iterator<JsonElement> iterator() {
        return array.iterator();
    }

    @Override
    public int size() {
        return array.size();
    }
}
