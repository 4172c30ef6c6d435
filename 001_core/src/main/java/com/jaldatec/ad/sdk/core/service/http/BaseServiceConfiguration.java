/*
 * Holds an app key plus the scheme, host and port of two endpoints, one for the API and one for
 * tracking. Values are set once by a constructor and read through final getters, so subclasses can
 * pick values but cannot change how they are returned.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class BaseServiceConfiguration implements ServiceConfiguration {

	private String appKey;
	private String apiHost;
	private String apiScheme;
	private int apiPort;
	private String trackHost;
	private String trackScheme;
	private int trackPort;

	public BaseServiceConfiguration(String appKey, String apiHost, String apiScheme, int apiPort, String trackHost, String trackScheme, int trackPort) {
		this.appKey = appKey;
		this.apiHost = apiHost;
		this.apiScheme = apiScheme;
		this.apiPort = apiPort;
		this.trackHost = trackHost;
		this.trackPort = trackPort;
		this.trackScheme = trackScheme;
	}

	/**
	 * Both endpoints get scheme "https" on port 443, so only the key and the two hosts vary.
	 */
	public BaseServiceConfiguration(String appKey, String apiHost, String trackHost) {
		this(appKey, apiHost, "https", 443, trackHost, "https", 443);
	}

	@Override
	public final String getAppKey() {
		return appKey;
	}

	@Override
	public final String getApiHost() {
		return apiHost;
	}

	@Override
	public final int getApiPort() {
		return apiPort;
	}

	@Override
	public final String getApiScheme() {
		return apiScheme;
	}

	@Override
	public final String getTrackHost() {
		return trackHost;
	}

	@Override
	public final int getTrackPort() {
		return trackPort;
	}

	@Override
	public final String getTrackScheme() {
		return trackScheme;
	}

}
