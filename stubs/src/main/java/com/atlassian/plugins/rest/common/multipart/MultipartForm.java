// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.plugins.rest.common.multipart;

/** A whole multipart request body. */
public interface MultipartForm {

    /** The first file part sent under this field name, or null. */
    FilePart getFilePart(String field);
}
