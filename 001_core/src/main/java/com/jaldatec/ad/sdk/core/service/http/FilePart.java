/*
 * A multipart file upload: field name, file, content type and file name.
 */
package com.jaldatec.ad.sdk.core.service.http;

import java.io.File;

public class FilePart extends Part {
    protected File file;
    protected String contentType;
    protected String fileName;
}
