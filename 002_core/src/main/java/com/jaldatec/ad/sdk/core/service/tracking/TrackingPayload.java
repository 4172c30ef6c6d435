/*
 * Carries a list of events, which starts empty and non-null, and an Integer result code that may
 * be null.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import java.util.ArrayList;
import java.util.List;

public final class TrackingPayload {

    public List<Filter> events;

        public Integer resultCode;

    public TrackingPayload() {
        super();
        events = new ArrayList<Filter>();
    }
}
