/*
 * Pairs the given API key with fixed production host names for the base service configuration.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class ProductionAdAdServiceConfiguration extends BaseAdServiceConfiguration {

    public ProductionAdAdServiceConfiguration(final String apiKey) {
        super(apiKey, "backend.example", "metrics.example");
    }
}
