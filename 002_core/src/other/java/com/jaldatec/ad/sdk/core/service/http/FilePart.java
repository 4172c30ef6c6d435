/*
 * Describes a file upload part that createRequest sends as multipart.
 */
package com.jaldatec.ad.sdk.core.service.http;

import java.io.File;

public final class FilePart extends RequestPart {
    protected String contentType;
    protected String fileName;
    protected File file;
}
