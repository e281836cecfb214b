package com.briledex.testmanager.service.attachment;

import com.briledex.testmanager.model.activeobjects.AttachmentEntity;

import java.io.File;

/**
 * Read an attachment <br/>
 * Built to use along with AttachmentReaderBuilder;
 */
public class AttachmentReader {

    private AttachmentEntity attachmentEntity;
    private AttachmentConfiguration attachmentConfiguration;

    /**
     * Read an attachment (Built to use along with AttachmentReaderBuilder)
     * @param attachmentEntity the attachment entity
     */
    public AttachmentReader(AttachmentEntity attachmentEntity, AttachmentConfiguration attachmentConfiguration) {
        this.attachmentEntity = attachmentEntity;
        this.attachmentConfiguration = attachmentConfiguration;
    }

    /**
     * The directory follows the temporary flag: the temp dir while temporary, the persistent dir
     * after convertFromTemporary.
     */
    public File getAttachmentFile() {
        return new File(
                attachmentEntity.getTemporary()
                        ? attachmentConfiguration.getAttachmentsTempDir()
                        : attachmentConfiguration.getAttachmentsDir(),
                attachmentEntity.getFileName()
        );
    }

    public AttachmentEntity getEntity() {
        return attachmentEntity;
    }
}
