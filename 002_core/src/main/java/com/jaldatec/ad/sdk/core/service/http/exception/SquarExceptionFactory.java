package com.jaldatec.ad.sdk.core.service.http.exception;

import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.util.Map;

public final class SquarExceptionFactory {

    private static final Map<String, Class<? extends SquarApiException>> classesByCode =
            new ExceptionClassMap();

    /**
     * Throws the SquarApiException subclass mapped to the "code" field. It returns normally for
     * null JSON or an unmapped code.
     */
    public static final void raiseFromJson(JsonObject errorJson) {
        try {
            if (errorJson == null) {
                return;
            }
            // A missing "code" member makes get return null, and the resulting
            // NullPointerException is rethrown as is.
            String code = errorJson.get("code").getAsString();
            if (!classesByCode.containsKey(code)) {
                return;
            }
            Class<? extends SquarApiException> clazz = classesByCode.get(code);
            Constructor<? extends SquarApiException> constructor =
                    clazz.getConstructor(JsonObject.class);
            // The new error is caught just below and rethrown unchanged, so callers get it without
            // a throws clause.
            throw constructor.newInstance(errorJson);

        } catch (Throwable thrown) {
            throw sneakyRethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
