/*
 * Thin service that hands recalculation of test case average time and last execution status to the
 * repository, and wraps the outcome in an empty ServiceResult.
 */
package com.zaldaria.tm4j.domain.testcase.service;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testcase.repository.TestCaseRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCaseUpdateService {

    private final TestCaseRepository testCaseRepository;
    

    @Autowired
    public TestCaseUpdateService(TestCaseRepository testCaseRepository) {
        this.testCaseRepository = testCaseRepository;
    }

    /**
     * Nothing here catches exceptions, so any failure from the repository reaches the caller
     * instead of an invalid result.
     */
    public ServiceResult updateTestCaseAverageTime(List<Integer> testCaseIds) {
        testCaseRepository.updateTestCaseAverageTime(testCaseIds);
        return ServiceResult.build();

    }

    /**
     * Same pattern as the average-time update: the id list goes to the repository unchanged.
     */
    public ServiceResult updateTestCaseLastTestExecutionStatus(List<Integer> testCaseIds) {
        testCaseRepository.updateTestCaseLastTestExecutionStatus(testCaseIds);
        return ServiceResult.build();
    }

}
