/*
 * Base of multipart request parts; holds the form field name.
 */
package com.jaldatec.ad.sdk.core.service.http;

public abstract class Part {
    protected String name;
}
