/*
 * Lookup from API error code strings to the exception class created for that code; it holds
 * exactly "taken" and "blank".
 */
package com.jaldatec.ad.sdk.core.service.http.exception;

import java.util.HashMap;

final class ExceptionClassMap extends HashMap<String, Class<? extends SquarApiException>>  {

    ExceptionClassMap() {
        super();
        put("taken", TakenSquarException.class);
        put("blank", BlankSquarException.class);
    }

}
