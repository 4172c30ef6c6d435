/*
 * Runs the banner's refresh loop. Each message 0 asks the repository for an ad, with the banner as
 * listener, and then queues the next message after the banner's refresh interval.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.os.Handler;
import android.os.Message;

import com.jaldatec.ad.sdk.core.service.AdRepository;

import java.lang.ref.WeakReference;

class AdBannerHandler extends Handler {

    /**
     * This is weak so that a queued message does not keep a dropped banner alive; once the banner
     * is collected, messages are ignored.
     */
    WeakReference<AdBannerView> viewRef;

    AdBannerHandler(AdBannerView view) {
        super();
        this.viewRef = new WeakReference<AdBannerView>(view);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        AdBannerView thisView = viewRef.get();
        if (thisView == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                // This clears the other queued 0 messages so that start triggers arriving together
                // collapse into one loop.
                removeMessages(0);
                AdRepository.getInstance().requestAd(thisView);
                sendEmptyMessageDelayed(0, thisView.getRefreshInterval());
                break;
        }
    }
}
