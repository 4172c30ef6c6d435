/*
 * Picasso callback for images fetched from the remote URL. On success it hands the shown drawable
 * to the repository to store under that URL.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.squareup.picasso.Callback;

class RemoteImageCallback implements Callback {

    final AdBannerView banner;
    final String url;

    RemoteImageCallback(AdBannerView banner, String url) {
        this.banner = banner;
        this.url = url;
    }

    @Override
    public void onSuccess() {
        // Picasso has already set the image by the time onSuccess runs, so getDrawable returns the
        // ad just loaded.
        AdRepository.getInstance().cacheImage(banner.getContext(), url, banner.getDrawable());
    }

    @Override
    public void onError() {
    }
}
