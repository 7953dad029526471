/*
 * Receives a request's outcome: onSuccess for any HTTP response, onFailure otherwise.
 */
package com.zentalia.network;

public abstract class ResponseCallback {
    public abstract void onSuccess(OkHttpResponseItem response);
    public abstract void onFailure(Exception e);
}
