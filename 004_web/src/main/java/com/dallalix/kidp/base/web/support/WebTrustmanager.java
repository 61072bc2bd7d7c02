/*
 * Implements X509TrustManager with empty check methods, so no chain is refused. It advertises an
 * empty issuer list.
 */
package com.dallalix.kidp.base.web.support;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate; ProxyController uses it when commons.web.ignore-https is on.
 */
public class WebTrustmanager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null.
        return new X509Certificate[0];
    }
}
