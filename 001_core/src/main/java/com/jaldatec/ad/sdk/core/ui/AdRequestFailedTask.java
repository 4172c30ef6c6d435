/*
 * Carries a request error to the banner's UI-side handler once the banner posts this task to its
 * queue.
 */
package com.jaldatec.ad.sdk.core.ui;

class AdRequestFailedTask implements Runnable {

    final AdBannerView banner;
    final Throwable error;

    AdRequestFailedTask(AdBannerView banner, Throwable error) {
        this.banner = banner;
        this.error = error;
    }

    @Override
    public void run() {
        banner.onAdRequestFailedUi(error);
    }
}
