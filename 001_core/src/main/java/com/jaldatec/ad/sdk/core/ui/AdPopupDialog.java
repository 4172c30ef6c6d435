/*
 * Builds a non-cancelable popup that shows an ad banner in a transparent, untitled window, with a
 * small close button over the top-left corner. The banner runs its own refresh loop once the
 * dialog attaches it to a window. The close button is the only control here that dismisses the
 * dialog.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaldatec.common.sdk.util.ViewUtils;

public class AdPopupDialog extends Dialog {
    public AdPopupDialog(Context context) {
        // Passing false as cancelable means the back key and outside touches do not close the
        // dialog. The cast picks the listener overload for the null argument.
        super(context, false, (OnCancelListener) null);
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout layout = new FrameLayout(context);
        AdBannerView adBannerView = new AdBannerView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int marginpx = ViewUtils.pixelsFromDips(context, 15);
        // The top margin is half of the others by integer division; for example, 31 px on the
        // sides and bottom gives 15 px on top.
        params.setMargins(marginpx,marginpx/2,marginpx,marginpx);
        adBannerView.setLayoutParams(params);

        Button closeButton = new Button(context);
        closeButton.setText("X");
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.pixelsFromSps(context, 5));
        closeButton.setOnClickListener(new CloseClickListener(this));
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = ViewUtils.pixelsFromDips(context, 30);
        params.height = ViewUtils.pixelsFromDips(context, 30);
        closeButton.setLayoutParams(params);
        layout.addView(adBannerView);
        // The button is added last so that it is drawn above the banner where the two overlap.
        layout.addView(closeButton);
        this.setContentView(layout);
    }
}
