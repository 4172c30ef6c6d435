/*
 * Android service that uploads stored tracking events in batches of up to 100 and deletes them
 * once reported. startTracking queues a FlushTask on the shared ThreadPool, and FlushTask calls
 * back into sendPendingEvents. When an upload fails while connected, an RTC_WAKEUP alarm is set
 * with a doubling delay. That alarm's broadcast reaches ReconnectAlarmReceiver, which calls
 * startSync. Start intents with the actions "disconnect", "reconnect" and "ping" change the
 * disconnected flag, which both startTracking and the failure path check.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.AdEventCursorReader;
import com.jaldatec.ad.sdk.core.data.TrackingEventsDbHelper;
import com.jaldatec.ad.sdk.core.service.AdCache;
import com.jaldatec.ad.sdk.core.service.AdEventReporter;
import com.jaldatec.ad.sdk.core.service.http.AdApiClient;
import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.StreamUtils;
import com.jaldatec.common.sdk.util.Strings;
import com.jaldatec.common.sdk.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdTrackingService extends Service {

    // Reconnect alarm intent action
    private static final String reconnectAlarmAction = AdTrackingService.class.getName().concat
            (".RECONNECT_ALARM");

    // Tracking API client
    private AdEventReporter uploader;

    // Receives the reconnect alarm
    private BroadcastReceiver reconnectReceiver = new ReconnectAlarmReceiver(this);

    // Reconnect alarm
    private Intent reconnectIntent = new Intent(reconnectAlarmAction);

    /**
     * Backoff delay in seconds for the next retry alarm. It starts at 5, doubles on each failure
     * and is capped at 600. A "reconnect" intent resets it to 5.
     */
    private int retryDelaySeconds = 5;

    private PendingIntent alarmIntent;

    private Object lock = new Object();

    /**
     * Written from onStartCommand and read from pool threads in startTracking, sendPendingEvents
     * and deleteSentEvents.
     */
    private AtomicBoolean disconnected;

    @Override
    public IBinder onBind(Intent intent) {
        // not used
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        disconnected = new AtomicBoolean(false);
        // The same PendingIntent instance is used for both set and cancel, so cancelAlarm removes
        // exactly the alarm that the failure path schedules.
        alarmIntent = PendingIntent.getBroadcast(this, 0, reconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(reconnectReceiver, new IntentFilter(reconnectAlarmAction));
        // The uploader must be assigned before startTracking, because the FlushTask it queues uses
        // it.
        uploader = new AdApiClient();
        startTracking();
    }

    @Override
    public void onDestroy() {
        cancelAlarm();
        unregisterReceiver(reconnectReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent p_intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so tracking simply resumes.
        if (p_intent == null) {
            startTracking();
            return START_STICKY;
        }

        // While disconnected, startTracking does nothing and a failed upload schedules no alarm.
        // Any pending retry alarm is cancelled here.
        if ("disconnect".equals(p_intent.getAction())) {
            disconnected.set(true);
            cancelAlarm();
            return START_STICKY;
        }
        // Clears the flag and restarts the backoff at 5 seconds before tracking again.
        if ("reconnect".equals(p_intent.getAction())) {
            disconnected.set(false);
            retryDelaySeconds = 5;
            startTracking();
            return START_STICKY;
        }
        // Sent by EventDrainTask after it stores events. It clears the flag but keeps the current
        // backoff.
        if ("ping".equals(p_intent.getAction())) {
            disconnected.set(false);
            startTracking();
            return START_STICKY;
        }

        startTracking();
        return START_STICKY;
    }

    private void cancelAlarm() {
        AlarmManager nextReconnectAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        nextReconnectAlarm.cancel(alarmIntent);
    }

    /**
     * Unless the service is disconnected,
     * begins processing stored events on the thread pool.
     */
    final void startTracking() {
        // Has no effect while disconnected. Otherwise the work runs off the calling thread.
        if (!disconnected.get()) {
            ThreadPool.getInstance().execute(new FlushTask(this));
        }
    }

    /**
     * Sends up to 100 stored tracking events to the server.
     *
     * @return true if a full batch was sent, so more events may be pending
     */
    final boolean sendPendingEvents() {
        Cursor cursor = null;
        try {
            List<AdEvent> events = new ArrayList<AdEvent>();

            SQLiteDatabase db = TrackingEventsDbHelper.getDatabase(this);
            // The order-by string also carries "limit 100 offset 0", so this reads the 100 rows
            // with the lowest _id, oldest first.
            cursor = db.query(
                    "tracking_events",
                    null,
                    null, null, null, null,
                    "_id asc limit 100 offset 0");

            if (!cursor.moveToFirst()) {
                return false;
            }

            do {
                AdEvent event = AdEventCursorReader.fromCursor(cursor);
                events.add(event);
            } while (cursor.moveToNext());

            // Rows are deleted only after reportEvents returns. If it throws, the rows stay in the
            // table and are retried later.
            uploader.reportEvents(MyAd.getDeviceToken(), events);
            deleteSentEvents(events);
            // Exactly 100 rows means the table may still hold more. For example, with 250 rows
            // three passes run, and the last returns false with 50 rows.
            return events.size() >= 100;
        } catch (Exception ex) {
            Ln.e(ex);

            // When disconnected, no alarm is set; a later "reconnect" or "ping" restarts tracking.
            if (disconnected.get()) {
                Ln.i("Tracking failed, disconnected from the internet");
                return false;
            }

            AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);

            // Wall-clock time
            long triggerTime = System.currentTimeMillis() + retryDelaySeconds * 1000;
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);

            // Double the delay after each failed attempt, capped at 10 minutes.
            retryDelaySeconds *= 2;
            // Trace from 5: alarms come at 5, 10, 20, 40, 80, 160 and 320 seconds. 320 doubled is
            // 640, which is capped to 600, and the delay then stays at 600.
            retryDelaySeconds = retryDelaySeconds > 10 * 60 ? 10 * 60 : retryDelaySeconds;

            Ln.i("Tracking failed, will check again in " + retryDelaySeconds + "s");

            return false;
        } finally {
            StreamUtils.closeCursor(cursor);
        }
    }

    private void deleteSentEvents(List<AdEvent> events) {
        if (events != null) {
            List<Long> ids = new ArrayList<Long>();
            for (AdEvent evt : events) {
                ids.add(evt.getInternalId());
            }
            String idsString = Strings.join(",", ids);

            // Builds a clause like "_id IN (3,4,5)" from the internal ids of the reported events.
            String sql = String.format("%s IN (%s)",
                    "_id",
                    idsString);
            SQLiteDatabase db = TrackingEventsDbHelper.getDatabase(this);
            db.delete("tracking_events", sql, null);
        }

        // Runs after every successful upload, including a partial batch.
        if (!disconnected.get()) {
            // refresh cache from remote after all tracking events are sent
            AdCache.getInstance().refreshAds(false,null);
        }
    }

}
