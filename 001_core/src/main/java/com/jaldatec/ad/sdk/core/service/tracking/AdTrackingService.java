/*
 * Uploads locally stored tracking events to the API in batches of up to 100, oldest first, and
 * deletes each batch once it is sent. Start intents toggle a disconnected flag and start a sync on
 * the shared ThreadPool. A full batch triggers another sync after 5 seconds. A failed send sets an
 * alarm that broadcasts reconnectAction to AlarmReceiver, which calls startSync again. The retry
 * delay doubles from 5 seconds up to 600. While disconnected, syncs are skipped and no retries are
 * scheduled.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.AdEventStore;
import com.jaldatec.ad.sdk.core.data.TrackingDatabaseHelper;
import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.jaldatec.ad.sdk.core.service.EventTracker;
import com.jaldatec.ad.sdk.core.service.http.AdApiClient;
import com.jaldatec.common.sdk.async.ThreadPool;
import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.StreamUtils;
import com.jaldatec.common.sdk.util.Strings;
import com.jaldatec.common.sdk.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdTrackingService extends Service {

    /**
     * Derived from the class name. Both the alarm PendingIntent and the runtime receiver filter
     * use this one action.
     */
    private static final String reconnectAction = AdTrackingService.class.getName().concat(".RECONNECT_ALARM");
    private Intent reconnectIntent = new Intent(reconnectAction);
    /**
     * This is the delay for the next retry alarm. Only a "reconnect" start resets it to 5; a
     * successful send leaves it unchanged.
     */
    private int backoffSeconds = 5;
    private EventTracker trackingClient;
    private BroadcastReceiver alarmReceiver = new AlarmReceiver(this);
    private PendingIntent alarmPendingIntent;
    private Object lock = new Object();
    /**
     * It is atomic because start commands set it while pool threads read it during sync and retry.
     */
    private AtomicBoolean disconnected;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        disconnected = new AtomicBoolean(false);

        // Request code 0 with FLAG_UPDATE_CURRENT yields one reusable PendingIntent. Setting an
        // alarm replaces any earlier one, and cancelAlarm removes it.
        alarmPendingIntent = PendingIntent.getBroadcast(this, 0, reconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The receiver is registered only while the service exists, so an alarm that fires after
        // onDestroy reaches no receiver.
        registerReceiver(alarmReceiver, new IntentFilter(reconnectAction));

        trackingClient = new AdApiClient();
        startSync();
    }

    @Override
    public void onDestroy() {
        // The pending alarm is cancelled before the receiver goes away.
        cancelAlarm();

        unregisterReceiver(alarmReceiver);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_STICKY, so the system may restart the service later with a null
        // intent. That case falls through to a plain sync.
        if (intent != null) {
            if ("disconnect".equals(intent.getAction())) {
                // Disconnect sets the flag and cancels the retry alarm, with no sync attempted.
                disconnected.set(true);

                cancelAlarm();
                return START_STICKY;
            }

            if ("reconnect".equals(intent.getAction())) {
                disconnected.set(false);
                backoffSeconds = 5;
                startSync();
                return START_STICKY;
            }

            if ("ping".equals(intent.getAction())) {
                disconnected.set(false);
                startSync();
                return START_STICKY;
            }
        }

        // Unknown actions and null intents just start a sync, keeping the current flag.
        startSync();
        return START_STICKY;
    }

    private void cancelAlarm() {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.cancel(alarmPendingIntent);
    }

    /**
     * Does nothing while disconnected; otherwise it queues one upload pass on the shared pool. The
     * guard is checked again on every chained call.
     */
    final void startSync() {
        if (!disconnected.get()) {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // An NTP sync is attempted on each pass until TimeUtils reports it synced. A
                    // failure is only logged, and the upload still proceeds.
                    if (!TimeUtils.isNtpOffsetSynced()) {
                        try {
                            Ln.i("Haven't synced time with NTP server yet. Doing it now...");
                            TimeUtils.syncNtpTimestampOffset();
                        } catch (IOException e) {
                            Ln.w(e, "Failed to sync time from NTP server");
                        }
                    }

                    // A full batch was sent, so more events may be waiting
                    if (sendPendingEvents()) {
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            Ln.w(e);
                        }
                        // The next pass re-checks the disconnected flag, so a disconnect during
                        // the pause stops the chain.
                        startSync();
                    }
                }
            });
        }
    }

    /**
     * Sets a wake-up alarm backoffSeconds ahead and then doubles the delay, capped at 600.
     * Repeated failures schedule retries at 5, 10, 20, 40, 80, 160, 320, 600, 600 seconds. The log
     * shows the delay that the next failure will use.
     */
    private void scheduleRetry() {
        if (disconnected.get()) {
            Ln.i("Tracking failed, disconnected from the internet");
            return;
        }

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backoffSeconds * 1000,
                alarmPendingIntent);

        backoffSeconds = backoffSeconds * 2;
        backoffSeconds = backoffSeconds > 600 ? 600 : backoffSeconds;
        Ln.i("Tracking failed, will check again in " + backoffSeconds + "s");
    }

    /**
     * Returns true only when a full batch was sent and deleted. An empty table, a short batch, or
     * any failure returns false and ends the chained syncs.
     */
    final boolean sendPendingEvents() {
        Cursor cursor = null;
        try {
            List<AdEvent> events = new ArrayList<AdEvent>();
            // The orderBy argument also carries the limit, so at most the 100 lowest _id rows are
            // read.
            cursor = TrackingDatabaseHelper.getInstance(this).query("tracking_events", null, null, null, null, null, "_id asc limit 100 offset 0");

            // An empty table returns false without scheduling a retry.
            if (!cursor.moveToFirst()) {
                return false;
            }

            do {
                events.add(AdEventStore.fromCursor(cursor));
            } while (cursor.moveToNext());

            // If sending throws, the rows are not deleted, so the same events are read again on
            // retry.
            trackingClient.sendEvents(MyAd.getDeviceToken(), events);

            deleteSentEvents(events);
            // For example, 100 rows read gives true because more may remain, while 37 rows gives
            // false.
            return events.size() >= 100;
        } catch (Exception e) {
            // Any failure schedules a retry
            Ln.e(e);
            scheduleRetry();
            return false;
        } finally {
            StreamUtils.closeCursor(cursor);
        }
    }

    /**
     * Removes the sent rows by internal id, then refreshes ads unless disconnected. Ids 3, 4 and 5
     * produce the clause "_id IN (3,4,5)".
     */
    private void deleteSentEvents(List<AdEvent> sentEvents) {
        if (sentEvents != null) {
            List<Long> ids = new ArrayList<Long>();
            for (AdEvent event : sentEvents) {
                ids.add(event.getInternalId());
            }
            String idsString = Strings.join(",", ids);
            String whereClause = String.format("%s IN (%s)", "_id", idsString);
            TrackingDatabaseHelper.getInstance(this).delete("tracking_events",
                    whereClause, null);
        }

        if (!disconnected.get()) {
            AdRepository.getInstance().fetchAds(false, null);
        }
    }
}
