/*
 * Turns the "file" part of a multipart form into an attachment writer made by the attachment
 * service. It returns null when the part, its name or its stream is missing, so callers can answer
 * 400 instead of failing.
 */
package com.briledex.testmanager.service.rest.publicapi;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.io.IOException;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service
public class AttachmentHelper {

    private final AttachmentService attachmentService;

    @Inject
    public AttachmentHelper(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    /**
     * Null is the only way this method signals a missing file, and callers such as the step upload
     * endpoint test for it before using the writer.
     */
    public AttachmentWriter validateAttachmentFile(MultipartForm form) throws IOException {
        FilePart filePart = form.getFilePart("file");
        if (filePart != null && filePart.getName() != null
                && filePart.getInputStream() != null) {
            AttachmentWriter attachmentWriter = attachmentService.createAttachmentWriter(filePart.getName(),
                    filePart.getInputStream());
            return attachmentWriter;
        } else {
            return null;
        }
    }
}
