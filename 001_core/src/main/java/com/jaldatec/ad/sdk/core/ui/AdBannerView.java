/*
 * Shows rotating photo ads in an image view that sizes itself to each ad. A handler message loop
 * asks the repository for an ad, with this view as listener. Results are reposted to the UI thread
 * through task objects. A photo ad is drawn from its cached file if one is usable, or else from
 * its URL, and the view is then sized from the ad's dip size. Any other result collapses the view
 * to zero size. Attaching, gaining window focus and becoming visible start the loop; the opposite
 * events stop it.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jaldatec.ad.sdk.core.data.Ad;
import com.jaldatec.ad.sdk.core.data.AdType;
import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.jaldatec.ad.sdk.core.service.tracking.AdEventTracker;
import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.ViewUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public class AdBannerView extends ImageView
        implements View.OnClickListener, AdRequestListener {

    private static final long REFRESH_INTERVAL_MIN = 6 * 1000L;
    /**
     * This is used when the repository returns no ad at all, and it replaces the normal delay
     * until the next request.
     */
    private static final long REFRESH_INTERVAL_WHEN_HAVE_NO_ADS = 120 * 1000L;

    /**
     * This is the delay before the first request after attach, focus or becoming visible.
     */
    private static final long DELAY_ON_START = 500L;

    private long mRefreshInterval = 12 * 1000L;

    private Ad mCurrentAd;

    /** Size in pixels that onMeasure gives the banner; -1 until the first ad result. */
    private int mAdWidth = -1;
    private int mAdHeight = -1;

    /** Handler to control refreshing flow */
    private AdBannerHandler mMyHandler;

    public AdBannerView(Context context) {
        this(context, null);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMyHandler = new AdBannerHandler(this);
        this.setOnClickListener(this);
        this.setClickable(true);
    }

    @Override
    public void onAdRequestFailed(Throwable e) {
        // post runs the task on the UI thread, because layout and image changes must happen there
        // whatever thread the repository calls back on.
        this.post(new AdRequestFailedTask(this, e));
    }

    final void onAdRequestFailedUi(Throwable e) {
        noAdAvailable();
    }

    @Override
    public void onAdRequestSuccess(Ad ad) {
        this.post(new AdRequestSuccessTask(this, ad));
    }

    final void onAdRequestSuccessUi(Ad ad) {
        // Only photo ads are shown. A null ad also triggers the 120 s pause, while a non-photo ad
        // only hides the view and keeps the normal schedule.
        if (ad != null && ad.getAdUnit().getType() == AdType.photo) {
            Ad.AdSize adSize = ad.getAdUnit().getSize();

            this.mCurrentAd = ad;
            final String imageUrl = ad.getThumborUrlForDumpBanner();
            File imageFile = AdRepository.getInstance().getImageFile(getContext(), imageUrl);
            // A missing or empty file falls back to the remote URL. A file that fails to load is
            // deleted by its callback, so the next request for it goes remote.
            if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
                Picasso.with(getContext()).load(imageFile).into(this, new CacheFileCallback(this, imageFile));
            } else {
                Picasso.with(getContext()).load(imageUrl).into(this, new RemoteImageCallback(this, imageUrl));
            }
            setAdSize(ViewUtils.pixelsFromDips(getContext(), adSize.getWidth()),
                    ViewUtils.pixelsFromDips(getContext(), adSize.getHeight()));
            // One view event is enqueued for each photo ad shown, whichever image source is used.
            AdEventTracker.getInstance().enqueue(ad.getViewEvent());
        } else {
            noAdAvailable();
            mCurrentAd = null;
            if (ad == null) {
                takeARest();
            }
        }
    }

    private void takeARest() {
        if (mMyHandler != null) {
            // This drops the message the handler already queued at the normal interval, so the 120
            // s wait takes its place.
            mMyHandler.removeMessages(0);
            mMyHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL_WHEN_HAVE_NO_ADS);
        }
    }

    private void noAdAvailable() {
        // Zero size hides the banner without changing its visibility, so the refresh loop keeps
        // running and later ads can reappear.
        setAdSize(0, 0);
    }

    private void setAdSize(int width, int height) {
        mAdWidth = width;
        mAdHeight = height;
        // This is needed so onMeasure runs again and applies the new size.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // -1 means no result has arrived yet, so the ImageView's own measurement stands. After the
        // first result the stored size always wins, including 0x0.
        if (mAdWidth >= 0) {
            setMeasuredDimension(mAdWidth, mAdHeight);
        }
    }

    @Override
    public void onClick(View view) {
        if (mCurrentAd != null) {
            // The click is tracked before the launch, so it is counted even when no app can open
            // the URL.
            AdEventTracker.getInstance().enqueue(mCurrentAd.getClickEvent());
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mCurrentAd.getUrl()));
                // This flag is required when the context is not an activity.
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

    public void setRefreshInterval(long interval) {
        // Values at or below 6 s become 6 s; for example 3000 gives 6000 and 20000 stays 20000.
        // The new value takes effect when the handler next reschedules.
        this.mRefreshInterval = interval <= REFRESH_INTERVAL_MIN ? REFRESH_INTERVAL_MIN : interval;
    }

    public void clearCache() {
        AdRepository.getInstance().updateAds(null);
        AdRepository.getInstance().clearImageCache(getContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            startRefreshing();
        } else {
            stopRefreshing();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRefreshing();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRefreshing();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            startRefreshing();
        } else {
            stopRefreshing();
        }
    }

    private void startRefreshing() {
        if (mMyHandler != null) {
            // Earlier messages are not cleared here. Duplicates from attach, focus and visibility
            // are collapsed by the handler when the first one fires.
            mMyHandler.sendEmptyMessageDelayed(0, DELAY_ON_START);
        }
    }

    private void stopRefreshing() {
        if (mMyHandler != null) {
            // Removing queued messages halts the loop until the next start trigger.
            mMyHandler.removeMessages(0);
        }
    }
}
