/*
 * Keeps one process-wide list of ads, saved to SharedPreferences, and hands the ads out in a
 * weighted, shuffled rotation. init loads the saved list and starts a forced server fetch when
 * that list is empty. requestAd returns the next ad at once or, if none is held, fetches and
 * answers the listener from the pool thread. fetchAds downloads the list on the thread pool,
 * caches photo-ad images under hashed file names in the app cache directory, and stores the result
 * through updateAds. dataLock guards ads and rotationIndex, while syncing and lastSyncTime allow
 * at most one fetch at a time and throttle unforced fetches.
 */
package com.jaldatec.ad.sdk.core.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.AdType;
import com.jaldatec.ad.sdk.core.service.http.AdApiClient;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;
import com.jaldatec.ad.sdk.core.service.tracking.QueryParams;
import com.jaldatec.ad.sdk.core.ui.AdRequestListener;
import com.jaldatec.common.sdk.async.ThreadPool;
import com.jaldatec.common.sdk.util.BitmapUtils;
import com.jaldatec.common.sdk.util.Hashing;
import com.jaldatec.common.sdk.util.Ln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdRepository {

    private static final Object instanceLock = new Object();

    /**
     * The current instance.
     */
    private static AdRepository instance;

    private Context appContext;
    private SharedPreferences prefs;

    private List<Ad> ads;
    private final Object dataLock = new Object();
    /**
     * Position of the last ad handed out. It starts at -1, so the first nextAd call returns index
     * 0. updateAds does not reset it, so the count carries on over a new list.
     */
    private int rotationIndex = -1;

    /**
     * Time of the last finished fetch attempt, whether it succeeded or failed; being static, it is
     * shared by every instance.
     */
    static long lastSyncTime;

    /**
     * Set while a fetch runs, so a second fetchAds call returns at once instead of starting
     * another.
     */
    AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Extra query parameters sent with every ad fetch; only the first init sets them.
     */
    QueryParams query;

    private AdRepository() {
    }

    public static AdRepository getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AdRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call with prefs still unset does any work; later calls are ignored, including
     * their query.
     */
    public void init(Context context, QueryParams query) {
        if (prefs == null) {
            this.query = query;
            appContext = context.getApplicationContext();
            synchronized (dataLock) {
                if (prefs == null) {
                    prefs = appContext.getSharedPreferences("ads_list", Context.MODE_PRIVATE);
                }
            }

            loadAds();
            // An empty store leaves nothing to show, so the fetch is forced past the hourly
            // throttle and has no listener.
            if (ads == null || ads.isEmpty())
                fetchAds(true, null);
        }
    }

    /**
     * Replaces ads with the list stored under "ads", or with an empty list when nothing is stored.
     * The stored entries are the already expanded rotation that saveAds wrote, so they do not go
     * through buildRotation again.
     */
    private void loadAds() {
        synchronized (dataLock) {
            ads = new ArrayList<Ad>();
            String s = prefs.getString("ads", null);
            if (s != null) {
                JsonArray arr = BaseApiClient.GSON.fromJson(s, JsonArray.class);
                if (arr != null) {
                    for (int i = 0; i < arr.size(); ++i) {
                        ads.add(BaseApiClient.GSON.fromJson(arr.get(i), Ad.class));
                    }
                }
            }
        }
    }

    /**
     * Writes the current rotation as a JSON array under "ads". apply writes in the background on
     * API 9 and later, and commit writes synchronously on older versions, which lack apply.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void saveAds() {
        synchronized (dataLock) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("ads", ads == null ? null : BaseApiClient.GSON.toJson(ads));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                e.apply();
            } else {
                e.commit();
            }
        }
    }

    /**
     * Swaps in the new rotation and calls saveAds under the same lock, so nextAd cannot run
     * between the swap and the save call.
     */
    public void updateAds(List<Ad> ads) {
        synchronized (dataLock) {
            this.ads = buildRotation(ads);
            saveAds();
        }
    }

    /**
     * Expands the list to about 40 slots, each ad in proportion to its frequency, then shuffles
     * them. Example: frequencies 3 and 1 give a total of 4, so 3*40/4 = 30 copies and 1*40/4 = 10
     * copies. Integer division drops remainders: three ads of frequency 1 fill only 39 slots, and
     * an ad of frequency 1 in a total above 40 gets no slot. If every frequency is zero, the
     * division throws ArithmeticException. A null or empty input gives an empty list.
     */
    private List<Ad> buildRotation(List<Ad> list) {
        List<Ad> result = new ArrayList<Ad>();
        if (list != null && !list.isEmpty()) {
            int totalFrequency = 0;
            for (Ad ad : list) {
                totalFrequency += ad.getFrequency();
            }
            for (Ad ad : list) {
                int count = ad.getFrequency() * 40 / totalFrequency;
                for (int i = 0; i < count; i++) {
                    result.add(ad);
                }
            }

            Collections.shuffle(result);
        }
        return result;
    }

    /**
     * Answers synchronously when an ad is held. Otherwise it forces a fetch, and the listener is
     * called later from the pool thread.
     */
    public void requestAd(AdRequestListener listener) {
        Ad ad = nextAd();

        if (ad == null) {
            fetchAds(true, listener);
        } else {
            if (listener != null) listener.onAdRequestSuccess(ad);
        }
    }

    /**
     * Returns the next slot of the rotation, wrapping with the modulo, or null when no ads are
     * held. Example: with 40 slots, the 41st call returns index 0 again.
     */
    final Ad nextAd() {
        synchronized (dataLock) {
            if (ads == null || ads.isEmpty()) return null;
            rotationIndex++;
            int i = rotationIndex % ads.size();
            return ads.get(i);
        }
    }

    /**
     * && binds tighter than ||, so an unforced call within the hour returns before it touches
     * syncing. Otherwise compareAndSet claims the flag. If a fetch is already running, the caller
     * gets the current next ad, which may be null, through onAdRequestSuccess.
     */
    public void fetchAds(boolean force, final AdRequestListener listener) {
        // without force, the server is only asked again once the last sync is an hour old
        if (!force && System.currentTimeMillis() < lastSyncTime + 3600000L || !syncing.compareAndSet(false, true)) {
            if (listener != null) listener.onAdRequestSuccess(nextAd());
            return;
        }
        //fire on a background thread ...
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdApiClient api = new AdApiClient();
                    // Any exception from the request lands in the outer catch and reaches
                    // onAdRequestFailed, including those checkResponse throws undeclared.
                    List<Ad> response = api.fetchAds(MyAd.getDeviceToken(), query);
                    for (Ad ad : response) {
                        if (ad.getAdUnit().getType() == AdType.photo) {
                            //download thumbor image
                            String url = ad.getThumborUrlForDumpBanner();
                            // The file name is derived from the image URL, so an image already on
                            // disk is not downloaded again.
                            File targetFile = getImageFile(MyAd.getContext(), url);
                            if (targetFile != null && !targetFile.exists()) {
                                try {
                                    HttpRequest img = new HttpRequest(url, "GET");
                                    // A non-200 answer writes no file, so the next fetch tries the
                                    // download again.
                                    if (img.ok()) {
                                        img.receive(targetFile);
                                    }
                                } catch (Exception e) {
                                    // a partly written file would pass for a cached image
                                    targetFile.delete();
                                }
                            }
                        }
                    }
                    updateAds(response);
                    if (listener != null) listener.onAdRequestSuccess(nextAd());
                } catch (Exception e) {
                    Ln.w(e, "Couldn't sync ads from the server");
                    if (listener != null) listener.onAdRequestFailed(e);
                } finally {
                    // This runs after failures too, so a failed sync also holds off unforced
                    // fetches for an hour; clearing syncing lets later calls fetch again.
                    lastSyncTime = System.currentTimeMillis();
                    syncing.set(false);
                }
            }
        });
    }


    private File getImageDir(Context context) {
        return new File(context.getCacheDir() + "/images");
    }

    /**
     * Creates the cache directory if needed and names the file by the MD5 hash of the key, falling
     * back to the key's hashCode when MD5 is unavailable. fetchAds and cacheImage both call this,
     * so the same key always maps to the same file.
     */
    public File getImageFile(Context context, String url) {
        File f = getImageDir(context);
        if (!f.exists()) f.mkdirs();
        try {
            return new File(f, Hashing.md5(url));
        } catch (NoSuchAlgorithmException e) {
            return new File(f, "images_" + url.hashCode());
        }
    }

    /**
     * On the pool thread, writes the drawable as a JPEG at quality 90 to the file getImageFile
     * gives for key. On failure it deletes the partly written file.
     */
    public void cacheImage(final Context context, final String key, final Drawable drawable) {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File f = getImageFile(context, key);
                FileOutputStream out = null;
                try {
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
                    out = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (Exception e) {
                    Ln.w(e);
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                            // nothing more to do with a stream that fails to close
                        }
                    }
                }
            }
        });
    }

    /**
     * Deletes each file in the image directory and then the directory itself; getImageFile creates
     * the directory again on next use.
     */
    public void clearImageCache(Context context) {
        File f = getImageDir(context);
        if (f.exists()) {
            for (File anOldCache : f.listFiles()) {
                anOldCache.delete(); //delete all files
            }
            f.delete();//and the folder itself
        }
    }
}
