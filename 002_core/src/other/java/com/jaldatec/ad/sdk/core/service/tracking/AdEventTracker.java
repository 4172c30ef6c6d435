/*
 * Process-wide entry point for recording ad events. enqueue puts events on an unbounded in-memory
 * queue. init starts one background thread running EventDrainTask, which drains that queue into
 * the local database using appContext. executor is shared state: the drain loop runs only while it
 * is non-null and not shut down.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import android.content.Context;

import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.common.sdk.util.ThreadPool;

import java.util.concurrent.LinkedBlockingQueue;

public final class AdEventTracker {

    private static volatile AdEventTracker instance;

    private static Object instanceLock = new Object();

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

    final LinkedBlockingQueue<AdEvent> eventQueue = new LinkedBlockingQueue<AdEvent>();

    Context appContext;

    private final Object threadLock = new Object();

    ThreadPool executor;

    public final void enqueue(AdEvent event) {
        if (event != null) {
            // Null events are dropped. The queue is unbounded, so add does not fail for lack of
            // capacity.
            eventQueue.add(event);
        }
    }

    /**
     * Initializes the thread which contains the tracking logic.
     */
    public final void init(Context p_context) {
        // The application context is kept rather than the caller's context. A null argument leaves
        // it null.
        appContext = p_context == null ? null : p_context.getApplicationContext();
        if (executor == null) {
            synchronized (threadLock) {
                if (executor == null) {
                    shutdownExecutor();
                    // Only the first successful call creates the pool and drain task. Later calls
                    // only replace appContext.
                    executor = new ThreadPool(1, "AdEasyTracker");
                    executor.execute(new EventDrainTask(this));
                }
            }
        }
    }

    /**
     * Waits for termination and then clears executor. That ends the drain loop's while condition.
     */
    final void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownAndAwaitTermination();
            executor = null;
        }
    }

}
