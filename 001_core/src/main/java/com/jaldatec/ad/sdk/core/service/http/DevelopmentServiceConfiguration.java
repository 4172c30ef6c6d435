/*
 * Pairs an app key with fixed test API and tracking hosts, using the https/443 defaults.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class DevelopmentServiceConfiguration extends BaseServiceConfiguration {

	public DevelopmentServiceConfiguration(String appKey) {
		super(appKey, "backend-test.example", "collector-test.example");
	}

}
