/*
 * Deletes test executions and the records attached to them, then refreshes the test cases they
 * belonged to. Both public entry points first load the executions' projections by id. They then
 * call delete, which clears attachments, issue links, trace links, custom field values and steps
 * before the execution rows. Last they call postDelete, which recomputes average time and last
 * result status for the related test cases. deleteWithValidation runs these steps only when
 * TestExecutionDeleteValidator accepts the loaded executions; deleteWithoutValidation always runs
 * them.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.zaldaria.tm4j.domain.attachment.AttachmentFacade;
import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.common.validator.ValidationResult;
import com.zaldaria.tm4j.domain.customfields.CustomFieldFacade;
import com.zaldaria.tm4j.domain.issuelink.IssueLinkFacade;
import com.zaldaria.tm4j.domain.testcase.TestCaseFacade;
import com.zaldaria.tm4j.domain.testexecution.repository.TestExecutionRepository;
import com.zaldaria.tm4j.domain.testexecution.validator.TestExecutionDeleteValidator;
import com.zaldaria.tm4j.domain.testexecutionstep.TestExecutionStepFacade;
import com.zaldaria.tm4j.domain.tracelink.TraceLinkFacade;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestExecutionDeleteService {

	private final AttachmentFacade attachmentFacade;
	private final TestExecutionRepository testExecutionRepository;
	private final TestExecutionStepFacade testExecutionStepFacade;
	private final CustomFieldFacade customFieldFacade;
	private final TraceLinkFacade traceLinkFacade;
	private final IssueLinkFacade issueLinkFacade;
	/**
	 * Used only by postDelete, for the test case updates, not for deleting.
	 */
	private final TestCaseFacade testCaseFacade;

	@Autowired
	public TestExecutionDeleteService(AttachmentFacade attachmentFacade,
									  TestExecutionRepository testExecutionRepository,
									  TestExecutionStepFacade testExecutionStepFacade,
									  CustomFieldFacade customFieldFacade,
									  TraceLinkFacade traceLinkFacade,
									  IssueLinkFacade issueLinkFacade,
									  TestCaseFacade testCaseFacade) {
		this.attachmentFacade = attachmentFacade;
		this.testExecutionRepository = testExecutionRepository;
		this.testExecutionStepFacade = testExecutionStepFacade;
		this.customFieldFacade = customFieldFacade;
		this.traceLinkFacade = traceLinkFacade;
		this.issueLinkFacade = issueLinkFacade;
		this.testCaseFacade = testCaseFacade;
	}

	/**
	 * The projections are loaded before anything is removed, because postDelete needs their test
	 * cases after the rows are gone. When validation fails, nothing is deleted and the failing
	 * ValidationResult is still wrapped and returned.
	 */
	public ServiceResult deleteWithValidation(List<Integer> testExecutionIds) {
		List<TestExecutionProjectionDTO> testExecutions = testExecutionRepository.findTestExecutionByIds(testExecutionIds);
		ValidationResult validationResult = TestExecutionDeleteValidator.validate(testExecutions);
		if (validationResult.isValid()) {
			delete(testExecutionIds);
			postDelete(testExecutions);
		}
		return ServiceResult.build(validationResult);
	}

	/**
	 * Skips the validator entirely and returns ServiceResult.build() without any validation
	 * result.
	 */
	public ServiceResult deleteWithoutValidation(List<Integer> testExecutionIds) {
		List<TestExecutionProjectionDTO> testExecutions = testExecutionRepository.findTestExecutionByIds(testExecutionIds);
		delete(testExecutionIds);
		postDelete(testExecutions);
		return ServiceResult.build();
	}

	/**
	 * Every step receives the same id list, and the execution rows are deleted last, after all the
	 * records that refer to them.
	 */
	private void delete(List<Integer> testExecutionIds) {
		deleteAttachments(testExecutionIds);
		deleteIssueLinks(testExecutionIds);
		deleteTraceLinks(testExecutionIds);
		deleteCustomFields(testExecutionIds);
		deleteTestExecutionSteps(testExecutionIds);
		deleteTestExecutions(testExecutionIds);
	}

	/**
	 * Runs after delete, so the test case updates are computed once the removed executions no
	 * longer exist.
	 */
	private void postDelete(List<TestExecutionProjectionDTO> testExecutions) {
		List<Integer> testCaseIds = mapRelatedTestCaseIds(testExecutions);
		updateTestCaseAverageTime(testCaseIds);
		updateTestCaseLastTestResultStatuses(testCaseIds);
	}

	private void deleteAttachments(List<Integer> testExecutionIds) {
		attachmentFacade.deleteAttachmentByTestExecutionIds(testExecutionIds);
	}

	private void deleteIssueLinks(List<Integer> testExecutionIds) {
		issueLinkFacade.deleteIssueLinkByTestExecutionIds(testExecutionIds);
	}

	private void deleteTraceLinks(List<Integer> testExecutionIds) {
		traceLinkFacade.deleteTraceLinkByTestExecutionIds(testExecutionIds);
	}

	private void deleteCustomFields(List<Integer> testExecutionIds) {
		customFieldFacade.deleteCustomFieldValueByTestExecutionIds(testExecutionIds);
	}

	private void deleteTestExecutionSteps(List<Integer> testExecutionIds) {
		testExecutionStepFacade.deleteTestExecutionStepByTestExecutionIds(testExecutionIds);
	}

	private void deleteTestExecutions(List<Integer> testExecutionIds) {
		testExecutionRepository.deleteTestExecutionByIds(testExecutionIds);
	}

	private void updateTestCaseAverageTime(List<Integer> testCaseIds) {
		testCaseFacade.updateTestCaseAverageTime(testCaseIds);
	}

	private void updateTestCaseLastTestResultStatuses(List<Integer> testCaseIds) {
		testCaseFacade.updateTestCaseLastTestExecutionStatus(testCaseIds);
	}

	/**
	 * Executions without a test case are dropped, and ids are not de-duplicated, so two executions
	 * of test case 7 yield [7, 7]. toList keeps encounter order even on the parallel stream. An
	 * empty input gives an empty list, which is still passed to both testCaseFacade updates.
	 */
	private List<Integer> mapRelatedTestCaseIds(List<TestExecutionProjectionDTO> testExecutions) {
		Predicate<TestExecutionProjectionDTO> testCaseIsNotNull = testExecution -> Objects.nonNull(testExecution.getTestCase());
		Function<TestExecutionProjectionDTO, Integer> mapTestCaseIds = testExecution -> testExecution.getTestCase().getId();
		return testExecutions.parallelStream()
				.filter(testCaseIsNotNull)
				.map(mapTestCaseIds)
				.collect(Collectors.toList());
	}
}
