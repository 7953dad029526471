/*
 * A ResponseCallback whose success and failure handlers both do nothing.
 */
package com.zentalia.network;

public class DefaultResponseCallback extends ResponseCallback {

    @Override
    public void onSuccess(OkHttpResponseItem item) {

    }

    @Override
    public void onFailure(Exception e) {

    }
}
