/*
 * This is a checked IOException that carries the fields of an API error object: resource, field,
 * code, message and an optional extra value. Subclasses only choose the error kind. parseExtra is
 * the hook that turns the "extra" object into a value, and here it returns null.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

import java.io.IOException;

public class SquarApiException extends IOException {

    private String mResource;
    private String mField;
    private String mCode;
    private String mMessage;
    private Object mExtra;

    public SquarApiException(JsonObject json) {
        super();
        if (json != null) {
            mResource = json.has("resource") ? json.get("resource").getAsString() : null;
            // "code" is read without a has() check, so an object missing it throws
            // NullPointerException. The other keys fall back to null.
            mCode = json.get("code").getAsString();
            mMessage = json.has("message") ? json.get("message").getAsString() : null;
            mField = json.has("field") ? json.get("field").getAsString() : null;
            if (json.has("extra")) {
                // This is an overridable call made from the constructor, so a subclass override
                // runs before that subclass's own fields are initialised.
                mExtra = parseExtra(json.get("extra").getAsJsonObject());
            }
        }
    }

    public SquarApiException(String message) {
        super(message);
        mMessage = message;
    }

    public String getResource() {
        return mResource;
    }

    public String getField() {
        return mField;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * It returns mMessage rather than the superclass message. For the JSON constructor, super()
     * has no message, so this field is the only source.
     */
    @Override
    public String getMessage() {
        return mMessage;
    }

    public Object getExtra() {
        return mExtra;
    }

    public Object parseExtra(JsonObject json) {
        return null;
    }
}
