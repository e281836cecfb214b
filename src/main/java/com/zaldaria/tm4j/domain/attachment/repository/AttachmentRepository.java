/*
 * Repository bean that gives the attachment service one entry point to the ATTACHMENT table. Each
 * method hands its DatabaseAccessor and argument to the static run method of a query class in this
 * package, which it can call because run is protected and both share the package. The finders
 * return AttachmentProjectionDTO rows, and deleteAttachmentByIds removes rows by primary id.
 */
package com.zaldaria.tm4j.domain.attachment.repository;

import com.zaldaria.tm4j.domain.common.dto.AttachmentProjectionDTO;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AttachmentRepository {

    private final DatabaseAccessor databaseAccessor;

    @Autowired
    public AttachmentRepository(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }

    /**
     * This finder leaves name unset on the DTOs, unlike the step and file-name finders.
     */
    public List<AttachmentProjectionDTO> findAttachmentByTestExecutionIds(List<Integer> testExecutionIds) {
        return FindAttachmentByTestExecutionIds.run(databaseAccessor, testExecutionIds);
    }

    public List<AttachmentProjectionDTO> findAttachmentByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        return FindAttachmentByTestExecutionStepIds.run(databaseAccessor, testExecutionStepIds);
    }

    public List<AttachmentProjectionDTO> findAttachmentsByFileName(String fileName) {
        return FindAttachmentsByFileName.run(databaseAccessor, fileName);
    }

    public void deleteAttachmentByIds(List<Integer> attachmentIds) {
        DeleteAttachmentByIds.run(databaseAccessor, attachmentIds);
    }

}
