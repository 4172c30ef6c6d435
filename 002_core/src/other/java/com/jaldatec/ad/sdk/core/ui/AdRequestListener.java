/*
 * Receives the outcome of an ad request: a failure cause or the ad.
 */
package com.jaldatec.ad.sdk.core.ui;

import com.jaldatec.ad.sdk.core.data.Ad;

public interface AdRequestListener {
    void onAdRequestFailed(Throwable t);

    void onAdRequestSuccess(Ad ad);

}
