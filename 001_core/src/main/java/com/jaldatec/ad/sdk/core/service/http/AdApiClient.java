/*
 * Talks to the ad server: it registers a device, fetches the ad rotation and posts tracking
 * events, using BaseApiClient's request and parsing helpers. Ad fetches and event posts go through
 * sendRequest. When the server rejects the token with 401, sendRequest registers the device again,
 * stores the new token through MyAd.setDeviceToken and retries the call once.
 */
package com.jaldatec.ad.sdk.core.service.http;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.DeviceInfo;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.data.ResponseResult;
import com.jaldatec.ad.sdk.core.service.EventTracker;
import com.jaldatec.ad.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.ad.sdk.core.service.tracking.QueryParams;
import com.jaldatec.common.sdk.util.JsonUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdApiClient extends BaseApiClient implements EventTracker {

    public AdApiClient(AdServiceConfiguration config, AuthHttpRequestProvider httpRequestProvider,
                       UserAgentProvider userAgentProvider) {
        super(config, httpRequestProvider, userAgentProvider);
    }

    /**
     * Builds a client from the configuration and user agent provider that MyAd supplies, with
     * requests created by DefaultAuthHttpRequestProvider.
     */
    public AdApiClient() {
        this(MyAd.getDefaultServiceConfiguration(), new DefaultAuthHttpRequestProvider(),
                MyAd.getDefaultUserAgentProvider());
    }

    /**
     * Register new device on the ad server
     */
    public DeviceToken registerDevice(String appId, DeviceInfo deviceInfo) {
        // Calls executeRequest directly rather than sendRequest, so a 401 here throws instead of
        // triggering another registration. The device info goes into the body as a JSON string
        // value, not as a nested object.
        String url = buildApiUrl("/v1/ad_requests");
        SignedHttpRequest req = executeRequest(
                url,
                null, "POST", null,
                JsonUtils.jsonObject(
                        "app_id", appId,
                        "device", GSON.toJson(deviceInfo)
                ).toString());
        ResponseResult<DeviceToken> response = parseResponse(req, DeviceToken.class);
        DeviceToken token = response.getObject();
        // The returned token is completed with the configured app id, which authorize signs with,
        // and with the device info that was sent.
        token.setAppId(getConfig().getAppId());
        token.setDeviceInfo(deviceInfo);
        return token;
    }

    /**
     * Returns the objects list of the response; the list is null when the server answers with a
     * single object instead.
     */
    public List<Ad> fetchAds(DeviceToken token, QueryParams params) {
        SignedHttpRequest req = sendRequest(
                buildApiUrl("/v1/ads/rotation"),
                token, "GET", params == null ? null : params.getParams(), null
        );

        return parseResponse(req, Ad.class).getObjects();
    }

    @Override
    public void sendEvents(DeviceToken token, List<AdEvent> events) {
        // Each event becomes one JSON object. The whole batch is posted in one request to the
        // tracking host, and the response body is not parsed.
        JSONArray eventsJson = new JSONArray();
        for (AdEvent event : events) {
            eventsJson.put(JsonUtils.jsonObject(
                    "ad_id", event.getAdId(),
                    "action", event.getAction(),
                    "extras", event.getExtras(),
                    "created_at", event.getCreatedAt()
            ));
        }
        JSONObject body = JsonUtils.jsonObject(
                "events", eventsJson
        );
        sendRequest(buildTrackingUrl("/v1/ad_trackers"), token, "POST", null, body.toString());
    }

    /**
     * Retries only once: a second 401 on the retried call propagates to the caller.
     */
    protected SignedHttpRequest sendRequest(String urlString, DeviceToken token, String method,
                                            List<NameValuePair> params, String body,
                                            Part... parts) {
        try {
            return executeRequest(urlString, token, method, params, body, parts);
        } catch (Exception e) {
            // checkResponse throws its exceptions sneakily; only a rejected token is handled here
            if (!(e instanceof UnauthorizedSquarException)) {
                throw e;
            }
            // register the device again and retry with the new token
            DeviceToken newToken = registerDevice(getConfig().getAppId(), MyAd.getDeviceInfo());
            MyAd.setDeviceToken(newToken);
            return executeRequest(urlString, newToken, method, params, body, parts);
        }
    }
}
