/*
 * This is the API error thrown when the error JSON's "code" is "blank". ExceptionFactory maps that
 * code to this class.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

public class BlankSquarException extends SquarApiException {

    public BlankSquarException(JsonObject json) {
        super(json);
    }
}
