/*
 * Background loop started by AdEventTracker.init that moves queued AdEvents into the
 * tracking_events table in batches of up to 100. It waits without limit for the first event of a
 * batch. It then collects more until 100 are gathered or none arrives within 100 ms. Each batch is
 * written in one transaction, and the service is then sent a "ping" start intent so that FlushTask
 * uploads the new rows.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.AdEventColumns;
import com.jaldatec.ad.sdk.core.data.TrackingEventsDbHelper;
import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class EventDrainTask implements Runnable {
    final AdEventTracker tracker;

    EventDrainTask(final AdEventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        try {
            List<AdEvent> eventsToSave = new ArrayList<AdEvent>(100);
            // Stops once shutdownExecutor has nulled or shut down the tracker's executor.
            while (tracker.executor != null && !tracker.executor.isShutdown()) {
                try {
                    eventsToSave.clear();
                    while (eventsToSave.size() < 100) {
                        AdEvent event = null;

                        // Wait briefly for further events so they are stored in one batch
                        if ((event = tracker.eventQueue.poll(100L, TimeUnit.MILLISECONDS)) == null) {
                            // Example: three events arrive close together and the fourth poll
                            // times out after 100 ms, so the three are stored. With an empty batch
                            // it blocks on take instead of spinning.
                            if (eventsToSave.isEmpty()) {
                                // block indefinitely for the next event
                                event = tracker.eventQueue.take();
                            } else {
                                // there are events to save, don't block.
                                break;
                            }
                        }
                        eventsToSave.add(event);
                    }
                    // Called with at least one event, because an empty batch never leaves the
                    // inner loop.
                    storeEvents(tracker, eventsToSave);
                } catch (InterruptedException e) {
                    Ln.w(e, "Failed to process events");
                }
            }
        } finally {
            // Runs whether the loop ends normally or with an unexpected throwable.
            tracker.shutdownExecutor();
        }
    }

    private static final void storeEvents(AdEventTracker tracker, List<AdEvent> events) {
        try {
            Context ctx = tracker.appContext;
            if (events == null || events.size() == 0) {
                return;
            }
            SQLiteDatabase sqlDb = TrackingEventsDbHelper.getDatabase(ctx);
            // All inserts share one transaction. An exception before setTransactionSuccessful
            // rolls back the whole batch, and the outer catch only logs it, so that batch is not
            // stored.
            sqlDb.beginTransaction();
            try {
                for (AdEvent event : events) {
                    if (event != null) {
                        ContentValues values = new ContentValues();
                        values.put("ad_id", event.getAdId());
                        values.put("action", event.getAction());
                        if (event.getCreatedAt() != null) {
                            values.put("created_at", event.getCreatedAt().getTime());
                        } else {
                            // Events with no creation time get the current time from TimeUtils.
                            values.put("created_at", TimeUtils.currentTimeMillis());
                        }
                        values.put("extras", event.getExtrasAsString());

                        //sanity check
                        for (String requiredColumn : AdEventColumns.getColumnNames()) {
                            // Every name returned by AdEventColumns.getColumnNames must have been
                            // put above, or the batch is aborted.
                            if (!values.containsKey(requiredColumn)) {
                                throw new IllegalArgumentException("Missing required column: " + requiredColumn);
                            }
                        }

                        sqlDb.insert("tracking_events", null, values);
                    }
                }
                sqlDb.setTransactionSuccessful();
            } finally {
                sqlDb.endTransaction();
            }

            // after storing something, we poke the service
            // with a ping intent to trigger disk reads and dispatches
            Intent intent = new Intent(tracker.appContext, AdTrackingService.class);
            intent.setAction("ping");
            tracker.appContext.startService(intent);
        } catch (Exception e) {
            Ln.e(e,"Failed to store SquarTrackingEvent(s) into local DB");
        }
    }

}
