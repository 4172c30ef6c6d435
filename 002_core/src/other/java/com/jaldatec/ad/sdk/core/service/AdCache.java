/*
 * Keeps the process-wide list of ads to show, persisted as JSON in shared preferences, and hands
 * the ads out in rotation. init loads the saved list and forces a server sync when the list is
 * empty; storeAds needs init to have run first, since it writes through the preferences init
 * opens. refreshAds queues an AdSyncTask on the thread pool, which fetches ads, calls storeAds to
 * rebuild the weighted rotation, then answers the listener with nextAd. The syncing flag and
 * lastSyncTime are reset by that task when it ends, and refreshAds checks them to skip a sync
 * while one is flagged or, unless forced, within an hour of the last one.
 */
package com.jaldatec.ad.sdk.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.gson.JsonArray;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;
import com.jaldatec.ad.sdk.core.ui.AdRequestListener;
import com.jaldatec.common.sdk.util.Hashing;
import com.jaldatec.common.sdk.util.ThreadPool;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdCache {

    private static final Object instanceLock = new Object();
    private static AdCache instance;
    /**
     * Time in ms of the last finished sync attempt, successful or not, written by AdSyncTask; it
     * starts at 0, so the first unforced refresh syncs unless a sync is flagged as running.
     */
    static long lastSyncTime;
    private final Object listLock = new Object();
    /**
     * Set by refreshAds before a sync task is queued and cleared by that task in its finally
     * block.
     */
    AtomicBoolean syncing = new AtomicBoolean(false);
    private Context context;
    private SharedPreferences preferences;
    /**
     * Holds the rotation, each ad repeated by weight in shuffled order, not the list of distinct
     * ads.
     */
    private List<Ad> ads;
    /**
     * Starts at -1 so the first pre-increment in nextAd reads slot 0; it is not reset when
     * storeAds replaces the list, so rotation continues from the current count.
     */
    private int rotationIndex = -1;

    private AdCache() {
    }

    public static AdCache getInstance() {
        if (AdCache.instance == null) {
            synchronized (AdCache.instanceLock) {
                if (AdCache.instance == null) {
                    AdCache.instance = new AdCache();
                }
            }
        }
        return AdCache.instance;
    }

    /**
     * Maps an image URL to a file in the app cache's images folder, named by the URL's MD5 so the
     * same URL always gives the same file; the folder is created on first use.
     */
    public static File getImageFile(Context context, String url) {
        File dir = new File(context.getCacheDir() + "/images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            return new File(dir, Hashing.md5(url));
        } catch (NoSuchAlgorithmException err) {
            // Without MD5 the name falls back to the string hash, which different URLs can share.
            return new File(dir, "images_" + url.hashCode());
        }
    }

    public final void init(Context context) {
        if (this.preferences == null) {
            // Keeps the application context, so this long-lived singleton holds no activity.
            this.context = context.getApplicationContext();
            synchronized (this.listLock) {
                if (this.preferences == null) {
                    this.preferences = this.context.getSharedPreferences("ads_list", Context.MODE_PRIVATE);
                }
            }
            synchronized (this.listLock) {
                this.ads = new ArrayList<Ad>();
                String adsJson = this.preferences.getString("ads", null);
                if (adsJson != null) {
                    // A missing key leaves the list empty, which triggers the forced sync below.
                    JsonArray adsJsonArray = BaseApiClient.GSON.fromJson(adsJson, JsonArray.class);
                    if (adsJsonArray != null) {
                        for (int i = 0; i < adsJsonArray.size(); i++) {
                            this.ads.add(BaseApiClient.GSON.fromJson(adsJsonArray.get(i), Ad.class));
                        }
                    }
                }
            }

            if (this.ads == null || this.ads.isEmpty()) {
                this.refreshAds(true, null);
            }
        }
    }

    public final void storeAds(List<Ad> ads1) {
        synchronized (this.listLock) {
            List<Ad> cacheAds = new ArrayList<Ad>();
            // A null or empty input stores an empty rotation, after which nextAd returns null.
            if (ads1 != null && !ads1.isEmpty()) {

                // Calculate the total weight of available ads
                int totalWeightCount = 0;
                for (Ad ad : ads1) {
                    totalWeightCount += ad.getFrequency();
                }

                // Build a rotation list of 40 slots shuffled into a random order.
                // Each ad takes a number of slots proportional to its share of the total weight.
                for (Ad ad : ads1) {
                    // Slots use integer division, so they can total under 40 and a light ad can
                    // get none: weights 3 and 1 give 30 and 10 slots, weights 1, 1, 1 give 13 each
                    // (39 in all), and a weight of 1 out of a total of 50 gives 40/50 = 0 slots.
                    for (int count = 0; count < (40 * ad.getFrequency()) / totalWeightCount; count++) {
                        cacheAds.add(ad);
                    }
                }
                Collections.shuffle(cacheAds);

            }
            this.ads = cacheAds;
            synchronized (this.listLock) {
                SharedPreferences.Editor editor = this.preferences.edit();
                String adsJson = this.ads == null ? null : BaseApiClient.GSON.toJson(this.ads);
                editor.putString("ads", adsJson);
                // apply writes to disk in the background and exists from Gingerbread on, so older
                // versions fall back to the blocking commit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    editor.apply();
                } else {
                    editor.commit();
                }
            }
        }
    }

    /**
     * With ads cached, the listener is answered at once on the caller's thread; with none, a
     * forced sync answers it later from a pool thread, or at once with null if a sync is already
     * flagged.
     */
    public final void requestAd(AdRequestListener listener) {
        Ad ad = this.nextAd();
        if (ad == null) {
            this.refreshAds(true, listener);
        } else if (listener != null) {
            listener.onAdRequestSuccess(ad);
        }
    }

    final Ad nextAd() {
        if (this.ads != null && !this.ads.isEmpty()) {
            // Example: with 40 slots, the first call reads slot 0, the 40th call reads slot 39 and
            // the 41st call reads slot 0 again.
            int index = ++this.rotationIndex % this.ads.size();
            return this.ads.get(index);
        } else {
            return null;
        }
    }

    public final void refreshAds(boolean force, AdRequestListener listener) {
        // Sync when forced or when the last sync is at least an hour old
        if (this.syncing.get() || !force && System.currentTimeMillis() < AdCache.lastSyncTime + 1000 * 60 * 60) {
            if (listener != null) {
                // The listener gets whatever nextAd returns, which is null when the cache is
                // empty.
                listener.onAdRequestSuccess(this.nextAd());
            }
        } else {
            this.syncing.set(true);
            ThreadPool.getInstance().execute(new AdSyncTask(this, listener));
        }
    }

    /**
     * The write happens on the thread pool, so the file may not exist yet when this returns.
     */
    public final void cacheImage(Context context, String url, Drawable drawable) {
        ThreadPool.getInstance().execute(new ImageSaveTask(this, context, url, drawable));
    }
}
