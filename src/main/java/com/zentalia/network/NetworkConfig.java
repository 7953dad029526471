/*
 * Holds process-wide timeouts in seconds (read 30, write 10, connect 15) and a default header
 * list. HttpApiClient reads the timeouts only while constructing an instance, so setters must run
 * before that instance exists.
 */
package com.zentalia.network;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfig {

    private static int readTimeout = 30;
    private static int writeTimeout = 10;
    private static int connectTimeout = 15;

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static void setConnectTimeout(int connectTimeout) {
        NetworkConfig.connectTimeout = connectTimeout;
    }

    /**
     * Builds a new list on every call, so callers may add to it without affecting others.
     */
    public static List<HttpApiClient.Header> getDefaultHeaders() {
        List<HttpApiClient.Header> headers = new ArrayList<HttpApiClient.Header>();
        headers.add(new HttpApiClient.Header("Content-Type", "application/json"));
        return headers;
    }

    public static void setReadTimeout(int readTimeout) {
        NetworkConfig.readTimeout = readTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    public static void setWriteTimeout(int writeTimeout) {
        NetworkConfig.writeTimeout = writeTimeout;
    }

    public static int getWriteTimeout() {
        return writeTimeout;
    }
}
