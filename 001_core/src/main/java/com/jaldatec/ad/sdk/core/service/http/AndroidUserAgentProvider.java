/*
 * Builds the User-Agent string sent with requests from the package version, Android build fields,
 * SIM operator, device id and a few extras. The constructor gathers the context objects it needs.
 * getUserAgent builds the string on its first call and returns that same string after that.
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
import java.util.Locale;

public class AndroidUserAgentProvider implements UserAgentProvider {
    protected String userAgent;
    PackageInfo packageInfo;
    ApplicationInfo appInfo;
    TelephonyManager telephony;
    ClassLoader classLoader;

    /**
     * Throws RuntimeException if the package manager cannot find the app's own package.
     */
    public AndroidUserAgentProvider(Context context) {
        appInfo = context.getApplicationInfo();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        classLoader = context.getClassLoader();

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getUserAgent() {
        // Builds the string lazily with a double check. The lock is on the class, so all instances
        // share it, though each keeps its own string.
        if (userAgent == null) {
            synchronized (AndroidUserAgentProvider.class) {
                if (userAgent == null) {
                    // Stays "imei" if getDeviceId throws, for example a SecurityException when the
                    // phone-state permission is missing; becomes "no-imei" when there is no
                    // telephony service.
                    String imei = "imei";
                    try {
                        imei = telephony == null ? "no-imei" : telephony.getDeviceId();
                    } catch (Exception e) {
                        Ln.w(e);
                    }

                    // Gives, for example, "Game SDK/<versionName> (Android <release>;
                    // <Manufacturer> <Device> / <Brand> <Model>; <Operator>; <id>)". A null device
                    // id is printed as "null".
                    String agent = String.format("%s/%s (Android %s; %s %s / %s %s; %s; %s)",
                            "Game SDK",
                            packageInfo.versionName,
                            Build.VERSION.RELEASE,
                            Strings.capitalize(Build.MANUFACTURER),
                            Strings.capitalize(Build.DEVICE),
                            Strings.capitalize(Build.BRAND),
                            Strings.capitalize(Build.MODEL),
                            Strings.capitalize(telephony == null ? "not-found" : telephony.getSimOperatorName()),
                            imei);

                    ArrayList<String> extras = new ArrayList<String>();
                    // True when the app is installed as a system app.
                    extras.add("preload=" + ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM));
                    extras.add("locale=" + Locale.getDefault());

                    try {
                        // SystemProperties is not in the public SDK, so it is reached by
                        // reflection; any failure just leaves this extra out.
                        Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
                        Method get = systemProperties.getMethod("get", String.class);

                        extras.add("clientidbase=" + get.invoke(systemProperties, "ro.com.google.clientidbase"));
                    } catch (Exception e) {
                        Ln.d(e);
                    }

                    if (extras.size() > 0) {
                        // Appended with no space, for example "...;
                        // <id>)[preload=false;locale=en_US;clientidbase=...]".
                        agent += "[" + Strings.join(";", extras) + "]";
                    }
                    // Set only when whole, as callers outside the lock read it.
                    userAgent = agent;
                }
            }
        }
        return userAgent;
    }


}
