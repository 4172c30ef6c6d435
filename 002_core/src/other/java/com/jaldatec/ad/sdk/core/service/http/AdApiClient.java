/*
 * Talks to the ad API: fetchAds reads the ad rotation from the main server, and reportEvents posts
 * tracking events to the separately configured events server. Both go through
 * sendWithDeviceRegistration, which sends the request via BaseApiClient.createRequest. When the
 * server answers 401, it registers the device to get a new token, stores that token with
 * MyAd.setDeviceToken and retries once. Requests run synchronously on the calling thread.
 */
package com.jaldatec.ad.sdk.core.service.http;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.service.AdEventReporter;
import com.jaldatec.ad.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.ad.sdk.core.service.tracking.QueryParams;
import com.jaldatec.common.sdk.util.JsonUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AdApiClient extends BaseApiClient implements AdEventReporter {

    public AdApiClient() {
        this(MyAd.getDefaultServiceConfiguration(), new DefaultAuthHttpRequestProvider(), MyAd.getDefaultUserAgentProvider());
    }

    private AdApiClient(ServiceConfiguration serviceConfiguration, AuthHttpRequestProvider authHttpRequestProvider, UserAgentProvider userAgentProvider) {
        super(serviceConfiguration, authHttpRequestProvider, userAgentProvider);
    }

    public final List<Ad> fetchAds(DeviceToken token, QueryParams parameters) {
        String urlPath = "/v1/ads/rotation";
        String fetchUrl = this.buildUrl(urlPath);
        String method = "GET";
        // A null QueryParams sends the request with no query string, so only the path is signed.
        List<NameValuePair> params = parameters == null ? null : parameters.params;
        AuthHttpRequest request = this.sendWithDeviceRegistration(fetchUrl, token, method, params, null);
        return BaseApiClient.parseResponse(request, Ad.class).getObjects();
    }

    @Override
    public final void reportEvents(DeviceToken token, List<AdEvent> events) {
        JSONArray eventsArray = new JSONArray();
        // Each event becomes an object with ad_id, action, extras and created_at, and the whole
        // batch goes out as one POST body under the key events.
        for (AdEvent event : events) {
            JSONObject eventJson = JsonUtils.jsonObject(
                    "ad_id", event.getAdId(),
                    "action", event.getAction(),
                    "extras", event.getExtras(),
                    "created_at", event.getCreatedAt()

            );
            eventsArray.put(eventJson);
        }
        String urlPath = "/v1/ad_trackers";
        // Events go to the separately configured events server
        String fetchUrl;
        // Without a configuration the URL stays null, matching what buildUrl does for the main
        // server.
        if (this.configuration == null) {
            fetchUrl = null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(this.configuration.getEventsScheme());
            builder.append("://");
            builder.append(this.configuration.getEventsHost());
            builder.append(":");
            builder.append(this.configuration.getEventsPort());
            builder.append(urlPath);
            fetchUrl = builder.toString();
        }
        String method = "POST";
        List<NameValuePair> params = null;
        JSONObject bodyJson = JsonUtils.jsonObject("events", eventsArray);
        String body = bodyJson.toString();
        AuthHttpRequest request = this.sendWithDeviceRegistration(fetchUrl, token, method, params, body);
    }

    private AuthHttpRequest sendWithDeviceRegistration(String apiUrl, DeviceToken deviceToken, String method, List<NameValuePair> params, String body, RequestPart... requestParts) {
        String deviceUrl;
        AuthHttpRequest request;
        // The registration URL is built up front even when no registration turns out to be needed.
        deviceUrl = this.buildUrl("/v1/ad_devices");
        try {
            // Only a 401 triggers registration; any other failure, or a second 401 on the retry,
            // reaches the caller.
            request = this.createRequest(apiUrl, deviceToken, method, params, body, requestParts);
        } catch (UnauthorizedSquarException err) {
            // Register the device and retry once with the new token
            String uid = MyAd.getDeviceId();
            // Registration is sent unsigned, with the configured publisher id and this device's id
            // as a JSON body, and the token it returns replaces the one passed in for the retry.
            deviceToken = BaseApiClient.parseResponse(
                    this.createRequest(deviceUrl,
                            null,
                            "POST",
                            null,
                            JsonUtils.jsonObject("pub_id", this.configuration.getPublisherId(), "uid", uid).toString()),
                    DeviceToken.class).getObject();
            // The token is tagged with the configured publisher id before it is stored globally
            // for later calls.
            deviceToken.setPublisherId(this.configuration.getPublisherId());
            MyAd.setDeviceToken(deviceToken);
            request = this.createRequest(apiUrl, deviceToken, method, params, body, requestParts);
        }
        return request;
    }
}
