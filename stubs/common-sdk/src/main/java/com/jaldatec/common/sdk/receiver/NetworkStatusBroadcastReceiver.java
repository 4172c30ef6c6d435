/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns connectivity changes and shutdown into four callbacks. The last known state is kept for
 * the process, since the system makes a new receiver for each broadcast.
 */
public abstract class NetworkStatusBroadcastReceiver extends BroadcastReceiver {

    private static boolean wasConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            onShutdown();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            if (!connected) {
                onDisconnected();
            } else if (wasConnected) {
                onStayConnected();
            } else {
                onConnected();
            }
            wasConnected = connected;
        }
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onStayConnected();

    public abstract void onShutdown();
}
