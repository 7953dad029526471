/*
 * Base for endpoint requests sent as HTTP GET: it forwards the Context and AppInfo to
 * EndpointRequest, adds nothing in prepareConnection, and sets the method to GET in useGetMethod.
 */
package com.amazon.identity.auth.device.endpoint;

import android.content.Context;

import com.amazon.identity.auth.device.dataobject.AppInfo;

import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;

public abstract class GetEndpointRequest<T extends Response> extends EndpointRequest<T> {
    public GetEndpointRequest(Context context, AppInfo appInfo) {
        super(context, appInfo);
    }

    /**
     * Adds nothing to the connection; subclasses can override to add settings.
     */
    @Override
    protected void prepareConnection(HttpsURLConnection httpsURLConnection) {
    }

    @Override
    protected void useGetMethod(HttpsURLConnection httpsURLConnection) throws ProtocolException {
        // HttpsURLConnection throws ProtocolException here if the connection is already connected,
        // so this must run before the request is sent.
        httpsURLConnection.setRequestMethod("GET");
    }
}
