package com.jaldatec.ad.sdk.core.data;

/**
 * The kind of an ad unit. A type that is not listed here reads as null.
 */
public enum AdType {
    photo
}
