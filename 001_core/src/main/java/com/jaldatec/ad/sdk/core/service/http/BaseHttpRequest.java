/*
 * Adds a protected request path to the state inherited from Part.
 */
package com.jaldatec.ad.sdk.core.service.http;

public class BaseHttpRequest extends Part {


    protected String path;

}
