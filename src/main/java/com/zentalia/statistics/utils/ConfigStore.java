/*
 * Saves lists to, and loads them from, JSON strings in the app's private preferences file named by
 * LOCAL_CONFIG_KEY, one key per list. putList writes with apply, so the in-memory value updates at
 * once and the disk write happens later.
 */
package com.zentalia.statistics.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ConfigStore {
    public static <T> List<T> getList(Context context, String name) {
        List<T> list = new ArrayList<>();
        SharedPreferences mSharedPreferences = context.getSharedPreferences(StatisticConstants.LOCAL_CONFIG_KEY, Context.MODE_PRIVATE);
        String jsonStr = mSharedPreferences.getString(name, null);
        // A missing key gives a new empty list, never null.
        if (jsonStr == null) return list;
        Gson gson = new Gson();
        list = gson.fromJson(jsonStr, new TypeToken<List<T>>() {}.getType());
        return list;
    }

    public static <T> void putList(Context context, String name, List<T> list) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(StatisticConstants.LOCAL_CONFIG_KEY, Context.MODE_PRIVATE);
        // For a null or empty list nothing is written, and any earlier value under the name stays.
        if (list != null && list.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(list);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(name, json);
            editor.apply();
        }
    }
}
