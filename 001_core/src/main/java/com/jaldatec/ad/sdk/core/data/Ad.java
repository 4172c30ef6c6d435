package com.jaldatec.ad.sdk.core.data;

import com.google.gson.annotations.SerializedName;
import com.jaldatec.ad.sdk.core.MyAd;

/**
 * One ad of the rotation, as the API sends it and as the rotation is stored.
 */
public class Ad {

    private long id;
    private String url;
    private String photo;
    private int frequency;
    @SerializedName("ad_unit")
    private AdUnit adUnit;

    public String getUrl() {
        return url;
    }

    public int getFrequency() {
        return frequency;
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    /**
     * The Thumbor URL of the photo.
     */
    public String getThumborUrlForDumpBanner() {
        return MyAd.getThumbor().buildImage(photo).toUrlSafe();
    }

    public AdEvent getViewEvent() {
        return new AdEvent(id, "view");
    }

    public AdEvent getClickEvent() {
        return new AdEvent(id, "click");
    }

    public static class AdUnit {
        private AdType type;
        private AdSize size;

        public AdType getType() {
            return type;
        }

        public AdSize getSize() {
            return size;
        }
    }

    /**
     * Width and height in dp.
     */
    public static class AdSize {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
