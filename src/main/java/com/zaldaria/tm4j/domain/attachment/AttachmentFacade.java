/*
 * Spring service that callers use to remove the attachments of test executions or of test
 * execution steps, files and rows alike. Each method passes the id list to
 * AttachmentDeleteService, then returns ServiceResult.build() without looking at the outcome, so
 * an exception from the deletion reaches the caller.
 */
package com.zaldaria.tm4j.domain.attachment;

import com.zaldaria.tm4j.domain.attachment.service.AttachmentDeleteService;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentFacade {

    private final AttachmentDeleteService attachmentDeleteService;

    @Autowired
    public AttachmentFacade(AttachmentDeleteService attachmentDeleteService) {
        this.attachmentDeleteService = attachmentDeleteService;
    }

    public ServiceResult deleteAttachmentByTestExecutionIds(List<Integer> testExecutionIds) {
        attachmentDeleteService.deleteAttachmentByTestExecutionIds(testExecutionIds);
        return ServiceResult.build();
    }

    public ServiceResult deleteAttachmentByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        attachmentDeleteService.deleteAttachmentByTestExecutionStepIds(testExecutionStepIds);
        return ServiceResult.build();
    }
}
