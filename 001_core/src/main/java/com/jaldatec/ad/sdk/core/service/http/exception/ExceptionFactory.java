/*
 * Turns an API error JSON object into a thrown exception. The "code" field picks the class from a
 * static code-to-class map, and the class is built by reflection through its JsonObject
 * constructor. A null object or an unmapped code returns without throwing.
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class ExceptionFactory {

    private static final Map<String, Class<? extends SquarApiException>> errorClasses = new HashMap<String, Class<? extends SquarApiException>>() {{
        put("taken", TakenSquarException.class);
        put("blank", BlankSquarException.class);
    }};

    public static final void throwForError(JsonObject json) {
        try {
            if (json != null) {
                // An object with no "code" key makes getAsString throw NullPointerException. That
                // exception is caught below and rethrown unchanged.
                String code = json.get("code").getAsString();
                if (errorClasses.containsKey(code)) {
                    throw errorClasses.get(code).getConstructor(JsonObject.class).newInstance(json);
                }
            }
        } catch (Throwable t) {
            // The exception thrown above is caught here too. It passes through rethrow, so the
            // checked SquarApiException reaches the caller unwrapped, as do reflection failures.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable escape without a throws clause. The
     * declared return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
