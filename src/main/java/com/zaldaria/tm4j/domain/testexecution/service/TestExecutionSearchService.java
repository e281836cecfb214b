/*
 * Looks up test execution projections for a list of test cycle item ids through
 * TestExecutionRepository and wraps the list in a ServiceResult, with no filtering or validation
 * of its own.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.testexecution.repository.TestExecutionRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestExecutionSearchService {

	private final TestExecutionRepository testExecutionRepository;

	@Autowired
	public TestExecutionSearchService(TestExecutionRepository testExecutionRepository) {
		this.testExecutionRepository = testExecutionRepository;
	}

	/**
	 * The repository's list goes into ServiceResult.build as returned, without copying or sorting.
	 */
	public ServiceResult<List<TestExecutionProjectionDTO>> findTestExecutionByTestCycleItemIds(List<Integer> testCycleItemIds) {
		List<TestExecutionProjectionDTO> testExecutionProjectionDTOS = testExecutionRepository.findTestExecutionByTestCycleItemIds(testCycleItemIds);
		return ServiceResult.build(testExecutionProjectionDTOS);
	}
}
