/*
 * Holds one HTTP result: the status code (200 unless set), the headers and the raw body bytes.
 * toString leaves the body out.
 */
package com.zentalia.network;

import java.io.Serializable;

import okhttp3.Headers;

public class OkHttpResponseItem implements Serializable {

    public int code = 200;

    public Headers headers;

    public byte[] bytes;

    public String toString() {
        return "[code:"+code+", headers:"+ (headers!=null ? headers.toString():"") +"]";
    }
}
