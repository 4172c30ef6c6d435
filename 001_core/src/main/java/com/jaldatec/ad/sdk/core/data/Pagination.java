package com.jaldatec.ad.sdk.core.data;

import com.google.gson.annotations.SerializedName;

/**
 * The page of a list answer.
 */
public class Pagination {

    private int page;
    @SerializedName("per_page")
    private int perPage;
    private int total;
}
