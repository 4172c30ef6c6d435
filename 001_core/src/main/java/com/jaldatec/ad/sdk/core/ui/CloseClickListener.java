/*
 * Click listener for the popup's close button. It matters because the dialog is built
 * non-cancelable.
 */
package com.jaldatec.ad.sdk.core.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final AdPopupDialog dialog;

    CloseClickListener(AdPopupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
