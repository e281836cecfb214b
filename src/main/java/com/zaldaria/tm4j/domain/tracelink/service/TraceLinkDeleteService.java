/*
 * Spring service that deletes trace links belonging to test executions or to test execution steps.
 * Each method hands its whole id list to the repository in one call and then returns a
 * ServiceResult built with no arguments.
 */
package com.zaldaria.tm4j.domain.tracelink.service;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.tracelink.repository.TraceLinkRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TraceLinkDeleteService {

    private final TraceLinkRepository traceLinkRepository;

    @Autowired
    public TraceLinkDeleteService(TraceLinkRepository traceLinkRepository) {
        this.traceLinkRepository = traceLinkRepository;
    }

    /**
     * The repository does the actual delete. This method adds no check of its own for a null or
     * empty list, so how those cases behave depends entirely on the repository.
     */
    public ServiceResult deleteTraceLinkByTestExecutionIds(List<Integer> testExecutionIds) {
        traceLinkRepository.deleteTraceLinkByTestExecutionIds(testExecutionIds);
        return ServiceResult.build();
    }

    public ServiceResult deleteTraceLinkByTestExecutionStepIds(List<Integer> testExecutionStepIds) {
        traceLinkRepository.deleteTraceLinkByTestExecutionStepIds(testExecutionStepIds);
        return ServiceResult.build();
    }
}
