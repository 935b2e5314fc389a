/*
 * Offers typed shortcuts for new lists and maps, and Gson parsing from JSON into a bean. parseInfo
 * retries without the info field when the first parse fails.
 */
package com.zenvora.market2.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建集合与解析JSON的快捷方法
 */
public class New {

    private static final Gson GSON = new Gson();

    public static <T> List<T> list() {
        return new ArrayList<T>();
    }

    public static <K, V> Map<K, V> map() {
        return new HashMap<K, V>();
    }

    /**
     * 把JSON解析为bean，JSON有误时返回null
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            // Any failure, whether bad syntax or a type mismatch, yields null, so callers must
            // check the result before using it.
            return null;
        }
    }

    /**
     * 同parse，但info与bean的类型不符时(如没有数据时服务器给出空串或空数组)，
     * 忽略info解析其余字段，bean仍可用isSuccess()判断
     */
    public static <T> T parseInfo(String json, Class<T> clazz) {
        T bean = parse(json, clazz);
        if (bean == null) {
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                // Only the info field is dropped. If the text is not a JSON object, or the second
                // parse also fails, the result is null.
                object.remove("info");
                bean = GSON.fromJson(object, clazz);
            } catch (Exception e) {
                return null;
            }
        }
        return bean;
    }
}
