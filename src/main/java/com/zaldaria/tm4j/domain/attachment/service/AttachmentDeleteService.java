/*
 * Removes the attachments of test executions or execution steps, both the files on disk and the
 * database rows. Each public method loads the matching projections from AttachmentRepository and
 * passes them to delete, which first handles each file and then removes all loaded rows by id in
 * one repository call. A file is removed only when no attachment row outside the loaded set names
 * the same file. AttachmentFileReader turns each projection into the File to check.
 */
package com.zaldaria.tm4j.domain.attachment.service;

import com.zaldaria.tm4j.domain.attachment.repository.AttachmentRepository;
import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentDeleteService {

    private final AttachmentFileReader attachmentFileReader;
    private final AttachmentRepository attachmentRepository;

    @Autowired
    public AttachmentDeleteService(AttachmentFileReader attachmentFileReader,
                                   AttachmentRepository attachmentRepository) {
        this.attachmentFileReader = attachmentFileReader;
        this.attachmentRepository = attachmentRepository;
    }

    public void deleteAttachmentByTestExecutionIds(List<Integer> testExecutionIds) {
        List<AttachmentProjectionDTO> attachments = attachmentRepository.findAttachmentByTestExecutionIds(testExecutionIds);
        delete(attachments);
    }

    public void deleteAttachmentByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        List<AttachmentProjectionDTO> attachments = attachmentRepository.findAttachmentByTestExecutionStepIds(testExecutionStepIds);
        delete(attachments);
    }

    private void delete(List<AttachmentProjectionDTO> attachments) {
        deleteFiles(attachments);
        // Rows are removed even for attachments whose files were kept because rows outside the set
        // still share them.
        attachmentRepository.deleteAttachmentByIds(mapAttachmentIds(attachments));
    }

    private void deleteFiles(List<AttachmentProjectionDTO> attachments) {
        attachments.forEach(currentAttachment -> deleteFile(currentAttachment, attachments));
    }

    private void deleteFile(AttachmentProjectionDTO currentAttachment, List<AttachmentProjectionDTO> allCurrentAttachments) {
        if (canDeleteFile(currentAttachment, allCurrentAttachments)) {
            deleteFileIfExists(currentAttachment);
        }
    }

    private void deleteFileIfExists(AttachmentProjectionDTO currentAttachment) {
        File file = attachmentFileReader.getAttachmentFile(currentAttachment);
        // When several loaded attachments share one file, the first deletes it and the later ones
        // find it gone, so the exists check skips them.
        if (file.exists()) {
            file.delete();
        }
    }

    // A file may only be removed when no attachment outside the current set still refers to it
    private boolean canDeleteFile(AttachmentProjectionDTO attachment, List<AttachmentProjectionDTO> currentAttachments) {
        List<AttachmentProjectionDTO> attachmentsByFileName = attachmentRepository.findAttachmentsByFileName(attachment.getFileName());
        List<Integer> currentAttachmentIds = mapAttachmentIds(currentAttachments);
        // Example: ids 1 and 2 are being deleted and both name file f. If the lookup returns ids
        // 1, 2 and 3, id 3 passes the filter, the count is 1 and f is kept. A lookup returning
        // only 1 and 2 gives 0, so f is removed.
        long numberOfReferencesToSameFile = attachmentsByFileName.parallelStream().filter(attachmentProjectionDTO -> !currentAttachmentIds.contains(attachmentProjectionDTO.getId())).count();
        return numberOfReferencesToSameFile == 0;
    }

    private List<Integer> mapAttachmentIds(List<AttachmentProjectionDTO> attachments) {
        return attachments
                .parallelStream()
                .map(AttachmentProjectionDTO::getId)
                .collect(Collectors.toList());
    }
}
