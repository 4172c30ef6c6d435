/*
 * Source of the User-Agent header value set on each request.
 */
package com.jaldatec.ad.sdk.core.service.http;

public interface UserAgentProvider {
    public String getUserAgent();
}
