/*
 * Exception for the "taken" error code whose extra data is a list of suggestion strings read from
 * the error JSON. getExtra narrows the superclass value to that list type.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class TakenSquarException extends SquarApiException {

    public TakenSquarException(JsonObject json) {
        super(json);
    }

    /**
     * Reads each element of "suggestions" as a string and returns an empty list when the key is
     * absent. A present but non-array value makes getAsJsonArray throw.
     */
    @Override public List<String> parseExtra(JsonObject json) {
        List<String> extra = new ArrayList<String>();
        JsonArray suggestions = null;

        if (json.has("suggestions")) {
            suggestions = json.get("suggestions").getAsJsonArray();
        }
        if (suggestions == null) {
            return extra;
        }
        for (int i = 0; i < suggestions.size(); i++) {
            extra.add(suggestions.get(i).getAsString());
        }
        return extra;
    }

    @Override
    public List<String> getExtra() {
        return (List<String>) super.getExtra();
    }

}
