/*
 * Moves existing test run items to new positions. Each UpdatedTestRunItemIndex id is resolved to
 * its entity through the shared store, the new index is set, and that entity is saved on its own.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkSaveUpdatedItemsIndexesService {

    public void save(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                     final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        // @formatter:off
        List<TestRunItemsBulkSaveDTO.UpdatedTestRunItemIndex> updatedTestRunItemsIndexes = testRunItemsSaveDTO.getUpdatedTestRunItemsIndexes();
        updatedTestRunItemsIndexes.forEach(i -> saveItem(i, testRunItemsBulkDataStore));
        // @formatter:on
    }

    private void saveItem(final TestRunItemsBulkSaveDTO.UpdatedTestRunItemIndex updatedTestRunItemIndex,
                          final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        // The entity comes from the store, not from a fresh load, so this step reads whatever
        // instance the store holds for that id.
        TestRunItemEntity testRunItem = testRunItemsBulkDataStore.getTestRunItemById(updatedTestRunItemIndex.getId());
        testRunItem.setIndex(updatedTestRunItemIndex.getIndex());
        // Each item is saved on its own. If an id appears twice, both saves run in list order and
        // the later index is the one left.
        testRunItem.save();
    }
}
