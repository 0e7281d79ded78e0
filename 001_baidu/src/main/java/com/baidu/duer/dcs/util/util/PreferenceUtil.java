/*
 * Thin wrappers over SharedPreferences in private mode. Each form without fileName targets the
 * file named by APP_SHARD, and each form with fileName targets the named file. put picks the typed
 * setter from the value's runtime type, and get picks the typed getter from the default value's
 * type. All writes use commit, which blocks until the change is saved.
 */
package com.baidu.duer.dcs.util.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Preference Util
 */
public class PreferenceUtil {
    private static final String APP_SHARD = "com.baidu.duer.dcs";

    public static void put(Context context, String key, Object object) {
        put(context, APP_SHARD, key, object);
    }

    public static void put(Context context, String fileName, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // A null value is stored as the empty string. Types other than String, Integer, Boolean,
        // Float and Long are stored via toString, so a Double 1.5 is kept as the String 1.5 and
        // must be read back with a String default.
        if (null == object) {
            editor.putString(key, "");
        } else if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        // The boolean result of commit is not checked, so a failed write is not reported to the
        // caller.
        editor.commit();
    }


    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, APP_SHARD, key, defaultObject);
    }
    public static Object get(Context context, String fileName, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);

        // The default decides the getter: a default of 0 reads an int, and 0L reads a long. A null
        // default or one of another type returns null without reading the file. Reading a key
        // stored with a different type makes SharedPreferences throw ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    /**
     * 移除某个key值已经对应的值
     * @param context
     * @param key
     */
    public static void remove(Context context, String key) {
        remove(context, APP_SHARD, key);
    }

    public static void remove(Context context, String fileName, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removing a key that is not present leaves the file unchanged.
        editor.remove(key);
        editor.commit();
    }

    public static void clear(Context context) {
        clear(context, APP_SHARD);
    }

    public static void clear(Context context, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Deletes every key in the chosen file, not only those written through this class.
        editor.clear();
        editor.commit();
    }


    public static boolean contains(Context context, String key) {
        return contains(context, APP_SHARD, key);
    }

    public static boolean contains(Context context, String fileName, String key) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        return getAll(context, APP_SHARD);
    }

    public static Map<String, ?> getAll(Context context, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        // Values come back with the types put chose; for example, a null written by put appears as
        // an empty String.
        return sp.getAll();
    }
}
