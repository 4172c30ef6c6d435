/*
 * Checks that QueryBuilder writes per_page first, then a filters value that joins each filter as
 * key=v1,v2, separated by semicolons, in the order added, and that a builder with nothing set
 * yields no parameters.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldatec.ad.sdk.core.data.AdType;

import org.junit.Test;

public class QueryBuilderTest {

    @Test
    public void writesPerPageAndTheFiltersOnlyWhenSet() {
        QueryParams query = new QueryBuilder().setPerPage(20)
                .addFilter(Filter.of(FilterType.ad_unit_type, AdType.photo, "video"))
                .addFilter(Filter.of(FilterType.ad_unit_size, "320x50"))
                .build();

        assertEquals("[per_page=20, filters=ad_unit_type=photo,video;ad_unit_size=320x50]", query.getParams().toString());
        assertTrue(new QueryBuilder().build().getParams().isEmpty());
    }
}
