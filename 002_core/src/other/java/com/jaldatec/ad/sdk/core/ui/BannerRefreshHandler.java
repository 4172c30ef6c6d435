/*
 * Drives a banner's refresh loop. Each message 0 requests an ad for the view through AdCache, then
 * schedules the next message after the view's refresh interval.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.os.Handler;
import android.os.Message;

import com.jaldatec.ad.sdk.core.service.AdCache;

import java.lang.ref.WeakReference;

final class BannerRefreshHandler extends Handler {

    /**
     * Held weakly, so the loop stops once the view is collected.
     */
    WeakReference<AdBannerView> viewRef;

    BannerRefreshHandler(final AdBannerView view) {
        super();
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public final void handleMessage(final Message msg) {

        super.handleMessage(msg);

        final AdBannerView view = viewRef.get();
        if (view == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                // Drops other queued refreshes so only one stays pending.
                removeMessages(0);
                AdCache.getInstance().requestAd(view);
                sendEmptyMessageDelayed(0, view.getRefreshInterval());
                break;

        }

    }
}
