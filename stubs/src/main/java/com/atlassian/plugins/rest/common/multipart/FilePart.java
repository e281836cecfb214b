// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

/** One uploaded file of a multipart request. */
public interface FilePart {

    /** The file name the client sent. */
    String getName();

    String getContentType();

    InputStream getInputStream() throws IOException;
}
