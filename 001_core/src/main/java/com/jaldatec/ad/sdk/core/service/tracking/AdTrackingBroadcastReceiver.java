/*
 * Forwards network state changes to AdTrackingService as start intents. Disconnect, reconnect and
 * still-connected each send an action, and shutdown stops the service. Every callback returns
 * quietly while MyAd has no context.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.Context;
import android.content.Intent;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.common.sdk.receiver.NetworkStatusBroadcastReceiver;

public class AdTrackingBroadcastReceiver extends NetworkStatusBroadcastReceiver {

    @Override
    public void onDisconnected() {
        Context context = MyAd.getContext();
        if (context == null) return;

        Intent intent = new Intent(context, AdTrackingService.class);
        // The service sets its disconnected flag and cancels its retry alarm without syncing.
        intent.setAction("disconnect");
        context.startService(intent);
    }

    @Override
    public void onConnected() {
        Context context = MyAd.getContext();
        if (context == null) return;

        Intent intent = new Intent(context, AdTrackingService.class);
        // Besides syncing, "reconnect" resets the service's retry delay to 5 seconds. "ping" does
        // not reset it.
        intent.setAction("reconnect");
        context.startService(intent);
    }

    @Override
    public void onStayConnected() {
        Context context = MyAd.getContext();
        if (context == null) return;

        Intent intent = new Intent(context, AdTrackingService.class);
        // "ping" clears the disconnected flag and starts a sync without touching the retry delay.
        intent.setAction("ping");
        context.startService(intent);
    }

    @Override
    public void onShutdown() {
        Context context = MyAd.getContext();
        if (context == null) return;
        context.stopService(new Intent(context, AdTrackingService.class));
    }
}
