/*
 * Entry point for other domains to delete test cycle items by test cycle id, forwarding the list
 * to TestCycleItemDeleteService.
 */
package com.zaldaria.tm4j.domain.testcycleitem;

import com.zaldaria.tm4j.domain.testcycleitem.service.TestCycleItemDeleteService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCycleItemFacade {
    private final TestCycleItemDeleteService testCycleItemDeleteService;

    @Autowired
    public TestCycleItemFacade(TestCycleItemDeleteService testCycleItemDeleteService) {
        this.testCycleItemDeleteService = testCycleItemDeleteService;
    }

    /**
     * Returns nothing; empty-list handling and failures are left to the delete service.
     */
    public void deleteTestCycleItemByTestCycleIds(List<Integer> testCycleIds) {
        testCycleItemDeleteService.deleteTestCycleItemByTestCycleIds(testCycleIds);
    }
}
