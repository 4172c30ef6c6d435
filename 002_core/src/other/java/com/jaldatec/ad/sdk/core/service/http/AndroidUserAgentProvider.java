/*
 * Builds the User-Agent header value from the app's version name, the Android release, the device
 * make and model, the SIM operator and the device id, followed by a bracketed list of extra
 * options. The constructor gathers the Android services and package data this needs. getUserAgent
 * builds the string on the first call and returns the same string on later calls.
 */
package com.jaldatec.ad.sdk.core.service.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jaldatec.common.sdk.util.Ln;
import com.jaldatec.common.sdk.util.Strings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AndroidUserAgentProvider implements UserAgentProvider {

    protected String userAgent;

    ApplicationInfo applicationInfo;

    PackageInfo packageInfo;

    TelephonyManager telephonyManager;

    ClassLoader classLoader;

    /**
     * Throws a RuntimeException if the app's own package can't be found, so the provider can't
     * exist without package info.
     */
    public AndroidUserAgentProvider(Context context) {
        super();
        this.applicationInfo = context.getApplicationInfo();
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.classLoader = context.getClassLoader();
        try {
            this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException err) {
            throw new RuntimeException(err);
        }
    }

    @Override
    public final String getUserAgent() {
        // Double-checked so that later calls skip the lock; the lock is on the class, so separate
        // instances also build their strings one at a time.
        if (this.userAgent == null) {
            synchronized (AndroidUserAgentProvider.class) {
                if (this.userAgent == null) {

                    // Stays "imei" if reading the device id throws, and becomes "no-imei" when
                    // there is no telephony service.
                    String imei = "imei";
                    try {
                        imei = this.telephonyManager == null ? "no-imei" : this.telephonyManager.getDeviceId();
                    } catch (Exception err) {
                        Ln.w(err);
                    }
                    // The result has the shape Game SDK/<version> (Android <release>;
                    // <Manufacturer> <Device> / <Brand> <Model>; <operator>; <device id>), and the
                    // options are appended below as [preload=...;locale=...;clientidbase=...].
                    String agent =
                            String.format("%s/%s (Android %s; %s %s / %s %s; %s; %s)",
                                    "Game SDK",
                                    this.packageInfo.versionName,
                                    Build.VERSION.RELEASE,
                                    Strings.capitalize(Build.MANUFACTURER),
                                    Strings.capitalize(Build.DEVICE),
                                    Strings.capitalize(Build.BRAND),
                                    Strings.capitalize(Build.MODEL),
                                    Strings.capitalize(this.telephonyManager == null ? "not-found" : this.telephonyManager.getSimOperatorName()),
                                    imei);

                    List<String> options = new ArrayList<String>();

                    // True only when the app carries the system flag, as preinstalled apps do.
                    options.add("preload=" + ((this.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1));

                    options.add("locale=" + Locale.getDefault());

                    try {
                        // SystemProperties is a hidden platform class, so it is reached by
                        // reflection; if that fails, the clientidbase option is left out and the
                        // error is only logged at debug level.
                        Class systemProperties = this.classLoader.loadClass("android.os.SystemProperties");
                        Method getMethod = systemProperties.getMethod("get", String.class);
                        options.add("clientidbase=" + getMethod.invoke(systemProperties, "ro.com.google.clientidbase"));
                    } catch (Exception err) {
                        Ln.d(err);
                    }

                    if (options.size() > 0) {
                        agent += "[" + Strings.join(";", options) + "]";
                    }
                    // Set only when whole, as callers outside the lock read it.
                    this.userAgent = agent;

                }
            }
        }
        return this.userAgent;
    }
}
