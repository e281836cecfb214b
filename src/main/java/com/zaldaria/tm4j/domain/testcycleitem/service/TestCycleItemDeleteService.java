/*
 * Removes every test cycle item of the given test cycles, and before that the test executions
 * recorded against those items. The item ids are read once through TestCycleItemRepository. That
 * same list then drives the execution lookup and delete in TestExecutionFacade, and afterwards the
 * item delete in the repository.
 */
package com.zaldaria.tm4j.domain.testcycleitem.service;

import com.zaldaria.tm4j.domain.common.dto.TestCycleItemProjectionDTO;
import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcycleitem.repository.TestCycleItemRepository;
import com.zaldaria.tm4j.domain.testexecution.TestExecutionFacade;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Deletes the items of test cycles together with their test executions.
 */
@Service
public class TestCycleItemDeleteService {

    private final TestCycleItemRepository testCycleItemRepository;
    private final TestExecutionFacade testExecutionFacade;

    @Autowired
    public TestCycleItemDeleteService(
            TestCycleItemRepository testCycleItemRepository,
            TestExecutionFacade testExecutionFacade
    ) {
        this.testCycleItemRepository = testCycleItemRepository;
        this.testExecutionFacade = testExecutionFacade;
    }

    public ServiceResult deleteTestCycleItemByTestCycleIds(List<Integer> testCycleIds) {
        // Only the ids are kept. Collectors.toList preserves encounter order even on a parallel
        // stream, so the list keeps the order the repository returned.
        List<Integer> testCycleItemIds = testCycleItemRepository.findTestCycleItemByTestCycleIds(testCycleIds).parallelStream()
                .map(TestCycleItemProjectionDTO::getId)
                .collect(Collectors.toList());

        return delete(testCycleItemIds);
    }

    private ServiceResult delete(List<Integer> testCycleItemIds) {
        // Executions go first, while the item ids they carry in TEST_RESULT.testRunItemId still
        // name existing item rows.
        deleteTestExecutions(testCycleItemIds);
        deleteTestCycleItems(testCycleItemIds);
        return ServiceResult.build();
    }

    private void deleteTestExecutions(List<Integer> testCycleItemIds) {
        List<Integer> testExecutionIds = testExecutionFacade.findTestExecutionByTestCycleItemIds(testCycleItemIds)
                .getResult()
                .parallelStream()
                .map(TestExecutionProjectionDTO::getId)
                .collect(Collectors.toList());

        // Deletes through the facade's path without validation, using the ids found for these
        // items.
        testExecutionFacade.deleteWithoutValidation(testExecutionIds);
    }

    private void deleteTestCycleItems(List<Integer> testCycleItemIds) {
        testCycleItemRepository.deleteTestCycleByIds(testCycleItemIds);
    }

}
