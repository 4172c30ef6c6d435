/*
 * Pairs the given API key with fixed test host names for the base service configuration.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class DevelopmentAdAdServiceConfiguration extends BaseAdServiceConfiguration {

    public DevelopmentAdAdServiceConfiguration(final String apiKey) {
        super(apiKey, "backend-test.example", "metrics-test.example");
    }
}
