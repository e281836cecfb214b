/*
 * Deletes the test run items listed in the DTO's deletedTestRunItems by passing all their ids in
 * one batch to TestRunItemService.deleteTestRunItems.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.service.TestRunItemService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkSaveDeletedItemsService {

    private final TestRunItemService testRunItemService;

    @Autowired
    public TestRunItemsBulkSaveDeletedItemsService(final TestRunItemService testRunItemService) {
        this.testRunItemService = testRunItemService;
    }

    public void save(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO) {
        List<TestRunItemsBulkSaveDTO.DeletedTestRunItem> deletedTestRunItems = testRunItemsSaveDTO.getDeletedTestRunItems();
        // Ids keep list order. An empty section still makes one call, with an empty id list.
        List<Integer> testRunItemIds = deletedTestRunItems.stream()
                .map(TestRunItemsBulkSaveDTO.DeletedTestRunItem::getId)
                .collect(Collectors.toList());
        testRunItemService.deleteTestRunItems(testRunItemIds);
    }
}
