/*
 * Saves an ad image that is already held as a drawable into the image cache on a pool thread. It
 * turns the drawable into a bitmap and writes it as a JPEG at quality 90 to the file
 * AdCache.getImageFile picks for the URL.
 */
package com.jaldatec.ad.sdk.core.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jaldatec.common.sdk.util.BitmapUtils;
import com.jaldatec.common.sdk.util.Ln;

import java.io.File;
import java.io.FileOutputStream;

final class ImageSaveTask implements Runnable {
    final Context context;
    final AdCache cache;
    final Drawable drawable;
    final String url;

    ImageSaveTask(AdCache cache, Context context, String url, Drawable drawable) {
        this.cache = cache;
        this.context = context;
        this.url = url;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        File file = AdCache.getImageFile(context, url);
        try {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception err) {
            Ln.w(err);
            // Any failure deletes the file, so a half-written image is not taken for a cached one.
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }
}
