/*
 * This is the not-found API error. It is built either from an error JSON object or from a plain
 * message.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

public class ResourceNotFoundException extends SquarApiException {

    public ResourceNotFoundException(JsonObject json) {
        super(json);
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
