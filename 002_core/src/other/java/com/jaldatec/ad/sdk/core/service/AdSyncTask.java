/*
 * Runs one ad sync on a pool thread. It fetches photo ads for the stored device token, 20 per
 * page, and downloads each photo not already in the image cache. It then hands the list to
 * AdCache.storeAds and answers the listener with the next ad from the new rotation. A failure
 * anywhere in that path is logged and reported through onAdRequestFailed instead. In every case
 * the finally block stamps lastSyncTime and clears the syncing flag, so a failed sync still holds
 * off unforced refreshes for an hour.
 */
package com.jaldatec.ad.sdk.core.service;

import com.github.kevinsawicki.http.HttpRequest;
import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.service.http.AdApiClient;
import com.jaldatec.ad.sdk.core.service.tracking.Filter;
import com.jaldatec.ad.sdk.core.service.tracking.FilterField;
import com.jaldatec.ad.sdk.core.service.tracking.QueryOptions;
import com.jaldatec.ad.sdk.core.service.tracking.QueryParams;
import com.jaldatec.ad.sdk.core.ui.AdRequestListener;
import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class AdSyncTask implements Runnable {
    final AdCache cache;
    final AdRequestListener listener;

    AdSyncTask(AdCache cache, AdRequestListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            AdApiClient client = new AdApiClient();
            DeviceToken token = MyAd.getDeviceToken();
            QueryOptions options = new QueryOptions();
            options.perPage = 20;
            // Asks the server only for photo ad units.
            options.filters.add(new Filter(FilterField.ad_unit_type, "=", Strings.join(",", new Object[]{Ad.AdType.photo})));
            QueryParams parameters = new QueryParams();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // options is only an intermediate here: its fields are flattened into the per_page and
            // filters query parameters, with the filters joined by semicolons.
            if (options.perPage != null) {
                params.add(new BasicNameValuePair("per_page", String.valueOf(options.perPage)));
            }
            if (!options.filters.isEmpty()) {
                params.add(new BasicNameValuePair("filters", Strings.join(";", options.filters)));
            }
            parameters.params = params;
            List<Ad> ads = client.fetchAds(token, parameters);
            for (final Ad ad : ads) {

                // Download/save the image
                if (ad.getAdUnit().getType() == Ad.AdType.photo) {
                    // The cache file is keyed by this built URL, so a photo whose file already
                    // exists is not downloaded again.
                    String photoUrl = MyAd.getThumbor().buildImage(ad.getPhoto()).toUrlSafe();
                    final File imageFile = AdCache.getImageFile(MyAd.getContext(), photoUrl);
                    if (imageFile != null && !imageFile.exists()) {
                        try {
                            HttpRequest request = new HttpRequest(photoUrl, HttpRequest.METHOD_GET);
                            // A non-OK response writes no file, so the next sync tries that image
                            // again.
                            if (request.ok()) {
                                request.receive(imageFile);
                            }
                        } catch (Exception err) {
                            // A partly written file is removed; the image just stays uncached.
                            imageFile.delete();
                        }
                    }
                }

            }
            // The rotation is replaced even when some images failed to download, since those
            // failures are caught per image above.
            cache.storeAds(ads);
            if (listener != null) {
                listener.onAdRequestSuccess(cache.nextAd());
            }
        } catch (Exception err) {
            Ln.w(err, "Couldn't sync ads from the server");
            if (listener != null) {
                listener.onAdRequestFailed(err);
            }
        } finally {
            AdCache.lastSyncTime = System.currentTimeMillis();
            cache.syncing.set(false);
        }
    }
}
