/*
 * Queues two views and a click for one ad. Checks that the tracker writes them to tracking_events
 * and then starts AdTrackingService with a ping action, once for the whole batch.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import static com.jaldatec.ad.sdk.core.SdkTestSupport.storedEvents;
import static com.jaldatec.ad.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.jaldatec.ad.sdk.core.SdkTestSupport;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdEventTrackerTest {

    @Test
    public void storesQueuedEventsInOneBatchAndPingsTheTrackingService() throws Exception {
        SdkTestSupport.initSdk();
        Application app = RuntimeEnvironment.getApplication();
        // Only the id is set, and 7 is the ad_id each stored row must carry.
        Ad ad = BaseApiClient.GSON.fromJson("{\"id\":7}", Ad.class);

        AdEventTracker.getInstance().enqueue(ad.getViewEvent());
        AdEventTracker.getInstance().enqueue(ad.getClickEvent());
        AdEventTracker.getInstance().enqueue(ad.getViewEvent());

        // Polled, because the rows are written in the background rather than during enqueue.
        waitFor(() -> storedEvents("view").size() == 2 && storedEvents("click").size() == 1);
        assertEquals(Arrays.asList(7L, 7L), storedEvents("view"));
        Intent ping = shadowOf(app).getNextStartedService();
        assertEquals("ping", ping.getAction());
        assertEquals(AdTrackingService.class.getName(), ping.getComponent().getClassName());
        // A second started service would mean the three events went out in more than one batch.
        assertNull("one batch, one ping", shadowOf(app).getNextStartedService());
    }
}
