/*
 * Runs AdTrackingService under Robolectric against the AdServer and checks what it sends from the
 * local event store and when it retries. storeViews puts events in the store, and then the service
 * is created; in the first test it is also given a "ping" command. waitFor then polls until the
 * server's record for this device and the store agree. The tests expect three things: each event
 * arrives once and is deleted after that; events go in batches of at most 100; and after a failure
 * an alarm starts at 5 s, doubles up to 600 s, returns to 5 s on "reconnect" and is cancelled on
 * "disconnect".
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import static com.jaldatec.ad.sdk.core.SdkTestSupport.storedEvents;
import static com.jaldatec.ad.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.SdkTestSupport;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.AdEvent;
import com.jaldatec.ad.sdk.core.data.AdEventStore;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;
import com.jaldatec.common.sdk.async.ThreadPool;
import com.jaldatec.common.sdk.util.TimeUtils;
import com.jaldatec.stubs.adserver.AdServer;
import com.squareup.pollexor.Thumbor;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        server = SdkTestSupport.server();
    }

    /**
     * Parses ads with ids 1 to count and inserts their view events in one call, so stored ad_id
     * values run 1, 2, … count in that order.
     */
    private void storeViews(int count) {
        List<AdEvent> events = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            events.add(BaseApiClient.GSON.fromJson("{\"id\":" + i + "}", Ad.class).getViewEvent());
        }
        AdEventStore.insertEvents(app, events);
    }

    /**
     * The events the AdServer recorded under this device's token id, in arrival order.
     */
    private List<JsonObject> received() {
        return server.eventsOf(MyAd.getDeviceToken().getId());
    }

    @Test
    public void aPingSyncsTheClockAndSendsEachStoredEventOnceThenDeletesIt() throws Exception {
        storeViews(3);

        // as Android starts the service for the tracker's ping: create, then the "ping" command
        Robolectric.buildService(AdTrackingService.class).create().withIntent(new Intent("ping")).startCommand(0, 1);

        waitFor(() -> received().size() >= 3 && storedEvents("view").isEmpty());
        // both syncs have run once a task queued after them on the shared pool runs
        final CountDownLatch poolDone = new CountDownLatch(1);
        ThreadPool.getInstance().execute(poolDone::countDown);
        assertTrue(poolDone.await(15, TimeUnit.SECONDS));
        // Exactly 3 once the pool is idle shows that no event was sent twice.
        assertEquals(3, received().size());
        assertTrue(TimeUtils.isNtpOffsetSynced());
        // The first event received is ad 1's view, so sending keeps the insertion order.
        assertEquals("view", received().get(0).get("action").getAsString());
        assertEquals(1, received().get(0).get("ad_id").getAsLong());
    }

    @Test
    public void aFullBatchOfAHundredIsSentAgainAfterDeletingOnlyWhatWasSent() throws Exception {
        storeViews(150);

        // Creating the service without any command is enough for it to start sending.
        Robolectric.buildService(AdTrackingService.class).create();

        // the sent rows go in one delete, after the server has them
        waitFor(() -> storedEvents("view").size() < 150);
        // Once fewer than 150 rows remain, the server already holds the whole first batch: 100
        // events, ids 1 to 100. Rows 101 to 150 are still stored.
        assertEquals(100, received().size());
        assertEquals(100, received().get(99).get("ad_id").getAsLong());
        List<Long> left = storedEvents("view");
        assertEquals(50, left.size());
        assertEquals(101L, (long) left.get(0));
        // The remaining 50 are sent as a second batch without any new command.
        waitFor(() -> received().size() == 150 && storedEvents("view").isEmpty());
    }

    /**
     * Rounds the distance to the next alarm to whole seconds; for example, a trigger 4 999 ms
     * ahead gives 5. It needs a scheduled alarm, so callers wait for one first.
     */
    private static long secondsToAlarm(ShadowAlarmManager alarms) {
        return Math.round((alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void retriesWithADoublingAlarmThatReconnectResetsAndDisconnectCancels() throws Exception {
        // Binding port 0 and then closing the socket yields a port with no listener. The test
        // expects every send through it to fail and the event to stay stored.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Re-initialises after setUp's initSdk with a config whose second port is the closed one,
        // while Thumbor images still come from the AdServer's port.
        MyAd.init(app, SdkTestSupport.config(server.getPort(), closedPort),
                Thumbor.create("http://127.0.0.1:" + server.getPort(), SdkTestSupport.THUMBOR_KEY));
        storeViews(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        ServiceController<AdTrackingService> controller = Robolectric.buildService(AdTrackingService.class).create();
        AdTrackingService service = controller.get();
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The first failure schedules the retry 5 s ahead.
        assertEquals(5, secondsToAlarm(alarms));
        // the device has a token: the alarm runs the retry, which fails again and waits twice as long
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> alarms.peekNextScheduledAlarm() != null && secondsToAlarm(alarms) == 10);

        // Each direct call fails again and doubles the last delay: 10 becomes 20, and so on up to
        // 320. The next doubling would give 640, which is capped at 600, and 600 then stays 600.
        for (long expected : new long[]{20, 40, 80, 160, 320, 600, 600}) {
            service.sendPendingEvents();
            assertEquals(expected, secondsToAlarm(alarms));
        }

        controller.withIntent(new Intent("reconnect")).startCommand(0, 1);
        // "reconnect" retries at once and, on failing, schedules the next alarm 5 s out again
        // instead of 1 200 s.
        waitFor(() -> secondsToAlarm(alarms) == 5);

        controller.withIntent(new Intent("disconnect")).startCommand(0, 2);
        // "disconnect" removes the pending alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        // While disconnected, a send attempt schedules no new alarm and leaves the one view event
        // stored.
        service.sendPendingEvents();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, storedEvents("view").size());
    }
}
