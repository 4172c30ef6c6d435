/*
 * This is the unauthorized API error. It is built either from an error JSON object or from a plain
 * message.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

public class UnauthorizedSquarException extends SquarApiException {

    public UnauthorizedSquarException(JsonObject json) {
        super(json);
    }

    public UnauthorizedSquarException(String message) {
        super(message);
    }
}
