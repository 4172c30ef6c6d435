package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.common.sdk.util.Ln;

final class ReconnectAlarmReceiver extends BroadcastReceiver {

    final AdTrackingService service;

    ReconnectAlarmReceiver(AdTrackingService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Ln.i("Alarm received.");

        // A retry runs only once a device token exists; without one, the alarm is ignored.
        if (!MyAd.hasDeviceToken()) {
            return;
        }

        service.startSync();
    }
}
