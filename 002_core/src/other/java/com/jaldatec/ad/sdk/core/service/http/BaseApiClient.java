/*
 * Provides the shared HTTP layer for the API clients. It builds server URLs from the service
 * configuration, creates and sends signed JSON requests, turns HTTP failures into typed exceptions
 * and unpacks the JSON response envelope. A subclass calls createRequest, which sends the request
 * and checks its status, then passes the returned request to parseResponse to read the body. A
 * random tag per request ties together the debug log lines of one call.
 */
package com.jaldatec.ad.sdk.core.service.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.data.Pagination;
import com.jaldatec.ad.sdk.core.data.ResponseResult;
import com.jaldatec.ad.sdk.core.service.http.exception.ForbiddenSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.InvalidRequestSquarException;
import com.jaldatec.ad.sdk.core.service.http.exception.ResourceNotFoundException;
import com.jaldatec.ad.sdk.core.service.http.exception.ResponseError;
import com.jaldatec.ad.sdk.core.service.http.exception.SquarExceptionFactory;
import com.jaldatec.ad.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.common.sdk.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class BaseApiClient {

    /**
     * Dates use an ISO-like pattern with a numeric zone offset; AdCache uses this same instance to
     * persist ads.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

    private Random random;
    ServiceConfiguration configuration;
    private AuthHttpRequestProvider authProvider;
    private UserAgentProvider userAgentProvider;

    public BaseApiClient(ServiceConfiguration serviceConfig, AuthHttpRequestProvider httpRequestProvider, UserAgentProvider userAgentProvider1) {
        this.configuration = serviceConfig;
        this.authProvider = httpRequestProvider;
        this.userAgentProvider = userAgentProvider1;
        this.random = new Random();
    }

    protected final String buildUrl(String urlPath) {
        if (this.configuration == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(this.configuration.getScheme());
        builder.append("://");
        builder.append(this.configuration.getHost());
        builder.append(":");
        builder.append(this.configuration.getPort());
        builder.append(urlPath);
        return builder.toString();
    }

    private static boolean hasBody(AuthHttpRequest request) {
        // Only POST and PUT requests carry a body
        if (request.getConnection() != null && request.getConnection().getRequestMethod() != null) {

            if (!request.getConnection().getRequestMethod().equals(HttpRequest.METHOD_POST)
                    && !request.getConnection().getRequestMethod().equals(HttpRequest.METHOD_PUT)) {
                return false;
            } else {
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Reading ok() makes the request run and fetch its status. This library's ok() is true only
     * for 200, so other 2xx codes also end in ResponseError. An exception from ok() is logged and
     * the request is treated as failed.
     */
    private static AuthHttpRequest checkResponse(AuthHttpRequest request) {
        long start;
        start = System.currentTimeMillis();
        boolean ok = false;
        try {
            ok = request.ok();
        } catch (Exception err) {
            Ln.e(err);
        }
        if (!ok) {
            String body = request.body();
            int code = request.code();
            Ln.d("APICALL %s: %sms %s %s", request.getTag(), System.currentTimeMillis() - start, code, body);
            // A 401 becomes UnauthorizedSquarException, which AdApiClient catches to register the
            // device and retry.
            switch (code) {
                case 404:
                    throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
                case 401:
                    throw new UnauthorizedSquarException("status code = " + code + " and body = " + body);
                case 403:
                    throw new ForbiddenSquarException("status code = " + code + " and body = " + body);
                case 400:
                case 422:
                    throw new InvalidRequestSquarException("status code = " + code + " and body = " + body);
                default:
                    throw new ResponseError("Unexpected response code: " + code + " and body = " + body);
            }
        } else {
            Ln.d("APICALL %s: %sms %s", request.getTag(), System.currentTimeMillis() - start, request.code());
            return request;
        }
    }

    /**
     * Expects an envelope with a numeric code and, on success, a results object that holds either
     * a single object or an objects array, plus optional pagination.
     */
    protected static <V> ResponseResult<V> parseResponse(AuthHttpRequest request, Class<V> valueType) {
        String body = request.body();
        JsonObject json = ((JsonElement) GSON.fromJson(body, JsonElement.class)).getAsJsonObject();
        Ln.d("APICALL %s: %s %s", request.getTag(), request.code(), body);
        int code = json.get("code").getAsInt();
        // A non-200 code in the body is an error even when the HTTP status was 200. Each entry of
        // errors is handed to SquarExceptionFactory, and if the loop finishes, a ResponseError
        // carrying the body is thrown.
        if (code != 200) {
            if (code == 404) {
                throw new ResourceNotFoundException("status code = " + code + " and body = " + body);
            }
            if (json.has("errors")) {
                JsonArray errors = json.get("errors").getAsJsonArray();
                for (int i = 0; i < errors.size(); i++) {
                    JsonObject error = errors.get(i).getAsJsonObject();
                    SquarExceptionFactory.raiseFromJson(error);
                }
            }
            throw new ResponseError(body);
        }

        JsonObject data = json.get("results").getAsJsonObject();
        Pagination pagination = null;
        if (data != null && data.has("pagination")) {
            JsonObject jsonPagination = data.get("pagination").getAsJsonObject();
            pagination = GSON.fromJson(jsonPagination, Pagination.class);
        }
        V object = null;
        List<V> objects = null;
        // Exactly one of object and objects ends up non-null, chosen by whether results has an
        // object key.
        if (data.has("object")) {
            JsonObject jsonResult = data.get("object").getAsJsonObject();
            object = GSON.fromJson(jsonResult, valueType);
        } else {
            JsonArray jsonResults = data.get("objects").getAsJsonArray();
            objects = new ArrayList<V>(jsonResults.size());
            for (int i = 0; i < jsonResults.size(); i++) {
                objects.add(GSON.fromJson(jsonResults.get(i), valueType));
            }
        }
        return new ResponseResult<>(object, objects, pagination);
    }

    protected final AuthHttpRequest createRequest(String urlPath, DeviceToken deviceToken, String method, List<NameValuePair> params, String body, RequestPart... requestParts) {
        // Parameters are URL-encoded as UTF-8 into the query string, which has to be in place
        // before authorize signs the path and query.
        String urlQueryString = params == null || params.isEmpty() ? null : URLEncodedUtils.format(params, "utf-8");
        String url = urlQueryString == null ? urlPath : urlPath + "?" + urlQueryString;
        AuthHttpRequest request = this.authProvider.create(url, method);
        // Uses 30-second connect and read timeouts.
        request.connectTimeout(30000);
        request.readTimeout(30000);
        if (this.userAgentProvider != null) {
            request.userAgent(this.userAgentProvider.getUserAgent());
        }
        // The content type is set only for POST and PUT, the methods that later send a body.
        if (BaseApiClient.hasBody(request)) {
            request.contentType("application/json");
        }
        request.acceptGzipEncoding();
        request.acceptJson();
        request.uncompress(true);
        // A tag from 0 to 999 marks this call's log lines; it is not unique, so concurrent calls
        // can share one.
        int tag = this.random.nextInt(1000);
        request.setTag(tag);
        Ln.d("APICALL %s: %s %s", tag, method, request.url());
        // Headers, the signature included, are set before send, since the connection takes no more
        // headers once the body is being written.
        request.authorize(deviceToken);
        if (deviceToken != null) {
            Ln.d("APICALL %s: %s %s", tag, "Bearer", "[hidden]");
        }
        // The body and parts are written only for POST and PUT; for other methods they are dropped
        // without notice.
        if (BaseApiClient.hasBody(request)) {
            if (body != null) {
                request.send(body);
                Ln.d("APICALL %s: %s", tag, body);
            }
            // Only HttpParams and FilePart parts are sent; other RequestPart types are skipped.
            if (requestParts != null && requestParts.length > 0) {
                RequestPart[] parts = requestParts;
                int length = requestParts.length;
                for (int i = 0; i < length; ++i) {
                    RequestPart requestPart = parts[i];
                    if (requestPart instanceof HttpParams) {
                        HttpParams httpParams = (HttpParams) requestPart;
                        request.part(httpParams.name, httpParams.payload);
                        Ln.d("APICALL %s: STRING_PART %s %s", tag, httpParams.name, httpParams.payload);
                    } else if (requestPart instanceof FilePart) {
                        FilePart filePart = (FilePart) requestPart;
                        request.part(filePart.name, filePart.fileName, filePart.contentType, filePart.file);
                        Ln.d("APICALL %s: FILE_PART %s %s %s %s", tag, filePart.name, filePart.fileName, filePart.contentType, filePart.file.getName());
                    }
                }
            }
        }
        // Runs the request and throws on any non-200 status; on success the same request is
        // returned for parseResponse to read.
        checkResponse(request);
        return request;
    }
}
