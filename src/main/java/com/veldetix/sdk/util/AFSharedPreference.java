package com.veldetix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over the SDK's one preferences file, "veldetix_sdk". Maps are stored as Gson
 * JSON strings.
 */
public class AFSharedPreference {

    private static final String PREFERENCES_NAME = "veldetix_sdk";

    /**
     * Whole numbers in a stored map come back as Long (not Double), so numeric custom parameters
     * keep their type across restarts.
     */
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE: only this app can read the file.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes before it returns, so the value is stored once the call ends.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // Returns false when the key is absent; use hasKey to tell that apart from a stored false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // Returns 0 when the key is absent, the same as a stored 0.
        return getPreferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Returns an empty map when the key is absent.
     */
    public static Map<String, Object> getMap(Context context, String key) {
        String json = getString(context, key);
        if (json == null) {
            return new HashMap<String, Object>();
        }
        // The anonymous TypeToken subclass keeps the generic map type at runtime.
        Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static void putMap(Context context, String key, Map<String, Object> map) {
        putString(context, key, gson.toJson(map));
    }

    /**
     * Returns an empty map when the key is absent; inner maps have Integer keys and Long values.
     */
    public static Map<String, HashMap<Integer, Long>> get2DepthMap(Context context, String key) {
        String json = getString(context, key);
        if (json == null) {
            return new HashMap<String, HashMap<Integer, Long>>();
        }
        // Gson turns the JSON string keys into Integer; for example, {"a":{"3":17}} gives "a"
        // mapped to 3 → 17L.
        Type type = new TypeToken<HashMap<String, HashMap<Integer, Long>>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static void put2DepthMap(Context context, String key, Map<String, HashMap<Integer, Long>> map) {
        putString(context, key, gson.toJson(map));
    }
}
