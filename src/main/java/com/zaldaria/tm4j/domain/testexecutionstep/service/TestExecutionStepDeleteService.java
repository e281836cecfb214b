/*
 * Deletes the test execution steps of the given test executions. It first resolves step ids
 * through the repository. It then calls the attachment, issue link, trace link and custom field
 * facades with the same step id list, and removes the step rows themselves last. The service keeps
 * no state beyond its injected collaborators.
 */
package com.zaldaria.tm4j.domain.testexecutionstep.service;

import com.zaldaria.tm4j.domain.attachment.AttachmentFacade;
import com.zaldaria.tm4j.domain.common.dto.TestExecutionStepProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.customfields.CustomFieldFacade;
import com.zaldaria.tm4j.domain.issuelink.IssueLinkFacade;
import com.zaldaria.tm4j.domain.testexecutionstep.repository.TestExecutionStepRepository;
import com.zaldaria.tm4j.domain.tracelink.TraceLinkFacade;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestExecutionStepDeleteService {

    private final TestExecutionStepRepository testExecutionStepRepository;
    private final AttachmentFacade attachmentFacade;
    private final CustomFieldFacade customFieldFacade;
    private final IssueLinkFacade issueLinkFacade;
    private final TraceLinkFacade traceLinkFacade;

    @Autowired
    public TestExecutionStepDeleteService(final TestExecutionStepRepository testExecutionStepRepository,
                                          final AttachmentFacade attachmentFacade,
                                          final CustomFieldFacade customFieldFacade,
                                          final IssueLinkFacade issueLinkFacade,
                                          final TraceLinkFacade traceLinkFacade) {
        this.testExecutionStepRepository = testExecutionStepRepository;
        this.attachmentFacade = attachmentFacade;
        this.customFieldFacade = customFieldFacade;
        this.issueLinkFacade = issueLinkFacade;
        this.traceLinkFacade = traceLinkFacade;
    }

    /**
     * Deletes the Test Execution Steps of the given Test Execution IDs, together with their related data
     * (attachments, issue links, trace links and custom field values).
     *
     * @param testExecutionIds Test Execution IDs
     * @return ServiceResult of the deletion
     */
    public ServiceResult deleteTestExecutionStepByTestExecutionIds(final List<Integer> testExecutionIds) {
        // parallelStream followed by Collectors.toList keeps the order the query returned. The
        // projection carries only the id, so this list is the only input the later deletes
        // receive.
        final List<Integer> testExecutionStepIds = testExecutionStepRepository.findTestExecutionStepByTestExecutionIds(testExecutionIds)
                .parallelStream().map(TestExecutionStepProjectionDTO::getId)
                .collect(Collectors.toList());
        return delete(testExecutionStepIds);
    }

    private ServiceResult delete(final List<Integer> testExecutionStepIds) {
        // The related records go first while the step rows they refer to still exist. The final
        // step delete runs only if none of these calls throws.
        attachmentFacade.deleteAttachmentByTestExecutionStepIds(testExecutionStepIds);
        issueLinkFacade.deleteIssueLinkByTestExecutionStepIds(testExecutionStepIds);
        traceLinkFacade.deleteTraceLinkByTestExecutionStepIds(testExecutionStepIds);
        customFieldFacade.deleteCustomFieldValueByTestExecutionStepIds(testExecutionStepIds);
        testExecutionStepRepository.deleteTestExecutionStepByIds(testExecutionStepIds);
        // The ServiceResults returned by the facades are not inspected; this result is built the
        // same way every time this line is reached.
        return ServiceResult.build();
    }

}
