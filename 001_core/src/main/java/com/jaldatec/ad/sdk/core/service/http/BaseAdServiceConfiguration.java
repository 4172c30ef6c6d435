package com.jaldatec.ad.sdk.core.service.http;

/**
 * Endpoints of the ad API and tracking servers, with the app id as the app key.
 */
public class BaseAdServiceConfiguration extends BaseServiceConfiguration implements AdServiceConfiguration {

    public BaseAdServiceConfiguration(String appId, String apiHost, String apiScheme, int apiPort,
                                      String trackHost, String trackScheme, int trackPort) {
        super(appId, apiHost, apiScheme, apiPort, trackHost, trackScheme, trackPort);
    }

    public BaseAdServiceConfiguration(String appId, String apiHost, String trackHost) {
        super(appId, apiHost, trackHost);
    }

    @Override
    public String getAppId() {
        return getAppKey();
    }
}
