/*
 * Holds the SDK's process-wide state in static fields, so every other method here needs init to
 * have run first. init stores the application context, the service configuration and the Thumbor
 * instance under the class lock, then starts the event tracker and the ad repository. The device
 * token is kept as Gson JSON in the private "my_ad" preferences. The user agent provider is built
 * lazily from the stored context.
 */
package com.jaldatec.ad.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldatec.ad.sdk.core.data.AdType;
import com.jaldatec.ad.sdk.core.data.DeviceInfo;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.ad.sdk.core.service.AdRepository;
import com.jaldatec.ad.sdk.core.service.http.AdServiceConfiguration;
import com.jaldatec.ad.sdk.core.service.http.AndroidUserAgentProvider;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;
import com.jaldatec.ad.sdk.core.service.tracking.AdEventTracker;
import com.jaldatec.ad.sdk.core.service.tracking.Filter;
import com.jaldatec.ad.sdk.core.service.tracking.FilterType;
import com.jaldatec.ad.sdk.core.service.tracking.QueryBuilder;
import com.squareup.pollexor.Thumbor;

/**
 * The SDK's start: the host app calls init once, then shows AdBannerView or AdPopupDialog.
 */
public final class MyAd {

    private static Context context;
    private static AdServiceConfiguration configuration;
    private static Thumbor thumbor;
    private static AndroidUserAgentProvider userAgentProvider;

    private MyAd() {
    }

    /**
     * Keeps the configuration, then starts the event tracker and the ad rotation.
     */
    public static void init(Context context, AdServiceConfiguration configuration, Thumbor thumbor) {
        synchronized (MyAd.class) {
            // Only the application context is kept, so a passed Activity is not held by the static
            // field.
            MyAd.context = context.getApplicationContext();
            MyAd.configuration = configuration;
            MyAd.thumbor = thumbor;
            // Cleared so the next getDefaultUserAgentProvider call builds a provider for the new
            // context instead of reusing one from an earlier init.
            userAgentProvider = null;
        }
        AdEventTracker.getInstance().init(context);
        // The rotation query asks for 20 ads per page, filtered to photo ad units.
        AdRepository.getInstance().init(context, new QueryBuilder()
                .setPerPage(20)
                .addFilter(Filter.of(FilterType.ad_unit_type, AdType.photo))
                .build());
    }

    public static Context getContext() {
        return context;
    }

    public static AdServiceConfiguration getDefaultServiceConfiguration() {
        return configuration;
    }

    public static Thumbor getThumbor() {
        return thumbor;
    }

    /**
     * Shares the class lock with init, so at most one provider is built after each init.
     */
    public static synchronized AndroidUserAgentProvider getDefaultUserAgentProvider() {
        if (userAgentProvider == null) {
            userAgentProvider = new AndroidUserAgentProvider(context);
        }
        return userAgentProvider;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("my_ad", Context.MODE_PRIVATE);
    }

    /**
     * The token of the last registration, or null before the first.
     */
    public static DeviceToken getDeviceToken() {
        // Parses on every call, so each call returns a new DeviceToken, and hasDeviceToken pays
        // the same parse.
        String json = preferences().getString("device_token", null);
        return json == null ? null : BaseApiClient.GSON.fromJson(json, DeviceToken.class);
    }

    public static void setDeviceToken(DeviceToken token) {
        // commit writes synchronously, so a getDeviceToken right after sees the new token.
        preferences().edit().putString("device_token", BaseApiClient.GSON.toJson(token)).commit();
    }

    public static boolean hasDeviceToken() {
        return getDeviceToken() != null;
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo(context);
    }
}
