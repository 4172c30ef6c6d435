/*
 * Creates a plain SignedHttpRequest for the URL and method; signing happens later in authorize.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class DefaultAuthHttpRequestProvider implements AuthHttpRequestProvider {
    @Override
    public SignedHttpRequest createRequest(CharSequence url, String method) {
        return new SignedHttpRequest(url, method);
    }
}
