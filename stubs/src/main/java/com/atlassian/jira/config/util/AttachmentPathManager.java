// Stand-in for the host (Jira Server): written from the plug-in's calls, not taken from Atlassian's code.
package com.atlassian.jira.config.util;

/** Where attachments are stored. */
public interface AttachmentPathManager {

    /** The attachments folder, as a file system path. */
    String getAttachmentPath();
}
