/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public final class Strings {

    private Strings() {
    }

    public static String join(String delimiter, Object... items) {
        return join(delimiter, Arrays.asList(items));
    }

    public static String join(String delimiter, Collection<?> items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first letter; null and empty strings come back as they were.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }
}
