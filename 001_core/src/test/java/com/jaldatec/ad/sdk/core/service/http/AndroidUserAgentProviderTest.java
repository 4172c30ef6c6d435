/*
 * Checks the user agent text: it starts with "Game SDK/" and names the Android release and the
 * default locale with preload false. A second getUserAgent returns the very same String instance,
 * showing it is built once.
 */
package com.jaldatec.ad.sdk.core.service.http;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUserAgentProviderTest {

    @Test
    public void buildsTheUserAgentOnce() {
        AndroidUserAgentProvider provider = new AndroidUserAgentProvider(RuntimeEnvironment.getApplication());

        String userAgent = provider.getUserAgent();

        assertTrue(userAgent, userAgent.startsWith("Game SDK/"));
        assertTrue(userAgent, userAgent.contains("(Android " + Build.VERSION.RELEASE + "; "));
        assertTrue(userAgent, userAgent.contains("[preload=false;locale=" + Locale.getDefault()));
        assertSame(userAgent, provider.getUserAgent());
    }
}
