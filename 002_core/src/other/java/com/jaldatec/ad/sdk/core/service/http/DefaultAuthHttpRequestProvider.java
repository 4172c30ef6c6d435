/*
 * Supplies plain AuthHttpRequest objects as the clients' default request factory.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class DefaultAuthHttpRequestProvider implements AuthHttpRequestProvider {

    @Override
    public final AuthHttpRequest create(CharSequence url, String method) {
        return new AuthHttpRequest(url, method);
    }

}
