/*
 * Collects ad events from any thread into an in-memory queue and drains them on one background
 * worker. The worker writes batches of up to 100 events to the local store, then pings
 * AdTrackingService to upload them. getInstance returns one shared instance. enqueue only adds to
 * the queue, so events wait there until init has supplied a Context and started the worker.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.Context;
import android.content.Intent;

import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.AdEventStore;
import com.jaldatec.common.sdk.async.ThreadPool;
import com.jaldatec.common.sdk.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdEventTracker {

    ThreadPool executor;
    private Context context;
    private static Object instanceLock = new Object();
    /**
     * It is volatile so the unlocked first check in getInstance sees a fully built instance. The
     * lock is taken only while the instance is still null.
     */
    private static volatile AdEventTracker instance;
    private final Object initLock = new Object();
    /**
     * This queue is unbounded and is shared between enqueue callers and the worker thread.
     */
    final LinkedBlockingQueue<AdEvent> queue = new LinkedBlockingQueue<AdEvent>();

    public static AdEventTracker getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AdEventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Null events are ignored. Adding never blocks, because the queue has no capacity limit.
     */
    public void enqueue(AdEvent event) {
        if (event != null) {
            queue.add(event);
        }
    }

    public void init(Context context) {
        // Keeps the application context, so a passed-in Activity is not held. Each call replaces
        // the context, even when the worker is already running.
        this.context = context == null ? null : context.getApplicationContext();

        if (executor == null) {
            synchronized (initLock) {
                // This is checked again under initLock, so two concurrent init calls start only
                // one worker.
                if (executor == null) {
                    startWorker();
                }
            }
        }
    }

    private void startWorker() {
        //Is worker is running, stopWorker();
        stopWorker();

        //Start new worker thread;
        executor = new ThreadPool(1, "AdEasyTracker");
        // The runnable loops while its executor is alive. Each pass builds one batch, stores it,
        // and then starts over with an empty list.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    List<AdEvent> events = new ArrayList<AdEvent>(100);

                    while (executor != null && !executor.isShutdown()) {

                        try {
                            events.clear();
                            // A batch closes at 100 events, or earlier once the queue goes quiet.
                            while (events.size() < 100) {

                                //Allow to receive events and make a batch during 100 millis, then store them into the DB;
                                AdEvent event = queue.poll(100, TimeUnit.MILLISECONDS);
                                // With a partial batch, a 100 ms gap flushes it now. With an empty
                                // batch, take blocks until the next event, so an idle worker does
                                // not poll. Example: 30 events arrive and then nothing. Thirty
                                // polls succeed, the 31st times out after 100 ms, and those 30 are
                                // stored.
                                if (event == null) {

                                    if (!events.isEmpty()) {
                                        break;
                                    }
                                    event = queue.take();
                                }
                                events.add(event);
                            }
                            storeEvents(events);

                        } catch (InterruptedException e) {
                            // An interrupt is logged and the loop continues while the executor is
                            // still running.
                            Ln.w(e, "Failed to process events");
                        }
                    }
                } finally {
                    // This runs when the loop ends or an unchecked throwable escapes it. Because
                    // executor becomes null, a later init can start a new worker.
                    stopWorker();
                }
            }
        });
    }

    /**
     * Shuts the pool down, waits for it, and then nulls executor. This ends the worker loop's
     * condition and lets init start a fresh worker.
     */
    final void stopWorker() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownAndAwaitTermination();
            executor = null;
        }
    }

    /**
     * Writes the batch to the local store and then starts AdTrackingService with "ping" so the
     * rows get uploaded. Exceptions are logged rather than rethrown, which keeps the worker loop
     * alive.
     */
    private void storeEvents(List<AdEvent> events) {
        try {
            AdEventStore.insertEvents(context, events);

            if (events != null && !events.isEmpty()) {
                Intent ping = new Intent(context, AdTrackingService.class);
                ping.setAction("ping");
                context.startService(ping);
            }
        } catch (Exception e) {
            Ln.e(e, "Failed to store SquarTrackingEvent(s) into local DB");
        }
    }
}
