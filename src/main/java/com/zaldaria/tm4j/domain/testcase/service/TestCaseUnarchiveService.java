/*
 * Unarchives a batch of test cases. It first asks the repository which of the requested ids are
 * currently archived, then lets the unarchive validator compare that list with the request. Only a
 * valid batch is updated in the repository and recorded in change history, and the count of
 * updated rows is returned.
 */
package com.zaldaria.tm4j.domain.testcase.service;

import com.zaldaria.tm4j.domain.changehistory.ChangeHistoryFacade;
import com.zaldaria.tm4j.domain.common.validator.ServiceResult;
import com.zaldaria.tm4j.domain.common.validator.ValidationResult;
import com.zaldaria.tm4j.domain.testcase.repository.TestCaseRepository;
import com.zaldaria.tm4j.domain.testcase.validator.TestCaseUnarchiveValidator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCaseUnarchiveService {

    private final TestCaseRepository testCaseRepository;
    private final ChangeHistoryFacade changeHistoryFacade;

    @Autowired
    public TestCaseUnarchiveService(TestCaseRepository testCaseRepository, ChangeHistoryFacade changeHistoryFacade) {
        this.testCaseRepository = testCaseRepository;
        this.changeHistoryFacade = changeHistoryFacade;
    }

    /**
     * The archived-id lookup must run before the update, because afterwards none of the ids would
     * still be archived.
     */
    public ServiceResult<Long> unarchiveInBulk(List<Integer> testCaseIds) {
        List<Integer> currentArchivedTestCaseIds = testCaseRepository.getArchivedTestCaseIds(testCaseIds);
        ValidationResult validationResult = TestCaseUnarchiveValidator.validate(testCaseIds, currentArchivedTestCaseIds);
        // A rejected batch returns here, so neither the repository update nor the history entry
        // happens.
        if (validationResult.isInvalid()) { return ServiceResult.build(validationResult); }
        Long totalUnarchivedItems = testCaseRepository.unarchiveInBulk(testCaseIds);
        // History is recorded from the requested ids, not from the returned count, and only after
        // the update call has returned.
        changeHistoryFacade.registerTestCasesAsUnarchived(testCaseIds);
        return ServiceResult.build(totalUnarchivedItems);
    }

}
