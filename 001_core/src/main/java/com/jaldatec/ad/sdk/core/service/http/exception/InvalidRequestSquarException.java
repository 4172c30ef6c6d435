/*
 * This is the malformed-request API error. It is built either from an error JSON object or from a
 * message prefixed with a missing-or-malformed-parameter text.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

public class InvalidRequestSquarException extends SquarApiException {

    public InvalidRequestSquarException(JsonObject json) {
        super(json);
    }

    public InvalidRequestSquarException(String message) {
        super(String.format("A required parameter was missing or a parameter was malformed: %s", message));
    }
}
