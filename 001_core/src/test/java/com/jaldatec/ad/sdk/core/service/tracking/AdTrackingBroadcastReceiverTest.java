/*
 * Checks that the tracking broadcast receiver turns connectivity changes and shutdown into
 * commands for the tracking service. With no active network, a connectivity broadcast must start
 * the service with "disconnect". Once a Wi-Fi network is connected, the first change gives
 * "reconnect" and the next one gives "ping". Shutdown starts nothing and stops AdTrackingService.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jaldatec.ad.sdk.core.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the action of the next recorded service start, or null if the receiver started
     * nothing. getNextStartedService consumes the entry it returns, so each call only sees starts
     * that have not been read yet.
     */
    private String broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // The receiver runs on the main looper, so the looper must be idled before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void turnsConnectivityChangesAndShutdownIntoTrackingServiceActions() throws Exception {
        SdkTestSupport.initSdk();
        // Drops the starts recorded during initSdk, so the first broadcast's result is not mixed
        // with them.
        shadowOf(app).clearStartedServices();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("disconnect", broadcast(ConnectivityManager.CONNECTIVITY_ACTION));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("reconnect", broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("ping", broadcast(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(null, broadcast(Intent.ACTION_SHUTDOWN));
        assertEquals(AdTrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
