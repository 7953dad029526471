/*
 * Builds statistics payloads: small JSON strings holding a timestamp and optionally an error code,
 * and a three-entry string map.
 */
package com.lp.ble.statistic;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUtils {

    /**
     * Produces text like {"timestamp":1000}; on JSONException the stack trace is printed and an
     * empty string returned.
     */
    public static String buildTimestampJson(long timestamp) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put("timestamp", timestamp);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The event name is stored under the module key; null arguments are kept as null values in the
     * HashMap.
     */
    public static Map<String, String> buildPayloadMap(String eventName, String level, String payload) {
        Map<String, String> payloadMap = new HashMap<>();
        payloadMap.put(StatisticKeys.KEY_MODULE, eventName);
        payloadMap.put(StatisticKeys.KEY_LEVEL, level);
        payloadMap.put(StatisticKeys.KEY_PAYLOAD, payload);
        return payloadMap;
    }

    /**
     * Same as buildTimestampJson with an added errorCode entry, also returning an empty string on
     * JSONException.
     */
    public static String buildErrorJson(long startTime, int errorCode) {
        JSONObject jsonObject = new JSONObject();
        String result = "";
        try {
            jsonObject.put("timestamp", startTime);
            jsonObject.put("errorCode", errorCode);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void report(String eventName, String payload, String category) {

    }

}
