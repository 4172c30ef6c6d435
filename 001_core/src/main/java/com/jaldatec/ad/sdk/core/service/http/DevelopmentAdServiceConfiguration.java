/*
 * Staging configuration: passes the app id and the staging API and tracking hosts to
 * BaseAdServiceConfiguration.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class DevelopmentAdServiceConfiguration extends BaseAdServiceConfiguration {

    public DevelopmentAdServiceConfiguration(String appId) {
        super(appId, "ad-api-staging.example", "ad-track-staging.example");
    }
}
