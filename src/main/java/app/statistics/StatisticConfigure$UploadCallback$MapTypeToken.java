package app.statistics;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Carries the generic type Map<String, String> for Gson when the upload params are parsed back.
 */
class StatisticConfigure$UploadCallback$MapTypeToken extends TypeToken<Map<String, String>> {
    final StatisticConfigure$UploadCallback callback;

    StatisticConfigure$UploadCallback$MapTypeToken(StatisticConfigure$UploadCallback callback) {
        this.callback = callback;
    }
}
