/*
 * Collects the device's Android ID, model and OS release when constructed; Gson serializes them
 * under device_id, model and os_version when the object goes into a registration or a stored
 * token.
 */
package com.jaldatec.ad.sdk.core.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.annotations.SerializedName;

/**
 * What the device registration tells the server about this device.
 */
public class DeviceInfo {

    @SerializedName("device_id")
    private String deviceId;
    private String model;
    @SerializedName("os_version")
    private String osVersion;

    public DeviceInfo(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
    }
}
