/*
 * Two constants named after ad unit properties: size and type.
 */
package com.jaldatec.ad.sdk.core.service.tracking;

public enum AdUnitProperty {

    ad_unit_size, ad_unit_type

}
