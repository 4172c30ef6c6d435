/*
 * Contract for sending a batch of ad events under a device token.
 */
package com.jaldatec.ad.sdk.core.service;

import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.DeviceToken;

import java.util.List;

public interface EventTracker {
    void sendEvents(DeviceToken deviceToken, List<AdEvent> events);
}
