/*
 * Holder for a public list of name-value pairs; its private constructor blocks outside
 * instantiation.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import java.util.List;

import org.apache.http.NameValuePair;

public final class NameValueHolder {

        public List<NameValuePair> params;

    private NameValueHolder() {
    }
}
