/*
 * This is the forbidden-access API error. It is built either from an error JSON object or from a
 * message given a rate-limit prefix.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

public class ForbiddenSquarException extends SquarApiException {

    public ForbiddenSquarException(JsonObject json) {
        super(json);
    }

    public ForbiddenSquarException(String message) {
        super(String.format("Rate limit for this hour exceeded: %s", message));
    }
}
