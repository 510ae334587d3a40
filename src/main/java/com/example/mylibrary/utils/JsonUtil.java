package com.example.mylibrary.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /** type: a Class or a TypeToken's type; null for null or empty text. */
    public static Object toObject(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
