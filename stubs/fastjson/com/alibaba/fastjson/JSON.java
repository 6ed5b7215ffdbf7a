/*
 * Stand-in for the JSON library that this client was written against: only the members the client
 * calls, handing the work on to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

public abstract class JSON {

    private static final Gson GSON = new Gson();

    public static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new JSONObject(JsonParser.parseString(text).getAsJsonObject());
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return parse(text, clazz);
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        return parse(text, type.getType());
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    private static <T> T parse(String text, Type type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(text, type);
    }
}
