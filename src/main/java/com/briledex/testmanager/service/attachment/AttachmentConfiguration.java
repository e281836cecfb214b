package com.briledex.testmanager.service.attachment;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentConfiguration {

    /**
     * Persistent files go under <Jira attachment path>/briledexTests and temporary ones under
     * briledexTests/temp.
     */
    private static final String ATTACHMENTS_SUB_DIR = "briledexTests/";
    private static final String ATTACHMENTS_TEMP_SUB_DIR = "temp/";

    private final AttachmentPathManager attachmentPathManager;

    @Autowired
    public AttachmentConfiguration(@ComponentImport AttachmentPathManager attachmentPathManager) {
        this.attachmentPathManager = attachmentPathManager;
    }

    /**
     * Get the attachments directory
     * @return the attachments directory
     */
    public File getAttachmentsDir() {
        // Resolved on every call rather than cached.
        return new File(attachmentPathManager.getAttachmentPath(), ATTACHMENTS_SUB_DIR);
    }

    /**
     * Get the temporary attachments directory
     * @return the temporary attachments directory
     */
    public File getAttachmentsTempDir() {
        // Always nested inside the persistent attachments directory.
        return new File(getAttachmentsDir(), ATTACHMENTS_TEMP_SUB_DIR);
    }

}
