/*
 * Read-only access to an app key and the scheme, host and port of two endpoints.
 */
package com.jaldatec.ad.sdk.core.service.http;

public interface ServiceConfiguration {

	String getApiScheme();
	String getAppKey();
	String getApiHost();
	int getApiPort();

	String getTrackScheme();
	String getTrackHost();
	int getTrackPort();

}
