/*
 * Represents one query filter printed as type, operator and value. For example, of(ad_unit_type,
 * "a", "b") prints "ad_unit_type=a,b", with the values joined by commas.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

import com.jaldatec.common.sdk.util.Strings;

public class Filter {

    private FilterType type;
    private String operator;
    private Object value;

    Filter(FilterType type, String operator, Object value) {
        this.type = type;
        this.operator = operator;
        this.value = value;
    }

    public static Filter of(FilterType type, Object... values) {
        Object value = Strings.join(",", values);
        return new Filter(type, "=", value);
    }

    @Override
    public String toString() {
        return type + operator + value;
    }
}
