/*
 * Subclass of Part that adds a single string payload field.
 */
package com.jaldatec.ad.sdk.core.service.http;

public final class HttpParams extends Part {

    protected String payload;

    public HttpParams() {
    }

}
