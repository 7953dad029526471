/*
 * Security-scheme strings; HttpApiClient matches the three https values case-insensitively to pick
 * the client and URL scheme.
 */
package com.zentalia.network;

public class Protocols {
    public static final String PROTOCOL_HTTP = "http";

    public static final String PROTOCOL_HTTPS = "https";

    public static final String PROTOCOL_HTTPS_2 = "https 2.0";

    public static final String PROTOCOL_HTTPS_3 = "https 3.0";

}
