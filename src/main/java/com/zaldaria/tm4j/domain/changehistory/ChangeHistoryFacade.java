/*
 * Records test cases as unarchived in the change history by passing the id list straight to
 * ChangeHistoryTestCaseService, which Spring injects through the constructor.
 */
package com.zaldaria.tm4j.domain.changehistory;

import com.zaldaria.tm4j.domain.changehistory.service.ChangeHistoryTestCaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provides a facade for interacting with the ChangeHistory service.
 */
@Service
public class ChangeHistoryFacade {

    private ChangeHistoryTestCaseService changeHistoryTestCaseService;

    @Autowired
    public ChangeHistoryFacade(ChangeHistoryTestCaseService changeHistoryTestCaseService) {
        this.changeHistoryTestCaseService = changeHistoryTestCaseService;
    }

    /**
     * Adds no checks of its own, so an empty list records no rows and a null list fails inside the
     * service.
     */
    public void registerTestCasesAsUnarchived(List<Integer> testCaseIds) {
        changeHistoryTestCaseService.registerTestCasesAsUnarchived(testCaseIds);
    }
}
