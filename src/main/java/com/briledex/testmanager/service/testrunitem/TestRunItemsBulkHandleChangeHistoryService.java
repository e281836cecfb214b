/*
 * Records change history for bulk edits of test run items. Added or removed test cases are saved
 * at once as a single TEST_CASE-type entry listing their keys. Field edits instead go through a
 * handler from buildHandlerForUpdate: the caller passes it to the add methods, each of which
 * appends one item through a field-specific mapper, and then to saveChangeHistory, which writes
 * against the test run as the current remote user. Every field item is labeled with the field and
 * the test case key.
 */
package com.briledex.testmanager.service.testrunitem;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.DateFieldChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.JiraProjectVersionChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.UserChangeHistoryMapper;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestRunItemsBulkHandleChangeHistoryService {

    /**
     * Field labels combined with a test case key by buildFieldName; TEST_CASES is used as is.
     */
    private static final String TEST_CASES_CH_LABEL = "TEST_CASES";
    private static final String ENVIRONMENT_CH_LABEL = "ENVIRONMENT";
    private static final String ITERATION_CH_LABEL = "ITERATION";
    private static final String ASSIGNED_TO_CH_LABEL = "ASSIGNED_TO";
    private static final String VERSION_CH_LABEL = "VERSION";
    private static final String PLANNED_START_DATE_CH_LABEL = "PLANNED_START_DATE";
    private static final String PLANNED_END_DATE_CH_LABEL = "PLANNED_END_DATE";

    private final ActiveObjects activeObjects;
    private final UserManager userManager;

    @Autowired
    public TestRunItemsBulkHandleChangeHistoryService(ActiveObjects activeObjects,
                                                      UserManager userManager){
        this.activeObjects = activeObjects;
        this.userManager = userManager;
    }

    /**
     * Returns a fresh UPDATE handler on each call, so items from separate bulk edits don't mix
     * unless the same handler is reused.
     */
    ChangeHistoryHandler buildHandlerForUpdate(){
        return new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.UPDATE);
    }

    void saveChangeHistoryForAddedTestCases(TestRunEntity testRunEntity, List<String> newTestCaseKeys){
        // An empty key list writes nothing, so no empty history entry appears.
        if (newTestCaseKeys.isEmpty()) {
            return;
        }

        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.TEST_CASE);
        // Keys joined with ", " become the new value with a null original: keys A-1 and A-2 give
        // "A-1, A-2".
        changeHistoryHandler.addNewHistoryItem(TEST_CASES_CH_LABEL, null, Joiner.on(", ").join(newTestCaseKeys));
        saveChangeHistory(changeHistoryHandler, testRunEntity);
    }

    public void saveChangeHistoryForDeletedTestCases(TestRunEntity testRun, List<String> deletedTestCaseKeys)
    {
        if (deletedTestCaseKeys.isEmpty()) {
            return;
        }

        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.TEST_CASE);
        // Mirror of the added case: the joined keys are the original value and the new value is
        // null.
        changeHistoryHandler.addNewHistoryItem(TEST_CASES_CH_LABEL, Joiner.on(", ").join(deletedTestCaseKeys), null);
        saveChangeHistory(changeHistoryHandler, testRun );
    }

    void saveChangeHistory( ChangeHistoryHandler changeHistoryHandler, TestRunEntity testRun ) {
        // The remote user is dereferenced directly, so this must run with a logged-in user; the
        // source passed is always TEST_RUN.
        changeHistoryHandler.saveChangeHistory(
                ChangeHistoryEntity.HistorySource.TEST_RUN,
                userManager.getRemoteUser().getUserKey().toString(),
                testRun);
    }

    /**
     * Each add method builds a mapper bound to the shared handler and a per-test-case field name,
     * sets the old value, then records the new one; the mapper types differ by value kind (option
     * value, user, version, date).
     */
    void addEnvironment(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCaseEntity, OptionValueEntity originalValue,
                        OptionValueEntity newValue) {
        OptionValueChangeHistoryMapper mapper = new OptionValueChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCaseEntity, ENVIRONMENT_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    void addSprint(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCase, OptionValueEntity originalValue,
                   OptionValueEntity newValue) {
        OptionValueChangeHistoryMapper mapper = new OptionValueChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCase, ITERATION_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    void addAssignedTo(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCase, String originalValue,
                              String newValue) {
        // Here both values are plain strings, passed to the user-specific mapper.
        UserChangeHistoryMapper mapper = new UserChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCase, ASSIGNED_TO_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    void addJiraVersion(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCase, String originalValue,
                               String newValue) {
        // Versions arrive as strings rather than as Long IDs.
        JiraProjectVersionChangeHistoryMapper mapper = new JiraProjectVersionChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCase, VERSION_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    void addPlannedStartDate(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCase, Date originalValue,
                                    Date newValue) {
        // Start and end dates share one mapper type and differ only in the label.
        DateFieldChangeHistoryMapper mapper = new DateFieldChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCase, PLANNED_START_DATE_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    void addPlannedEndDate(ChangeHistoryHandler changeHistoryHandler, TestCaseEntity testCase, Date originalValue,
                                  Date newValue) {
        DateFieldChangeHistoryMapper mapper = new DateFieldChangeHistoryMapper(changeHistoryHandler,
                buildFieldName(testCase, PLANNED_END_DATE_CH_LABEL));
        mapper.setOriginalValue(originalValue);
        mapper.addNewHistoryItem(newValue);
    }

    private String buildFieldName(TestCaseEntity testCaseEntity, String fieldName){
        // The test case key goes into a small JSON-like suffix: label ENVIRONMENT and key ABC-T1
        // give TC_ITEM_ENVIRONMENT {"testCaseKey": "ABC-T1"}.
        final String testCaseKeyLabel = "{\"testCaseKey\": \"" + testCaseEntity.getKey()+ "\"}";
        return "TC_ITEM_" + fieldName + " " + testCaseKeyLabel ;
    }
}
