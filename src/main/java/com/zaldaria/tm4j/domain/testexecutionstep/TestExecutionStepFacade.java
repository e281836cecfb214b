/*
 * Exposes deletion of test execution steps by parent test execution id as a Spring service. It
 * holds the injected TestExecutionStepDeleteService, passes the id list to it unchanged and
 * returns that service's ServiceResult as is.
 */
package com.zaldaria.tm4j.domain.testexecutionstep;

import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testexecutionstep.service.TestExecutionStepDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestExecutionStepFacade {

    private final TestExecutionStepDeleteService testExecutionStepDeleteService;

    @Autowired
    public TestExecutionStepFacade(final TestExecutionStepDeleteService testExecutionStepDeleteService) {
        this.testExecutionStepDeleteService = testExecutionStepDeleteService;
    }

    public ServiceResult deleteTestExecutionStepByTestExecutionIds(final List<Integer> testExecutionIds) {
        return testExecutionStepDeleteService.deleteTestExecutionStepByTestExecutionIds(testExecutionIds);
    }

}
