/*
 * Pairs an app key with fixed production API and tracking hosts, using the https/443 defaults.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class ProductionServiceConfiguration extends BaseServiceConfiguration {

	public ProductionServiceConfiguration(String appKey) {
		super(appKey, "backend.example", "collector.example");
	}

}
