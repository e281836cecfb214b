/*
 * Spring service that gives other domains one entry point to test executions. A lookup by test
 * cycle item ids goes to TestExecutionSearchService, and deletes go to TestExecutionDeleteService
 * in two forms, with and without validation.
 */
package com.zaldaria.tm4j.domain.testexecution;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testexecution.service.TestExecutionDeleteService;
import com.zaldaria.tm4j.domain.testexecution.service.TestExecutionSearchService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestExecutionFacade {

    private final TestExecutionDeleteService testExecutionDeleteService;
    private final TestExecutionSearchService testExecutionSearchService;

    @Autowired
    public TestExecutionFacade(
            TestExecutionDeleteService testExecutionDeleteService,
            TestExecutionSearchService testExecutionSearchService
    ) {
        this.testExecutionDeleteService = testExecutionDeleteService;
        this.testExecutionSearchService = testExecutionSearchService;
    }

    /**
     * Returns the search service's ServiceResult unchanged. TestCycleItemDeleteService reads its
     * result list to collect the ids of the executions to remove.
     */
    public ServiceResult<List<TestExecutionProjectionDTO>> findTestExecutionByTestCycleItemIds(List<Integer> testCycleItemIds) {
        return this.testExecutionSearchService.findTestExecutionByTestCycleItemIds(testCycleItemIds);
    }

    public ServiceResult deleteWithValidation(List<Integer> testExecutionIds) {
        return testExecutionDeleteService.deleteWithValidation(testExecutionIds);
    }

    /**
     * Called by TestCycleItemDeleteService once it has found the executions of the items it is
     * about to delete.
     */
    public ServiceResult deleteWithoutValidation(List<Integer> testExecutionIds) {
        return testExecutionDeleteService.deleteWithoutValidation(testExecutionIds);
    }
}
