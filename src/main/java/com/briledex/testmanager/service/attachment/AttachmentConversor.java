package com.briledex.testmanager.service.attachment;

import com.briledex.testmanager.model.activeobjects.AttachmentEntity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Convert temporary attachments to persistent ones and clone attachments
 */
public class AttachmentConversor {

    private AttachmentConfiguration attachmentConfiguration;

    public AttachmentConversor(AttachmentConfiguration attachmentConfiguration) {
        this.attachmentConfiguration = attachmentConfiguration;
    }

    /**
     * Convert temporary to persistent
     * @param attachmentEntity the temporary attachment
     */
    public void convertFromTemporary(AttachmentEntity attachmentEntity) {
        // The file keeps its name and moves from the temp dir to the persistent dir. The flag is
        // cleared afterwards so AttachmentReader resolves the persistent path.
        File file = new File(attachmentConfiguration.getAttachmentsTempDir(), attachmentEntity.getFileName());
        file.renameTo(new File(attachmentConfiguration.getAttachmentsDir(), attachmentEntity.getFileName()));
        attachmentEntity.setTemporary(false);
        attachmentEntity.save();
    }

    /**
     * Clone an attachment
     * @param srcAttachmentEntity the attachment to copy from
     * @param destAttachmentEntity the attachment to fill in and save
     * @param projectId the project of the clone
     * @return the saved clone
     */
    public AttachmentEntity cloneAttachment(
            AttachmentEntity srcAttachmentEntity,
            AttachmentEntity destAttachmentEntity,
            int projectId) throws IOException {

        //Cloning entity
        destAttachmentEntity.setProjectId(projectId);
        // All metadata is copied from the source except project ID and file name.
        destAttachmentEntity.setFileSize(srcAttachmentEntity.getFileSize());
        destAttachmentEntity.setUserKey(srcAttachmentEntity.getUserKey());
        destAttachmentEntity.setCreatedOn(srcAttachmentEntity.getCreatedOn());
        destAttachmentEntity.setName(srcAttachmentEntity.getName());
        destAttachmentEntity.setTemporary(srcAttachmentEntity.getTemporary());
        // A new file name means the clone gets its own copy on disk rather than sharing the
        // source's file.
        destAttachmentEntity.setFileName(AttachmentWriter.createFileName());

        //Cloning file
        File file = new File(attachmentConfiguration.getAttachmentsDir(), srcAttachmentEntity.getFileName());
        // The copy runs before save. If it throws IOException, this method does not save the
        // clone, though its fields are already set.
        FileUtils.copyFile(file, new File(attachmentConfiguration.getAttachmentsDir(), destAttachmentEntity.getFileName()));

        destAttachmentEntity.save();
        return destAttachmentEntity;
    }

}
