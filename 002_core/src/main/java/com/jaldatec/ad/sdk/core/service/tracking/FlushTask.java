/*
 * Runnable that makes one upload pass for AdTrackingService. It first tries to sync the NTP time
 * offset, and a failed sync is only logged. It then sends one batch of stored events.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.TimeUtils;

import java.io.IOException;

final class FlushTask implements Runnable {

    final AdTrackingService service;

    FlushTask(AdTrackingService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (!TimeUtils.isNtpOffsetSynced()) {
            try {
                Ln.i("Haven't synced time with NTP server yet. Doing it now...");
                TimeUtils.syncNtpTimestampOffset();
            } catch (IOException ioe) {
                Ln.w(ioe, "Failed to sync time from NTP server");
            }
        }

        // A true result means a full batch went out and more rows may remain, so it pauses five
        // seconds and calls startSync on the service.
        if (service.sendPendingEvents()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Ln.w(e);
            }
            service.startSync();
        }
    }
}
