/*
 * Picasso callback for a banner image loaded from its URL.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.jaldatec.ad.sdk.core.service.AdCache;
import com.squareup.picasso.Callback;

final class BannerImageCallback implements Callback {

    final AdBannerView banner;
    final String imageUrl;

    BannerImageCallback(AdBannerView banner, String imageUrl) {
        this.banner = banner;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onSuccess() {
        // Stores the drawable now in the banner under the image URL, so the next display can load
        // it from the cached file.
        AdCache.getInstance().cacheImage(banner.getContext(), imageUrl, banner.getDrawable());
    }

    @Override
    public void onError() {
    }

}
