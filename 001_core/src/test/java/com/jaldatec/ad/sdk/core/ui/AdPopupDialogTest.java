/*
 * Shows an AdPopupDialog over a Robolectric activity and checks its layout. The dialog's content
 * view holds a ViewGroup whose first child is an AdBannerView and whose second is a button
 * labelled "X". After half a second of main-looper time the banner must have a non-zero measured
 * width, and clicking the button must dismiss the dialog.
 */
package com.jaldatec.ad.sdk.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaldatec.ad.sdk.core.SdkTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPopupDialogTest {

    @Test
    public void showsABannerWithAnXButtonThatDismissesTheDialog() throws Exception {
        SdkTestSupport.initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdPopupDialog dialog = new AdPopupDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // These child indexes fix the layout order; reordering the dialog's views breaks the casts
        // below.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        AdBannerView banner = (AdBannerView) layout.getChildAt(0);
        Button close = (Button) layout.getChildAt(1);
        assertNotEquals(0, banner.getMeasuredWidth());
        assertEquals("X", close.getText().toString());
        assertTrue(dialog.isShowing());

        close.performClick();
        assertFalse(dialog.isShowing());
    }
}
