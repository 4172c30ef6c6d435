package com.jaldatec.ad.sdk.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.jaldatec.ad.sdk.core.data.TrackingDatabaseHelper;
import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.jaldatec.ad.sdk.core.service.http.BaseAdServiceConfiguration;
import com.jaldatec.common.sdk.util.TimeUtils;
import com.jaldatec.stubs.adserver.AdServer;
import com.squareup.pollexor.Thumbor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server once, points the SDK at it the way a host app does, and waits for
 * the SDK's background work.
 */
public final class SdkTestSupport {

    public static final String APP_ID = "test-app";
    public static final String THUMBOR_KEY = "test-thumbor-key";

    private static AdServer server;

    private SdkTestSupport() {
    }

    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = AdServer.start(0, 0, THUMBOR_KEY);
            System.setProperty(TimeUtils.NTP_HOST_PROPERTY, "127.0.0.1");
            System.setProperty(TimeUtils.NTP_PORT_PROPERTY, String.valueOf(server.getNtpPort()));
        }
        return server;
    }

    public static BaseAdServiceConfiguration config(int apiPort, int trackPort) {
        return new BaseAdServiceConfiguration(APP_ID, "127.0.0.1", "http", apiPort, "127.0.0.1", "http", trackPort);
    }

    /**
     * MyAd.init against the stand-in with a new rotation, waiting for the registration and the
     * first fetch.
     */
    public static void initSdk() throws Exception {
        resetRotation();
        AdServer s = server();
        final Context app = RuntimeEnvironment.getApplication();
        MyAd.init(app, config(s.getPort(), s.getPort()), Thumbor.create("http://127.0.0.1:" + s.getPort(), THUMBOR_KEY));
        Field syncing = AdRepository.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        AtomicBoolean repositorySyncing = (AtomicBoolean) syncing.get(AdRepository.getInstance());
        waitFor(() -> MyAd.hasDeviceToken() && app.getSharedPreferences("ads_list", 0).getString("ads", null) != null
                && !repositorySyncing.get());
    }

    /**
     * The ad ids of the stored events with this action, oldest first.
     */
    public static List<Long> storedEvents(String action) {
        List<Long> adIds = new ArrayList<>();
        try (Cursor cursor = TrackingDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query(
                "tracking_events", new String[]{"ad_id"}, "action = ?", new String[]{action}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                adIds.add(cursor.getLong(0));
            }
        }
        return adIds;
    }

    /**
     * The rotation is a process-wide singleton; each test starts with a new one.
     */
    public static void resetRotation() throws Exception {
        Field instance = AdRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field lastSyncTime = AdRepository.class.getDeclaredField("lastSyncTime");
        lastSyncTime.setAccessible(true);
        lastSyncTime.set(null, 0L);
    }

    /**
     * Runs the main looper, 10 ms of its clock a turn, until the condition holds; at most 15 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }
}
