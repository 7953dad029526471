/*
 * Persists lists as JSON strings under a key chosen by the caller, in the private
 * SharedPreferences file LOCAL_CONFIG. Gson serializes each list on save and rebuilds typed
 * elements on load.
 */
package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ConfigListStore {

    /**
     * 保存数据的方法，列表为空时不保存
     *
     * @param context
     * @param key
     * @param list
     * @param <T>
     */
    public static <T> void saveList(Context context, String key, List<T> list) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("LOCAL_CONFIG", Context.MODE_PRIVATE);
        // Null or empty lists are ignored, so the value stored earlier under the key stays, and
        // loadList keeps returning it.
        if (list != null && list.size() > 0) {
            Gson gson = new Gson();
            //转换成json数据，再保存
            String strJson = gson.toJson(list);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, strJson);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * 获取存储数据的方法，根据key值获取SharedPreferences存储中的值，并进行解析，返回集合
     *
     * @param context
     * @param key
     * @param type 元素的类型
     * @param <T>
     * @return
     */
    public static <T> List<T> loadList(Context context, String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        SharedPreferences sharedPreferences
                = context.getSharedPreferences("LOCAL_CONFIG", Context.MODE_PRIVATE);
        String strJson = sharedPreferences.getString(key, null);
        // A key that was never saved gives an empty, modifiable list rather than null.
        if (null == strJson) {
            return list;
        }
        Gson gson = new Gson();
        // getParameterized builds List of type at runtime, so Gson creates instances of type for
        // the elements instead of generic maps.
        list = gson.fromJson(strJson, TypeToken.getParameterized(List.class, type).getType());
        return list;
    }


}
