/*
 * Exercises AdRepository against the test AdServer after a fresh SdkTestSupport.initSdk for each
 * test. It covers image caching and its failure path, the 40-slot weighted rotation, and the
 * one-hour limit on unforced fetches. The tests read repository internals such as syncing and
 * lastSyncTime directly, which works because they share its package.
 */
package com.jaldatec.ad.sdk.core.service;

import static com.jaldatec.ad.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.SdkTestSupport;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;
import com.jaldatec.ad.sdk.core.ui.AdRequestListener;
import com.squareup.pollexor.Thumbor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private AdRepository repository;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        repository = AdRepository.getInstance();
    }

    /**
     * Builds an Ad through Gson because Ad has no setters; id stays 0 and size stays null.
     */
    private static Ad ad(String url, int frequency) {
        return BaseApiClient.GSON.fromJson("{\"url\":\"" + url + "\",\"frequency\":" + frequency
                + ",\"ad_unit\":{\"type\":\"photo\"}}", Ad.class);
    }

    /**
     * Calls nextAd count times, so the list shows the rotation order from the repository's current
     * position.
     */
    private List<String> nextUrls(int count) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            urls.add(repository.nextAd().getUrl());
        }
        return urls;
    }

    @Test
    public void fetchesCachesPhotoImagesAndServesTheStoredRotationInTurn() throws Exception {
        for (String photo : new String[]{"red.png", "blue.png", "green.png"}) {
            String url = MyAd.getThumbor().buildImage(photo).toUrlSafe();
            // Each photo of the fetched rotation must already have a non-empty cached file after
            // initSdk.
            assertTrue(photo, repository.getImageFile(app, url).length() > 0);
        }
        // 39 calls cover all 39 slots once and end back at the first slot.
        List<String> rotation = nextUrls(39);

        SdkTestSupport.resetRotation();
        repository = AdRepository.getInstance();
        // A null query on a new instance, with lastSyncTime at 0, still finds the rotation stored
        // in preferences.
        repository.init(app, null);
        assertFalse("a stored rotation is not fetched again", repository.syncing.get());
        assertEquals(rotation, nextUrls(39));

        final List<Ad> answered = new ArrayList<>();
        repository.requestAd(new Listener(answered));
        // requestAd calls the listener before it returns, with slot 0 of the stored order.
        assertEquals(rotation.get(0), answered.get(0).getUrl());
    }

    @Test
    public void aRefusedImageDownloadLeavesNoCachedFile() throws Exception {
        // Clearing first makes sure no file left by setUp's fetch can satisfy the check.
        repository.clearImageCache(app);
        // the image server refuses URLs signed with another key
        int port = SdkTestSupport.server().getPort();
        // Signs image URLs with another key, so the image server refuses each download.
        MyAd.init(app, SdkTestSupport.config(port, port), Thumbor.create("http://127.0.0.1:" + port, "other-key"));
        final List<Ad> answered = new ArrayList<>();
        repository.fetchAds(true, new Listener(answered));
        waitFor(() -> answered.size() == 1);

        // getThumbor now returns the other-key instance, so this is the URL the refused download
        // used.
        assertFalse(repository.getImageFile(app, MyAd.getThumbor().buildImage("red.png").toUrlSafe()).exists());
    }

    @Test
    public void keepsAndClearsTheImageCache() throws Exception {
        final File file = repository.getImageFile(app, "http://127.0.0.1/banner.png");
        file.delete();
        repository.cacheImage(app, "http://127.0.0.1/banner.png",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // cacheImage writes in the background, so the test waits for the file.
        waitFor(() -> file.length() > 0);

        repository.clearImageCache(app);
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void weightsFortySlotsByFrequencyAndWrapsAround() {
        // Frequencies 3 and 1 share 40 slots: 3/4 of 40 is 30 and 1/4 is 10.
        repository.updateAds(Arrays.asList(ad("a", 3), ad("b", 1)));
        List<String> rotation = nextUrls(40);
        assertEquals(30, Collections.frequency(rotation, "a"));
        assertEquals(10, Collections.frequency(rotation, "b"));
        // A second run of 40 calls repeats the same order, showing the rotation wraps.
        assertEquals(rotation, nextUrls(40));

        // 1 of 41 is under a fortieth: no slot
        repository.updateAds(Arrays.asList(ad("a", 40), ad("b", 1)));
        // Frequency 40 of 41 takes 39 of the slots, so the rotation is 39 long and wraps after 39.
        rotation = nextUrls(39);
        assertEquals(39, Collections.frequency(rotation, "a"));
        assertEquals(rotation, nextUrls(39));
    }

    @Test
    public void anUnforcedFetchWaitsAnHourAfterTheLastSync() throws Exception {
        final List<Ad> answered = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        AdRequestListener listener = new Listener(answered) {
            @Override
            public void onAdRequestSuccess(Ad ad) {
                threads.add(Thread.currentThread());
                super.onAdRequestSuccess(ad);
            }
        };

        repository.fetchAds(false, listener);
        // Within the hour after setUp's sync, an unforced fetch answers on the calling thread from
        // the stored rotation.
        assertSame("answered at once from the rotation", Thread.currentThread(), threads.get(0));

        // One hour plus 1 ms ago, so the next unforced fetch syncs first.
        AdRepository.lastSyncTime = System.currentTimeMillis() - 3600001L;
        repository.fetchAds(false, listener);
        waitFor(() -> answered.size() == 2);
        assertNotSame("answered after a sync", Thread.currentThread(), threads.get(1));
    }

    /**
     * Collects successful answers; a failure throws AssertionError on whichever thread calls the
     * listener.
     */
    private static class Listener implements AdRequestListener {
        final List<Ad> answered;

        Listener(List<Ad> answered) {
            this.answered = answered;
        }

        @Override
        public void onAdRequestFailed(Throwable e) {
            throw new AssertionError(e);
        }

        @Override
        public void onAdRequestSuccess(Ad ad) {
            answered.add(ad);
        }
    }
}
