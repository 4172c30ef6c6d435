/*
 * Shared HTTP plumbing for the ad API clients. executeRequest is the one path for every call: it
 * appends encoded query parameters, creates the request through the provider and applyDefaults,
 * and signs it with the device token. It then writes the body or parts for POST and PUT and passes
 * the request to checkResponse, which turns any non-200 HTTP status into a typed exception.
 * parseResponse then reads the JSON envelope, checks its own code field, and unwraps the results
 * into a ResponseResult holding one object or a list, plus pagination. Checked exceptions leave
 * checkResponse and parseResponse through SneakyThrows without being declared.
 */
package com.jaldatec.ad.sdk.core.service.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.data.Pagination;
import com.jaldatec.ad.sdk.core.data.ResponseResult;
import com.jaldatec.ad.sdk.core.service.http.exception.ExceptionFactory;
import com.jaldatec.ad.sdk.core.service.http.exception.ForbiddenSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.InvalidRequestSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.ResourceNotFoundException;
import com.jaldatec.ad.sdk.core.service.http.exception.SquarApiException;
import com.jaldatec.ad.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.common.sdk.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BaseApiClient {

    /**
     * Shared across threads, and also used by AdRepository to persist ads. Dates are read and
     * written as year-month-day T hour:minute:second with a numeric zone offset.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

    private AdServiceConfiguration config;
    private AuthHttpRequestProvider requestProvider;
    private UserAgentProvider userAgentProvider;
    /**
     * Used only for the per-request log tag.
     */
    private Random random;

    public BaseApiClient(AdServiceConfiguration config, AuthHttpRequestProvider requestProvider,
                         UserAgentProvider userAgentProvider) {
        this.config = config;
        this.requestProvider = requestProvider;
        this.userAgentProvider = userAgentProvider;
        this.random = new Random();
    }

    protected AdServiceConfiguration getConfig() {
        return config;
    }

    protected String buildTrackingUrl(String path) {
        if (config == null)
            return null;

        StringBuilder builder = new StringBuilder();
        builder.append(config.getTrackScheme());
        builder.append("://");
        builder.append(config.getTrackHost());
        builder.append(":");
        builder.append(config.getTrackPort());
        builder.append(path);

        return builder.toString();
    }

    /**
     * Same shape as buildTrackingUrl, using the API scheme, host and port.
     */
    protected String buildApiUrl(String path) {
        if (config == null)
            return null;

        StringBuilder builder = new StringBuilder();
        builder.append(config.getApiScheme());
        builder.append("://");
        builder.append(config.getApiHost());
        builder.append(":");
        builder.append(config.getApiPort());
        builder.append(path);

        return builder.toString();
    }

    /**
     * Sets 30-second connect and read timeouts. The JSON content type is set only for POST and
     * PUT, the methods that carry a body. Gzip is requested and uncompressed on read.
     */
    protected SignedHttpRequest applyDefaults(SignedHttpRequest request) {
        request.connectTimeout(30000);
        request.readTimeout(30000);
        if (userAgentProvider != null) {
            request.userAgent(userAgentProvider.getUserAgent());
        }
        if (isBodyMethod(request)) {
            request.contentType("application/json");
        }
        request.acceptGzipEncoding();
        request.acceptJson();
        request.uncompress(true);

        return request;
    }

    private SignedHttpRequest createRequest(String urlString, String method) {
        SignedHttpRequest request = requestProvider.createRequest(urlString, method);
        return applyDefaults(request);
    }

    private SignedHttpRequest withBody(SignedHttpRequest request, String body) {
        if (body != null)
            request.send(body);

        return request;
    }

    /**
     * Reads the method back from the connection; returns false when the connection or its method
     * is null.
     */
    private boolean isBodyMethod(SignedHttpRequest request) {
        if (request.getConnection() == null || request.getConnection().getRequestMethod() == null)
            return false;
        return request.getConnection().getRequestMethod().equals("POST") || request.getConnection().getRequestMethod().equals("PUT");
    }

    private void logResponse(SignedHttpRequest response, String body) {
        int requestCode = response.code();
        Ln.d("APICALL %s: %s %s", response.getTag(), requestCode, body);
    }

    /**
     * HttpRequest.ok() is true only for status 200, so any other code, 201 and 204 included,
     * becomes an exception here. An exception from ok() itself counts as not ok and still goes
     * through the status switch. 422 and 400 both map to InvalidRequestSquarException, and codes
     * not listed map to SquarApiException. The elapsed time is measured from entry, so it covers
     * waiting for the status, not the whole call.
     */
    @SneakyThrows
    protected SignedHttpRequest checkResponse(SignedHttpRequest response) {
        long then = System.currentTimeMillis();
        boolean ok = false;

        try {
            ok = response.ok();
        } catch (Exception e) {
            Ln.e(e);
        }

        if (!ok) {
            String body = response.body();
            int code = response.code();

            Ln.d("APICALL %s: %sms %s %s",
                    response.getTag(),
                    System.currentTimeMillis() - then,
                    code,
                    body
            );

            switch (code) {
                case 404:
                    throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
                case 403:
                    throw new ForbiddenSquarException("status code = " + code + " and body = " + body);
                case 401:
                    throw new UnauthorizedSquarException("status code = " + code + " and body = " + body);
                case 422:
                case 400:
                    throw new InvalidRequestSquarException("status code = " + code + " and body = " + body);
                default:
                    throw new SquarApiException("Unexpected response code: " + code + " and body = " + body);
            }
        }
        Ln.d("APICALL %s: %sms %s",
                response.getTag(),
                System.currentTimeMillis() - then,
                response.code());
        return response;
    }

    /**
     * The body is read once and kept for both logging and parsing. The code field inside the JSON
     * decides success, separately from the HTTP status that checkResponse already checked.
     */
    @SneakyThrows
    protected <V> ResponseResult<V> parseResponse(SignedHttpRequest response, Class<V> clazz) {

        String body = response.body();
        JsonElement jsonElement = GSON.fromJson(body, JsonElement.class);
        JsonObject json = jsonElement.getAsJsonObject();

        logResponse(response, body);

        int code = json.get("code").getAsInt();
        switch (code) {
            case 200:
                //success proceed.
                break;
            case 404:
                throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
            default:
                // Each errors entry goes to ExceptionFactory.throwForError, and the first one that
                // throws ends the method. If none throws, SquarApiException carries the whole
                // body.
                if (json.has("errors")) {
                    JsonArray errors = json.get("errors").getAsJsonArray();
                    for (int i = 0; i < errors.size(); i++) {
                        ExceptionFactory.throwForError(errors.get(i).getAsJsonObject());
                    }
                }
                throw new SquarApiException(body);
        }

        JsonObject results = json.get("results").getAsJsonObject();
        Pagination p = null;
        if (results != null && results.has("pagination")) {
            p = GSON.fromJson(results.get("pagination").getAsJsonObject(), Pagination.class);
        }

        V single = null;
        List<V> list = null;
        // An "object" key gives a single result and leaves the list null. Otherwise "objects" must
        // be present, and the single value stays null.
        if (results.has("object")) {
            single = GSON.fromJson(results.get("object").getAsJsonObject(), clazz);
        } else {
            JsonArray objects = results.get("objects").getAsJsonArray();
            list = new ArrayList<V>(objects.size());
            for (int i = 0; i < objects.size(); i++) {
                list.add(GSON.fromJson(objects.get(i), clazz));
            }
        }
        return new ResponseResult<V>(single, list, p);
    }

    protected SignedHttpRequest executeRequest(String urlString, DeviceToken token, String method,
                                               List<NameValuePair> params,
                                               String body,
                                               Part... parts) {
        // Example: params a=1 and b="x y" turn ".../v1/ads/rotation" into
        // ".../v1/ads/rotation?a=1&b=x+y". The query must be added before authorize, which signs
        // the URL path together with its query.
        String paramsString = null;
        if (params != null && !params.isEmpty()) {
            paramsString = URLEncodedUtils.format(params, "utf-8");
        }
        if (paramsString != null) {
            urlString = urlString + "?" + paramsString;
        }

        SignedHttpRequest request = createRequest(urlString, method);
        // A random id below 1000 ties this call's log lines together; ids can repeat across calls.
        int reqId = random.nextInt(1000);
        request.setTag(reqId);
        Ln.d("APICALL %s: %s %s", reqId, method, request.url());

        // A null token sends no Authorization header, as in device registration.
        request.authorize(token);
        if (token != null)
            Ln.d("APICALL %s: Bearer <hidden>", reqId);

        // A body or parts given for GET are dropped; when both are given for POST or PUT, both are
        // written.
        if (isBodyMethod(request)) {
            if (body != null) {
                withBody(request, body);
                Ln.d("APICALL %s: %s", reqId, body);
            }

            if (parts != null && parts.length > 0) {
                for (Part p : parts) {
                    // BaseHttpRequest parts go out as named parts with their path as the value,
                    // and FilePart parts go out as file uploads.
                    if (p instanceof BaseHttpRequest) {
                        BaseHttpRequest sp = (BaseHttpRequest) p;
                        request.part(sp.name, sp.path);
                        Ln.d("APICALL %s: STRING_PART %s %s", reqId, sp.name, sp.path);
                    } else if (p instanceof FilePart) {
                        FilePart fp = (FilePart) p;
                        request.part(fp.name, fp.fileName, fp.contentType, fp.file);
                        Ln.d("APICALL %s: FILE_PART %s %s %s %s", reqId, fp.name, fp.fileName, fp.contentType, fp.file.getName());
                    }
                }
            }
        }

        // The request is returned only once checkResponse accepts its status; checkResponse's
        // exceptions propagate undeclared.
        checkResponse(request);

        return request;
    }

}
