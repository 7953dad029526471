/*
 * Implements X509TrustManager with empty checks, so no client or server chain is ever rejected,
 * and it reports an empty list of accepted issuers.
 */
package com.zentalia.alexa.request.presenter;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Certificate trust manager that does not validate certificates
 */
public class TrustAllCertificates implements X509TrustManager {
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
