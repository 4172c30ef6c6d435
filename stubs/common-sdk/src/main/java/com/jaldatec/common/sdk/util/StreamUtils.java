/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.util;

import android.database.Cursor;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
