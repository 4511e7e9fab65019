/*
 * Converts between JSON and objects with a shared Gson; any parse failure is swallowed and returns
 * null, so callers must check for null.
 */
package com.daldevik.rcsfrz.Utils;

import com.google.gson.Gson;

/**
 * JSON转换(Gson)
 */
public class JsonUtils {
    private static Gson gson = new Gson();

    /** 字符串转对象,不是JSON时返回null */
    public static <T> T GetObject(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /** 对象转字符串 */
    public static String ToJSon(Object object) {
        return gson.toJson(object);
    }
}
