/*
 * Supplies the scheme, host and port for the API and tracking servers, plus the app id.
 */
package com.jaldatec.ad.sdk.core.service.http;

public interface AdServiceConfiguration {
    public String getApiScheme();

    public String getApiHost();

    public int getApiPort();

    public String getTrackScheme();

    public String getTrackHost();

    public int getTrackPort();

    public String getAppId();
}
