/*
 * Callbacks that an ad request uses to report either its error or its ad.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.jaldatec.ad.sdk.core.data.Ad;

public interface AdRequestListener {
    public void onAdRequestFailed(Throwable e);
    public void onAdRequestSuccess(Ad ad);
}
