/*
 * Chained setters collect an optional page size and any number of filters. build then packs them
 * into QueryParams as "per_page" and "filters" name-value pairs. With neither set, the list is
 * empty.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import com.jaldatec.common.sdk.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryBuilder {

    private Integer perPage;
    private List<Filter> filters = new ArrayList<>();

    public QueryBuilder addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    public QueryBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public QueryParams build() {
        QueryParams queryParams = new QueryParams();

        List<NameValuePair> params = new ArrayList<>();

        // perPage stays null until setPerPage is called, so "per_page" is omitted by default.
        if (perPage != null) {
            params.add(new BasicNameValuePair("per_page", String.valueOf(perPage)));
        }

        if (!filters.isEmpty()) {
            // Filters are joined with semicolons using each Filter's toString, for example
            // "ad_unit_size=a;ad_unit_type=b".
            String value = Strings.join(";", filters);
            params.add(new BasicNameValuePair("filters", value));
        }

        queryParams.params = params;

        return queryParams;
    }
}
