/*
 * Checks that init, once SdkTestSupport has waited for the background work, leaves a registered
 * device token for the test app id and a stored rotation of 39 ad entries.
 */
package com.jaldatec.ad.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.jaldatec.ad.sdk.core.service.http.BaseApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyAdTest {

    @Test
    public void initRegistersTheDeviceAndStoresTheFetchedRotation() throws Exception {
        SdkTestSupport.initSdk();

        assertNotNull(MyAd.getDeviceToken().getId());
        assertEquals(SdkTestSupport.APP_ID, MyAd.getDeviceToken().getAppId());
        // The rotation is read raw, as a JSON array, from the "ads" key of the ads_list
        // preferences.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("ads_list", 0).getString("ads", null);
        // photo ads of frequencies 3, 1 and 2 take 20 + 6 + 13 of the 40 slots
        assertEquals(39, BaseApiClient.GSON.fromJson(stored, JsonArray.class).size());
    }
}
