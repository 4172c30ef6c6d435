/*
 * Production configuration: passes the app id and the production API and tracking hosts to
 * BaseAdServiceConfiguration.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class ProductionAdServiceConfiguration extends BaseAdServiceConfiguration {

    public ProductionAdServiceConfiguration(String appId) {
        super(appId, "ad-api.example", "ad-track.example");
    }
}
