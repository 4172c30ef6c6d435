/*
 * Network-status receiver that passes each broadcast to its superclass and leaves all four
 * connectivity callbacks empty.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.Context;
import android.content.Intent;

import com.jaldatec.common.sdk.receiver.NetworkStatusBroadcastReceiver;

public class AdTrackingBroadcastReceiver extends NetworkStatusBroadcastReceiver {

    /**
     * Delegates entirely to NetworkStatusBroadcastReceiver, which decides which callback to
     * invoke.
     */
    @Override
    public void onReceive(final Context p_context, final Intent p_intent) {
        super.onReceive(p_context, p_intent);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onStayConnected() {
    }

    @Override
    public void onShutdown() {
    }

}
