/*
 * Reads and writes the app's single preferences file, where an optional "user_" prefix marks
 * values that belong to the logged-in user. Every write builds an editor and commits at once, so
 * the value is on disk when the call returns. remove() drops both the plain and the prefixed key.
 * clearall(true) drops only prefixed keys and leaves shared settings in place.
 */
package com.zenvora.market2.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvora.market2.App;

/**
 * 应用的设置文件(与LogoActivity读取的"MarketUpdata"是同一个文件)。
 * 参数user为true的值属于当前登录用户，以前缀区分，退出登录时由clearall(true)清除
 */
public class SharedPreferencesHelper {

    private static final String FILENAME = "MarketUpdata";
    private static final String USER = "user_";

    /**
     * The file is fetched through the App instance on every call, so App must exist before any
     * helper here is used.
     */
    private static SharedPreferences sp() {
        return App.getInstance().getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: key("token", true) gives "user_token". A shared key that itself begins with "user_"
     * is treated as a user value by clearall(true).
     */
    private static String key(String key, boolean user) {
        return user ? USER + key : key;
    }

    /**
     * Boolean values, like the two-argument string accessors, always use the unprefixed key.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return getInt(key, defValue, false);
    }

    public static int getInt(String key, int defValue, boolean user) {
        return sp().getInt(key(key, user), defValue);
    }

    public static void putInt(String key, int value, boolean user) {
        sp().edit().putInt(key(key, user), value).commit();
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        putString(key, value, false);
    }

    public static String getString(String key, String defValue, boolean user) {
        return sp().getString(key(key, user), defValue);
    }

    public static void putString(String key, String value, boolean user) {
        sp().edit().putString(key(key, user), value).commit();
    }

    /**
     * 删除该键，用户的同名值一并删除
     */
    public static void remove(String key) {
        sp().edit().remove(key).remove(USER + key).commit();
    }

    /**
     * user为true时只清除用户的值，否则清除全部
     */
    public static void clearall(boolean user) {
        SharedPreferences.Editor editor = sp().edit();
        if (user) {
            // Keys come from a snapshot of the file and are removed through one editor, so every
            // removal lands in a single commit.
            for (String key : sp().getAll().keySet()) {
                if (key.startsWith(USER)) {
                    editor.remove(key);
                }
            }
        } else {
            editor.clear();
        }
        editor.commit();
    }
}
