/*
 * Handles the retry alarm broadcast registered by AdTrackingService and restarts its sync, but
 * only once MyAd holds a device token.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.common.sdk.util.Ln;

class AlarmReceiver extends BroadcastReceiver {

    /**
     * This is the service that created and registered this receiver, and startSync is called on
     * it.
     */
    final AdTrackingService service;

    AlarmReceiver(AdTrackingService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Ln.i("Alarm received.");

        if (!MyAd.hasDeviceToken()) {
            // No sync before a device token is present
            return;
        }
        service.startSync();
    }
}
