/*
 * Holds the name-value pairs built by QueryBuilder. The package-private constructor and field
 * leave creation and filling to that builder.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import java.util.List;

import org.apache.http.NameValuePair;

public class QueryParams {
    List<NameValuePair> params;

    QueryParams(){
    }

    public List<NameValuePair> getParams() {
        return params;
    }
}
