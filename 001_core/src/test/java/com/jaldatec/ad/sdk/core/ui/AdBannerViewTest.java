/*
 * Drives AdBannerView inside a Robolectric activity at xhdpi and checks what it shows, stores and
 * opens. idleFor advances main-looper time, which runs delayed work such as the refresh timer.
 * waitFor polls for background results, such as downloaded images and stored view or click events,
 * whose stored values are ad ids. The tests cover the dp-based size and the image cache,
 * refreshing only while visible, tap handling, clearCache, hiding with a two-minute wait, and the
 * six-second floor on the refresh interval.
 */
package com.jaldatec.ad.sdk.core.ui;

import static com.jaldatec.ad.sdk.core.SdkTestSupport.storedEvents;
import static com.jaldatec.ad.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.jaldatec.ad.sdk.core.SdkTestSupport;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdBannerViewTest {

    private Activity activity;
    private AdBannerView banner;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new AdBannerView(activity);
        activity.setContentView(banner);
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due, without real sleeping.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives the banner half a second of looper time to request and show an ad. It then polls until
     * an image is set and one view is stored, and returns that view's ad id.
     */
    private long showFirstAd() throws Exception {
        idleFor(500);
        waitFor(() -> banner.getDrawable() != null && storedEvents("view").size() == 1);
        return storedEvents("view").get(0);
    }

    @Test
    public void showsAPhotoAdSizedInDpCachesItsDownloadedImageAndRefreshesWhileVisible() throws Exception {
        // no image cached yet: Picasso downloads it from the Thumbor URL
        for (File image : new File(activity.getCacheDir(), "images").listFiles()) {
            image.delete();
        }
        long adId = showFirstAd();
        idleFor(100);
        // ad 3 is 300x250 dp, ads 1 and 2 are 320x50 dp; xhdpi doubles them, whatever the image's size
        assertEquals(adId == 3 ? 600 : 640, banner.getWidth());
        assertEquals(adId == 3 ? 500 : 100, banner.getHeight());
        // The download leaves exactly one file in the images cache.
        waitFor(() -> new File(activity.getCacheDir(), "images").listFiles().length == 1);

        idleFor(12000);
        // 12 s of looper time must bring one refresh, and so a second view.
        waitFor(() -> storedEvents("view").size() == 2);

        banner.setVisibility(View.GONE);
        // Neither 60 s of looper time nor 300 ms of real time for background work may add a view
        // while the banner is gone.
        idleFor(60000);
        Thread.sleep(300);
        assertEquals(2, storedEvents("view").size());
    }

    @Test
    public void aTapQueuesTheClickAndOpensTheAdUrlInANewTask() throws Exception {
        long adId = showFirstAd();

        banner.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Indexed by ad id, with slot 0 unused; for example, ad 2 must open a URL whose last
        // segment is "ocean".
        assertEquals(new String[]{"", "sunrise", "ocean", "forest"}[(int) adId], opened.getData().getLastPathSegment());
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        waitFor(() -> storedEvents("click").size() == 1);
        // The stored click belongs to the ad that was shown.
        assertEquals(adId, (long) storedEvents("click").get(0));
    }

    @Test
    public void clearCacheEmptiesTheRotationAndTheImageCache() {
        // The test starts from an image cache that already holds a file.
        assertNotNull(new File(activity.getCacheDir(), "images").listFiles()[0]);

        banner.clearCache();

        // After clearCache, the "ads" value in the ads_list preferences is an empty JSON array,
        // and the images directory itself is gone, not only its files.
        assertEquals("[]", activity.getSharedPreferences("ads_list", 0).getString("ads", null));
        assertFalse(new File(activity.getCacheDir(), "images").exists());
    }

    @Test
    public void hidesForANonPhotoAdAFailureOrNoAdAndThenWaitsTwoMinutes() throws Exception {
        // one ad, so that no new image re-lays the banner out while it is hidden
        AdRepository.getInstance().updateAds(Collections.singletonList(BaseApiClient.GSON.fromJson(
                "{\"id\":1,\"frequency\":1,\"photo\":\"red.png\",\"ad_unit\":{\"type\":\"photo\",\"size\":{\"width\":320,\"height\":50}}}",
                Ad.class)));
        showFirstAd();
        Ad video = BaseApiClient.GSON.fromJson(
                "{\"id\":4,\"ad_unit\":{\"type\":\"video\",\"size\":{\"width\":320,\"height\":180}}}", Ad.class);

        // the laid-out size, as the banner shows on screen
        banner.onAdRequestSuccess(video);
        idleFor(100);
        // A video ad leaves the banner at zero width, that is, hidden.
        assertEquals(0, banner.getWidth());

        idleFor(12000);
        // The refresh after 12 s brings a photo ad back, so the banner has width again.
        assertNotEquals(0, banner.getWidth());
        banner.onAdRequestFailed(new IOException("offline"));
        idleFor(100);
        // A failed request hides it again.
        assertEquals(0, banner.getHeight());

        banner.onAdRequestSuccess(null);
        idleFor(119000);
        // A null ad hides the banner for two minutes: 119 s after it, the width is still 0.
        assertEquals(0, banner.getWidth());
        // the refresh at 120 s, then its layout pass
        idleFor(1100);
        assertNotEquals(0, banner.getWidth());
    }

    @Test
    public void theRefreshIntervalHasASixSecondFloor() {
        // 3 000 ms is raised to the 6 000 ms floor, while 20 000 ms is kept.
        banner.setRefreshInterval(3000);
        assertEquals(6000, banner.getRefreshInterval());
        banner.setRefreshInterval(20000);
        assertEquals(20000, banner.getRefreshInterval());
    }
}
