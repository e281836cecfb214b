/*
 * Runs one bulk edit of a test run's items. It validates the DTO and, only if validation reports
 * no error, applies the added, updated, re-indexed and deleted items in that order, then updates
 * the test run itself. One TestRunItemsBulkDataStore is created per call and shared by validation
 * and the first three save steps, which read the run, test cases and items from it. The
 * ValidationResult is returned either way, so callers tell failure from success by its hasError
 * flag.
 */
package com.briledex.testmanager.service.testrunitem;

import com.briledex.testmanager.service.testrun.TestRunUpdateService;
import com.briledex.testmanager.service.validation.ValidationResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkSaveService {

    private final TestRunItemsBulkValidateService testRunItemsBulkValidateService;
    private final TestRunItemsBulkSaveAddedItemsService testRunItemsBulkSaveAddedItemsService;
    private final TestRunItemsBulkSaveUpdatedItemsService testRunItemsBulkSaveUpdatedItemsService;
    private final TestRunItemsBulkSaveUpdatedItemsIndexesService testRunItemsBulkSaveUpdatedItemsIndexesService;
    private final TestRunItemsBulkSaveDeletedItemsService testRunItemsBulkSaveDeletedItemsService;
    private final TestRunUpdateService testRunUpdateService;

    @Autowired
    public TestRunItemsBulkSaveService(final TestRunItemsBulkValidateService testRunItemsBulkValidateService,
                                       final TestRunItemsBulkSaveAddedItemsService testRunItemsBulkSaveAddedItemsService,
                                       final TestRunItemsBulkSaveUpdatedItemsService testRunItemsBulkSaveUpdatedItemsService,
                                       final TestRunItemsBulkSaveUpdatedItemsIndexesService testRunItemsBulkSaveUpdatedItemsIndexesService,
                                       final TestRunItemsBulkSaveDeletedItemsService testRunItemsBulkSaveDeletedItemsService,
                                       final TestRunUpdateService testRunUpdateService) {
        this.testRunItemsBulkValidateService = testRunItemsBulkValidateService;
        this.testRunItemsBulkSaveAddedItemsService = testRunItemsBulkSaveAddedItemsService;
        this.testRunItemsBulkSaveUpdatedItemsService = testRunItemsBulkSaveUpdatedItemsService;
        this.testRunItemsBulkSaveUpdatedItemsIndexesService = testRunItemsBulkSaveUpdatedItemsIndexesService;
        this.testRunItemsBulkSaveDeletedItemsService = testRunItemsBulkSaveDeletedItemsService;
        this.testRunUpdateService = testRunUpdateService;
    }

    public ValidationResult save(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO) {
        // A fresh store per call keeps one request's lookups out of the next. It goes to
        // validation first, so whatever validation leaves in it is what the save steps later read.
        TestRunItemsBulkDataStore testRunItemsBulkDataStore = new TestRunItemsBulkDataStore();
        ValidationResult validate = validate(testRunItemsSaveDTO, testRunItemsBulkDataStore);
        // On error nothing is written, not even the test run update below.
        if (validate.hasError()) {
            return validate;
        }

        saveAddedTestRunItems(testRunItemsSaveDTO, testRunItemsBulkDataStore);
        saveUpdatedTestRunItems(testRunItemsSaveDTO, testRunItemsBulkDataStore);
        saveUpdatedTestRunItemsIndexes(testRunItemsSaveDTO, testRunItemsBulkDataStore);
        // Deletion takes only the DTO, since it needs just the item ids and no entities from the
        // store.
        saveDeletedTestRunItems(testRunItemsSaveDTO);

        // The run taken from the store is updated once, after all item changes.
        testRunUpdateService.update(testRunItemsBulkDataStore.getTestRun());
        // On success this is the same result object validation returned, with hasError false.
        return validate;
    }

    private ValidationResult validate(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                      final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        return testRunItemsBulkValidateService.validate(testRunItemsSaveDTO, testRunItemsBulkDataStore);
    }

    private void saveAddedTestRunItems(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                       final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        testRunItemsBulkSaveAddedItemsService.save(testRunItemsSaveDTO, testRunItemsBulkDataStore);
    }

    private void saveUpdatedTestRunItems(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                         final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        testRunItemsBulkSaveUpdatedItemsService.save(testRunItemsSaveDTO, testRunItemsBulkDataStore);
    }

    private void saveUpdatedTestRunItemsIndexes(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO,
                                                final TestRunItemsBulkDataStore testRunItemsBulkDataStore) {
        testRunItemsBulkSaveUpdatedItemsIndexesService.save(testRunItemsSaveDTO, testRunItemsBulkDataStore);
    }

    private void saveDeletedTestRunItems(final TestRunItemsBulkSaveDTO testRunItemsSaveDTO) {
        testRunItemsBulkSaveDeletedItemsService.save(testRunItemsSaveDTO);
    }

}
