/*
 * Checks an unarchive request by comparing how many ids were requested with how many of them are
 * currently archived; a mismatch gives an invalid result with a fixed message.
 */
package com.zaldaria.tm4j.domain.testcase.validator;

import com.zaldaria.tm4j.domain.common.validator.ValidationResult;

import java.util.List;

public class TestCaseUnarchiveValidator {


    public static final String INVALID_TEST_CASE_IDS_TO_BE_UNARCHIVED = "Invalid testCaseIds to be unarchived";

    public static ValidationResult validate(List<Integer> testCaseIds, List<Integer> currentArchivedTestCaseIds) {
        if (testCaseIds.size() != currentArchivedTestCaseIds.size())
            return ValidationResult.invalidMessage(INVALID_TEST_CASE_IDS_TO_BE_UNARCHIVED);
        return ValidationResult.empty();
    }

}
