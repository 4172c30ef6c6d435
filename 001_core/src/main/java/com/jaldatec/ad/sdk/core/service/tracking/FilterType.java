/*
 * Names the fields a Filter can target. Each constant's name is printed as-is into the filter
 * string.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

public enum FilterType {
    ad_unit_size,
    ad_unit_type
}
