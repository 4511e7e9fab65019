/*
 * Wraps one shared Gson instance for object-to-JSON and JSON-to-object conversion, with two ways
 * of reading a JSON array into a list.
 */
package com.daldevik.rcsfrz.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gson转换(WebService方式)
 */
public class GsonUtil {
    private static Gson gson = new Gson();

    public static String BeanToJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T GsonToBean(String gsonString, Class<T> cls) {
        return gson.fromJson(gsonString, cls);
    }

    /** 数组类型转List,如 P_Student[].class */
    public static <T> List<T> jsonToList(String json, Class<T[]> cls) {
        // Arrays.asList returns a fixed-size list backed by the parsed array, so add and remove
        // throw.
        return Arrays.asList(gson.fromJson(json, cls));
    }

    /** JSON数组逐项转对象 */
    public static <T> ArrayList<T> jsonToArrayList(String json, Class<T> cls) {
        ArrayList<T> list = new ArrayList<T>();
        // parseString plus getAsJsonArray throw unless the input is a JSON array; each element is
        // converted on its own into a growable ArrayList.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }
}
