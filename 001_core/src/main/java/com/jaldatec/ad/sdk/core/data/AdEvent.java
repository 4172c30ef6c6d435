package com.jaldatec.ad.sdk.core.data;

import com.jaldatec.common.sdk.util.TimeUtils;

import org.json.JSONObject;

import java.util.Date;

/**
 * A view or click of an ad, stored in tracking_events until it is sent.
 */
public class AdEvent {

    long internalId;
    long adId;
    String action;
    JSONObject extras;
    Date createdAt;

    AdEvent() {
    }

    AdEvent(long adId, String action) {
        this.adId = adId;
        this.action = action;
        this.createdAt = new Date(TimeUtils.currentTimeMillis());
    }

    /**
     * The row id in tracking_events; 0 before the event is stored.
     */
    public long getInternalId() {
        return internalId;
    }

    public long getAdId() {
        return adId;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
