/*
 * Picasso callback for images loaded from the local cache file. A failed load deletes the file, so
 * the next request for that ad uses the remote URL instead.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.squareup.picasso.Callback;

import java.io.File;

class CacheFileCallback implements Callback {

    final AdBannerView banner;
    final File cacheFile;

    CacheFileCallback(AdBannerView banner, File cacheFile) {
        this.banner = banner;
        this.cacheFile = cacheFile;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError() {
        cacheFile.delete();
    }
}
