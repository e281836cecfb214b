/*
 * Spring service with two ways to delete trace links: by test execution ids or by test execution
 * step ids. Both methods pass the list unchanged to TraceLinkDeleteService and return its
 * ServiceResult. TestExecutionStepDeleteService uses the step-id variant.
 */
package com.zaldaria.tm4j.domain.tracelink;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.tracelink.service.TraceLinkDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TraceLinkFacade {

    private final TraceLinkDeleteService traceLinkDeleteService;

    @Autowired
    public TraceLinkFacade(final TraceLinkDeleteService traceLinkDeleteService) {
        this.traceLinkDeleteService = traceLinkDeleteService;
    }

    public ServiceResult deleteTraceLinkByTestExecutionIds(final List<Integer> testExecutionIds) {
        return traceLinkDeleteService.deleteTraceLinkByTestExecutionIds(testExecutionIds);
    }

    public ServiceResult deleteTraceLinkByTestExecutionStepIds(final List<Integer> testExecutionStepIds) {
        return traceLinkDeleteService.deleteTraceLinkByTestExecutionStepIds(testExecutionStepIds);
    }

}
