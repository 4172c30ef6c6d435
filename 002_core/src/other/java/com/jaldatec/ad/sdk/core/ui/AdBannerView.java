/*
 * Shows photo ads in an image view and refreshes them on a timer while its window has focus.
 * BannerRefreshHandler posts message 0, which hands this view to AdCache.requestAd. Results come
 * in through onAdRequestSuccess and onAdRequestFailed, which load the photo through Picasso, size
 * the view and enqueue a view event. A click opens the current ad's URL and enqueues its click
 * event.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jaldatec.ad.sdk.core.MyAd;
import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.Ad.AdSize;
import com.jaldatec.ad.sdk.core.data.Ad.AdType;
import com.jaldatec.ad.sdk.core.service.AdCache;
import com.jaldatec.ad.sdk.core.service.tracking.AdEventTracker;
import com.jaldatec.common.sdk.util.Ln;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AdBannerView extends ImageView implements OnClickListener, AdRequestListener {

    private Ad mCurrentAd;
    /**
     * Starts at the 6-second floor; setRefreshInterval keeps it at or above that floor.
     */
    private long mRefreshInterval = REFRESH_INTERVAL_MIN;
    private BannerRefreshHandler mMyHandler;

    private static final long REFRESH_INTERVAL_MIN = 6 * 1000;
    /**
     * Two minutes, used instead of the normal interval after a null ad.
     */
    private static final long REFRESH_INTERVAL_WHEN_HAVE_NO_ADS = 2 * 60 * 1000;

    public AdBannerView(Context context) {
        this(context, null);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyHandler = new BannerRefreshHandler(this);
        setOnClickListener(this);
        setClickable(true);
    }

    @Override
    public void onAdRequestFailed(Throwable t) {
        noAdAvailable();
    }

    @Override
    public void onAdRequestSuccess(Ad ad) {
        // A non-photo ad is handled like a missing ad, but it does not trigger the longer wait.
        if (ad != null && ad.getAdUnit().getType() == AdType.photo) {

            final AdSize size = ad.getAdUnit().getSize();

            mCurrentAd = ad;
            // The same URL string is used to look up the cached file and to load from the network.
            final String imageUrl = MyAd.getThumbor().buildImage(ad.getPhoto()).toUrlSafe();
            final File imageFile = AdCache.getInstance().getImageFile(getContext(), imageUrl);
            // A cached file is loaded without a callback, so only network loads are written back
            // to the cache.
            if (imageFile != null && imageFile.exists()) {
                Picasso.with(getContext()).load(imageFile).into(this);
            } else {
                Picasso.with(getContext()).load(imageUrl).into(this, new BannerImageCallback(this, imageUrl));
            }
            // Sets the view to the ad's declared width and height rather than the image's own
            // size.
            setMeasuredDimension(size.getWidth(), size.getHeight());
            AdEventTracker.getInstance().enqueue(ad.getViewEvent());

        } else {
            noAdAvailable();
            mCurrentAd = null;
            // Only a null ad waits the two-minute interval; a non-photo ad keeps the normal
            // refresh cadence.
            if (ad == null) {
                takeARest();
            }
        }
    }

    private void takeARest() {
        // Clears any queued refresh before the longer delay is scheduled.
        mMyHandler.removeMessages(0);
        // No ad available, wait longer before the next request.
        mMyHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_WHEN_HAVE_NO_ADS);
    }

    private void noAdAvailable() {
        // Zero size collapses the banner when there is nothing to show.
        setMeasuredDimension(0, 0);
    }

    @Override
    public void onClick(View v) {
        // With no current ad, clicks do nothing.
        if (mCurrentAd != null) {
            // The click event is enqueued before the launch, so it is counted even if no app can
            // open the URL.
            AdEventTracker.getInstance().enqueue(mCurrentAd.getClickEvent());
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mCurrentAd.getUrl()));
                // NEW_TASK is required because the view's context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Ln.w(e, "There is no apps to open this url: " + mCurrentAd.getUrl());
            }
        }
    }

    public long getRefreshInterval() {
        return mRefreshInterval;
    }

    public void setRefreshInterval(final long i) {
        // For example, 3000 becomes 6000, and 10000 stays 10000.
        mRefreshInterval = i > REFRESH_INTERVAL_MIN ? i : REFRESH_INTERVAL_MIN;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // The first request goes out 500 ms after focus is gained; losing focus drops pending
            // refreshes, so no requests are made while the view is unfocused.
            mMyHandler.sendEmptyMessageDelayed(0, 500);
        } else {
            mMyHandler.removeMessages(0);
        }

    }

}
