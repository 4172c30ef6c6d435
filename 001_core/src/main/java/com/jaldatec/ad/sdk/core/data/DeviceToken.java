/*
 * Gson fills this from the registration answer, and MyAd stores it back as JSON; id and token are
 * read-only here, while app id and device info have setters for the caller to fill.
 */
package com.jaldatec.ad.sdk.core.data;

import com.google.gson.annotations.SerializedName;

/**
 * The device's id and signing secret, as the registration answers them.
 */
public class DeviceToken {

    private String id;
    private String token;
    @SerializedName("app_id")
    private String appId;
    @SerializedName("device_info")
    private DeviceInfo deviceInfo;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
