/*
 * Creates the SignedHttpRequest used for each API call, given URL and method.
 */
package com.jaldatec.ad.sdk.core.service.http;

public interface AuthHttpRequestProvider {
    public SignedHttpRequest createRequest(CharSequence url, String method);
}
