/*
 * Checks a batch of test execution projections before deletion and returns only the failures.
 * validate passes each projection through isDeleteAllowed, which builds two GenericValidator
 * instances whose messages are formatted with that execution's id and combines them with and. The
 * resulting ValidationMessage is kept only if it is invalid. The predicates are static and
 * stateless, so no setup is needed before calling validate.
 */
package com.zaldaria.tm4j.domain.testexecution.validator;

import com.zaldaria.tm4j.domain.common.dto.TestExecutionProjectionDTO;
import com.zaldaria.tm4j.domain.common.validator.GenericValidator;
import com.zaldaria.tm4j.domain.common.validator.ValidationMessage;
import com.zaldaria.tm4j.domain.common.validator.ValidationResult;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TestExecutionDeleteValidator {

    public static final String LAST_TEST_EXECUTION = "Test execution is the lastTestResult and cannot be deleted (ID: %d)";
    public static final String NOT_RELATED_TO_TEST_CYCLE = "Test execution is not related to a Test Cycle and cannot be deleted (ID: %d)";

    private static Predicate<TestExecutionProjectionDTO> testCycleIsNotNull =
            tep -> Objects.nonNull(tep.getTestCycle()) && Objects.nonNull(tep.getTestCycleItem());
    /**
     * Calls getId on getTestCycle() and getTestCycleItem() without a null check, so it must be
     * tested only after testCycleIsNotNull passes. isRelatedToTestCycle ensures this because
     * Predicate.and short-circuits.
     */
    private static Predicate<TestExecutionProjectionDTO> testCycleIdIsNotNull =
            tep -> Objects.nonNull(tep.getTestCycle().getId())
                    && Objects.nonNull(tep.getTestCycleItem().getId());

    /**
     * A null lastTestResult fails this check just as true does, so only an explicit false allows
     * deletion.
     */
    private static Predicate<TestExecutionProjectionDTO> isNotLastTestResult =
            tep -> Objects.nonNull(tep.getLastTestResult()) && !tep.getLastTestResult();
    private static Predicate<TestExecutionProjectionDTO> isRelatedToTestCycle =
            tep -> testCycleIsNotNull.and(testCycleIdIsNotNull).test(tep);

    private static GenericValidator<TestExecutionProjectionDTO> isNotLastTestResult(Integer id) {
        return GenericValidator.withMessage(
                isNotLastTestResult,
                buildMessage(LAST_TEST_EXECUTION, id)
        );
    }

    private static GenericValidator<TestExecutionProjectionDTO> isRelatedToTestCycle(Integer id) {
        return GenericValidator.withMessage(
                isRelatedToTestCycle,
                buildMessage(NOT_RELATED_TO_TEST_CYCLE, id)
        );
    }

    /**
     * Test execution deletion validation logic.
     *
     * @param testExecutionProjectionDTO Test execution projection DTO
     * @return Instance of ValidationMessage, containing the result of validation.
     */
    private static ValidationMessage isDeleteAllowed(final TestExecutionProjectionDTO testExecutionProjectionDTO) {
        final Integer testExecutionId = testExecutionProjectionDTO.getId();
        // The id is read once and put into both messages. For example, id 42 gives "Test execution
        // is the lastTestResult and cannot be deleted (ID: 42)".
        return isNotLastTestResult(testExecutionId).and(isRelatedToTestCycle(testExecutionId)).apply(testExecutionProjectionDTO);
    }

    private static <T> String buildMessage(String message, T... params) {
        return String.format(message, params);
    }

    /**
     * Iterates each Test Execution for validation.
     *
     * @param testExecutions Collection of Test Execution projection DTOs
     * @return Instance of ValidationResult
     */
    public static ValidationResult validate(final List<TestExecutionProjectionDTO> testExecutions) {
        // Each execution is checked on its own and valid ones are dropped, so an empty input, or
        // one where all pass, yields an empty message list.
        final List<ValidationMessage> validationMessages = testExecutions.stream()
                .map(TestExecutionDeleteValidator::isDeleteAllowed)
                .filter(ValidationMessage::isInvalid)
                .collect(Collectors.toList());
        return ValidationResult.invalidMessages(validationMessages);
    }

}
