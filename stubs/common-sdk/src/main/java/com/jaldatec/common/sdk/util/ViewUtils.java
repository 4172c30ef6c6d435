/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.util;

import android.content.Context;
import android.util.TypedValue;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int pixelsFromDips(Context context, float dips) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }

    public static int pixelsFromSps(Context context, float sps) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sps,
                context.getResources().getDisplayMetrics()));
    }
}
