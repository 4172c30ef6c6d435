/*
 * Hands a fetched ad, which may be null, to the banner's UI-side handler after the banner posts
 * this task to its queue.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.jaldatec.ad.sdk.core.data.Ad;

class AdRequestSuccessTask implements Runnable {

    final AdBannerView banner;
    final Ad ad;

    AdRequestSuccessTask(AdBannerView banner, Ad ad) {
        this.banner = banner;
        this.ad = ad;
    }

    @Override
    public void run() {
        banner.onAdRequestSuccessUi(ad);
    }
}
