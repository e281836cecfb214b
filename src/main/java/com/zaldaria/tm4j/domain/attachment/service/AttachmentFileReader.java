/*
 * Resolves where an attachment's file lives on disk. The temporary flag chooses between the
 * temporary attachments directory and the regular one from AttachmentConfiguration, and the stored
 * file name is resolved under that directory. For example, a projection with temporary true and
 * file name f maps to f inside the temp directory.
 */
package com.zaldaria.tm4j.domain.attachment.service;

import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;
import com.briledex.testmanager.service.attachment.AttachmentConfiguration;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentFileReader {

    private AttachmentConfiguration attachmentConfiguration;

    @Autowired
    public AttachmentFileReader(AttachmentConfiguration attachmentConfiguration) {
        this.attachmentConfiguration = attachmentConfiguration;
    }

    public File getAttachmentFile(AttachmentProjectionDTO attachmentProjectionDTO) {
        boolean isTemp = attachmentProjectionDTO.isTemporary();
        String fileName = attachmentProjectionDTO.getFileName();
        File filePath;
        if (isTemp) {
            filePath = attachmentConfiguration.getAttachmentsTempDir();
        } else {
            filePath = attachmentConfiguration.getAttachmentsDir();
        }

        return new File(filePath, fileName);
    }
}
