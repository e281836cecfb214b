/*
 * Serves test results stored in Active Objects: it reads one by id or key into a field map,
 * creates new results, updates one or many, attaches files, and finds the results linked to an
 * issue. Writes go through the shared DTOMapper, then TestRunRules and TestCaseRules refresh the
 * fields kept on the owning run and case so their aggregates follow the change. Batch updates
 * share one ChangeHistoryHandler, which records per-result field changes and then one history
 * entry for each affected run.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.UniqueKeyEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.DateFieldChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.JiraProjectVersionChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.OptionValueChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.changehistory.UserChangeHistoryMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.mapper.rule.LabelsFieldMappingRule;
import com.briledex.testmanager.model.mapper.rule.TestScriptFieldMappingRule;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.service.attachment.AttachmentWriter;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.briledex.testmanager.service.utils.QueryUtils.getDistinctById;
import static net.java.ao.Query.select;

@Component
@Transactional
public class ActiveObjectsTestResultService implements TestResultService {

    private final ActiveObjects activeObjects;

    private final DTOMapper<TestResultEntity, Integer> dtoMapper;

    private final TestRunRules testRunRules;

    private final TestCaseRules testCaseRules;

    private final UserManager userManager;

    private final KeyGeneratorService keyGeneratorService;

    private final TestResultRules testResultRules;

    private final TestResultDAO testResultDAO;

    private final TestResultAttachmentsService testResultAttachmentsService;

    @Autowired
    public ActiveObjectsTestResultService(@ComponentImport ActiveObjects activeObjects,
                                          DTOMapper<TestResultEntity, Integer> dtoMapper,
                                          @ComponentImport("salUserManager") UserManager userManager,
                                          KeyGeneratorService keyGeneratorService,
                                          TestResultRules testResultRules,
                                          TestResultDAO testResultDAO,
                                          TestResultAttachmentsService testResultAttachmentsService) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.userManager = userManager;
        this.testResultRules = testResultRules;
        this.testResultDAO = testResultDAO;
        this.testResultAttachmentsService = testResultAttachmentsService;
        // Both rule helpers are built here from the same ActiveObjects and UserManager instead of
        // being injected, so they work on this service's persistence handle.
        this.testRunRules = new TestRunRules(activeObjects, userManager);
        this.testCaseRules = new TestCaseRules(activeObjects);
        this.keyGeneratorService = keyGeneratorService;
    }

    @Override
    public Map<String, Object> getTestResult(String idOrKey, String fields) {
        TestResultEntity testResultEntity = testResultDAO.getTestResultByIdOrKey(idOrKey);

        EntityMapper entityMapper = new EntityMapper();
        // A null or empty field list leaves the mapper unfiltered, so every field is mapped;
        // otherwise only the fields the FieldMatcher accepts are returned.
        if (fields != null && !fields.isEmpty()) {
            entityMapper.filter(new FieldMatcher(fields));
        }
        // The script and labels rules shape those two fields; the whole map then goes through the
        // legacy-field handling before it is returned.
        Map<String, Object> mappedFields = entityMapper.mapFields(testResultEntity,
            new TestScriptFieldMappingRule(),
            new LabelsFieldMappingRule());

        return new TestResultRules().handleLegacyFieldsForPublicAPI(mappedFields);
    }

    @Override
    public void updateTestResult(int id, Map<String, Object> testResultFields) {
        // The single update passes no history handler, so no change history is written; the run
        // and case are refreshed afterwards from the updated result.
        TestResultEntity testResultEntity = internalUpdateTestResult(id, testResultFields);
        testRunRules.updateUnnormalizedFields(testResultEntity.getTestRun(), false);
        testCaseRules.updateUnnormalizedFields(testResultEntity.getTestCase());
    }

    @Override
    public void updateTestResults(List<Map<String, Object>> testResultsFields) {
        ChangeHistoryHandler changeHistoryHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.UPDATE);
        List<Integer> testResultIds = new ArrayList<>();
        for (Map<String, Object> testResultFields : testResultsFields) {
            // Each map must carry its own "id" as an Integer; any other type fails this cast
            // before the result is touched.
            Integer id = (Integer) testResultFields.get("id");
            testResultIds.add(id);
            TestResultEntity testResult = internalUpdateTestResult(id, testResultFields, changeHistoryHandler);
            // The test case is refreshed per result, while runs are collected and handled once
            // after the loop.
            testCaseRules.updateUnnormalizedFields(testResult.getTestCase());
        }

        // Runs are found by joining results on their IDs, which returns one row per result, so one
        // run can appear several times.
        TestRunEntity[] testRunEntities = QueryUtils.findUsingPartition(activeObjects, TestRunEntity.class, "testResult.ID", testResultIds,
                select().alias(TestRunEntity.class, "testRun").alias(TestResultEntity.class, "testResult")
                        .join(TestResultEntity.class, "testResult.TEST_RUN_ID = testRun.ID"));
        // Deduplication makes each run get one history entry and one refresh; for example three
        // updated results from run 7 give three rows but run 7 is handled once.
        for (TestRunEntity testRunEntity : QueryUtils.getDistinctById(testRunEntities)) {
            // The history entry is attributed to the current remote user, so this path needs a
            // logged-in user.
            changeHistoryHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_RUN,
                    userManager.getRemoteUser().getUserKey().getStringValue(), testRunEntity);
            testRunRules.updateUnnormalizedFields(testRunEntity, false);
        }
    }

    @Override
    public Map<String, Object> attachFileToTestResult(int id, AttachmentWriter attachmentWriter, String attachmentFields) {
        TestResultEntity testResultEntity = activeObjects.get(TestResultEntity.class, id);
        // An unknown id stops here, before any attachment content is persisted.
        if (testResultEntity == null)
            throw new NotFoundException("Test result not found with id " + id);

        Integer projectId = testResultRules.getProjectIdForTestResult(testResultEntity);
        // The writer stores the file under the result's project, then the attachment is linked to
        // the result and saved again so the link is stored.
        AttachmentEntity attachmentEntity = attachmentWriter.persist(projectId);
        attachmentEntity.setTestResult(testResultEntity);
        attachmentEntity.save();

        // A null field list maps every attachment field.
        return new EntityMapper()
                .filter(attachmentFields == null ? null : new FieldMatcher(attachmentFields))
                .mapFields(attachmentEntity);
    }

    @Override
    public List<Map<String, Object>> getTestResultsImpactedByIssue(String issueId, String fields) {
        // First pass: results linked to the issue directly through an issue link on the result
        // itself.
        TestResultEntity[] testResultImpactedByIssue = getDistinctById(activeObjects.find(TestResultEntity.class, select()
                .alias(TestResultEntity.class, "testResult").alias(IssueLinkEntity.class, "issueLink")
                .join(IssueLinkEntity.class, "issueLink.TEST_RESULT_ID = testResult.ID")
                .where("issueLink.ISSUE_ID = ? AND issueLink.TEST_RESULT_ID IS NOT NULL", issueId))).toArray(new TestResultEntity[0]);

        List<Integer> ids = new ArrayList<>();

        for (TestResultEntity testResultEntity : testResultImpactedByIssue) {
            ids.add(testResultEntity.getID());
        }

        // Second pass: results whose test script results (steps) are linked to the issue, joined
        // through the script result.
        Query query = select().alias(TestScriptResultEntity.class, "testScriptResult")
                .alias(TestResultEntity.class, "testResult").alias(IssueLinkEntity.class, "issueLink")
                .join(TestScriptResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
                .join(IssueLinkEntity.class, "issueLink.TEST_SCRIPT_RESULT_ID = testScriptResult.ID");

        // With no direct hits the exclusion is left out, because an empty NOT IN list is not valid
        // SQL.
        if (ids.isEmpty()) {
            query = query.where("issueLink.ISSUE_ID = ? AND issueLink.TEST_SCRIPT_RESULT_ID IS NOT NULL", issueId);
        } else {
            // Results already found directly are excluded so the joined array holds no duplicates;
            // the parameters start with the issue id followed by the ids, matching one placeholder
            // per id, e.g. ids [4, 9] bind as [issueId, 4, 9].
            query = query.where("issueLink.ISSUE_ID = ? AND issueLink.TEST_SCRIPT_RESULT_ID IS NOT NULL AND testResult.ID NOT IN (" + QueryUtils.queryPlaceholder(ids) + ")", ArrayUtils.addAll(new Object[]{ issueId }, ids.toArray()));
        }

        TestResultEntity[] testResultsWithStepsImpactedByIssue = getDistinctById(activeObjects.find(TestResultEntity.class, query)).toArray(new TestResultEntity[0]);

        // Directly linked results come first in the returned list, step-linked ones after.
        return new EntityMapper().filter(fields != null ? new FieldMatcher(fields) : null)
                .mapAll(ArrayUtils.addAll(testResultImpactedByIssue, testResultsWithStepsImpactedByIssue));
    }

    @Override
    public Map<String, Object> createTestResult(Map<String, Object> testResult) {
        // Looks up the result currently flagged as latest for the same test run item, so that flag
        // can be moved off it.
        TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class, select()
                .where("TEST_RUN_ITEM_ID = ? AND LAST_TEST_RESULT = ?", testResult.get("testRunItemId"), true)
        );

        // Only the first match is cleared; with no earlier result nothing changes.
        if (testResults.length > 0) {
            TestResultEntity lastTestResult = testResults[0];
            lastTestResult.setLastTestResult(false);
            lastTestResult.save();
        }

        TestResultEntity newTestResult = dtoMapper.mapFields(TestResultEntity.class, testResult);
        Integer projectId = testResultRules.getProjectIdForTestResult(newTestResult);
        // The key is drawn from the test-execution sequence of the result's project, so the
        // project must be resolvable from the mapped fields before saving.
        newTestResult.setKey(keyGeneratorService.getNextKey(UniqueKeyEntity.KeyType.TEST_EXECUTION, projectId));
        newTestResult.save();
        // Runs and cases are refreshed only after the save, so the new result is counted; the run
        // refresh passes true here, unlike the update paths.
        testRunRules.updateUnnormalizedFields(newTestResult.getTestRun(), true);
        testCaseRules.updateUnnormalizedFields(newTestResult.getTestCase());
        // Attachments of the linked test case are copied onto the new result.
        testResultAttachmentsService.copyAttachmentsFromTestCases(Arrays.asList(newTestResult));
        // Only the generated id and key are returned to the caller.
        return new HashMap<String, Object>() {{
            put("id", newTestResult.getID());
            put("key", newTestResult.getKey());
        }};
    }

    private TestResultEntity internalUpdateTestResult(int id, Map<String, Object> testResultFields) {
        // Delegates with a null handler, which turns off every history mapper below.
        return internalUpdateTestResult(id, testResultFields, null);
    }

    private TestResultEntity internalUpdateTestResult(Integer id, Map<String, Object> testResultFields, ChangeHistoryHandler changeHistoryHandler) {
        TestResultEntity testResultEntity = activeObjects.get(TestResultEntity.class, id);
        if (testResultEntity == null)
            throw new NotFoundException("The test result with id " + id + " doesn't exists.");
        UserChangeHistoryMapper assignedToChangeHistoryMapper = null;
        OptionValueChangeHistoryMapper environmentChangeHistoryMapper = null;
        OptionValueChangeHistoryMapper iterationChangeHistoryMapper = null;
        JiraProjectVersionChangeHistoryMapper jiraProjectVersionChangeHistoryMapper = null;
        DateFieldChangeHistoryMapper plannedStartDateChangeHistoryMapper = null;
        DateFieldChangeHistoryMapper plannedEndDateChangeHistoryMapper = null;
        if (changeHistoryHandler != null) {
            // Each mapper is labelled with its field tag and a JSON fragment holding the test case
            // key, and takes the stored value before mapping so it can compare it with the
            // requested one.
            assignedToChangeHistoryMapper = new UserChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_ASSIGNED_TO {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            assignedToChangeHistoryMapper.setOriginalValue(testResultEntity.getAssignedTo());
            environmentChangeHistoryMapper = new OptionValueChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_ENVIRONMENT {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            environmentChangeHistoryMapper.setOriginalValue(testResultEntity.getEnvironment());
            iterationChangeHistoryMapper = new OptionValueChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_ITERATION {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            iterationChangeHistoryMapper.setOriginalValue(testResultEntity.getSprint());
            jiraProjectVersionChangeHistoryMapper = new JiraProjectVersionChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_VERSION {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            jiraProjectVersionChangeHistoryMapper.setOriginalValue(testResultEntity.getJiraVersionId());
            plannedStartDateChangeHistoryMapper = new DateFieldChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_PLANNED_START_DATE {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            plannedStartDateChangeHistoryMapper.setOriginalValue(testResultEntity.getPlannedStartDate());
            plannedEndDateChangeHistoryMapper = new DateFieldChangeHistoryMapper(changeHistoryHandler, "TC_ITEM_PLANNED_END_DATE {\"testCaseKey\": \"" + testResultEntity.getTestCase().getKey() + "\"}");
            plannedEndDateChangeHistoryMapper.setOriginalValue(testResultEntity.getPlannedEndDate());
        }
        // The request map, including its id, is applied through the DTOMapper; the new values are
        // then read from the mapped entity for history.
        TestResultEntity updatedTestResult = dtoMapper.mapFields(TestResultEntity.class, testResultFields);
        if (assignedToChangeHistoryMapper != null) {
            assignedToChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getAssignedTo());
            environmentChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getEnvironment());
            iterationChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getSprint());
            jiraProjectVersionChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getJiraVersionId());
            plannedStartDateChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getPlannedStartDate());
            plannedEndDateChangeHistoryMapper.addNewHistoryItem(updatedTestResult.getPlannedEndDate());
        }
        // The average execution time of the test case is recalculated only when the result's
        // status is Pass or Fail.
        if (isPassOrFailStatus(testResultEntity)) {
            new TestCaseRules().updateTestCaseAverageTime(testResultEntity.getTestCase());
        }
        return testResultEntity;
    }

    private boolean isPassOrFailStatus(TestResultEntity testResultEntity) {
        // A result with no status counts as neither.
        if (testResultEntity.getTestResultStatus() == null) {
            return false;
        }
        // Names are compared exactly and case-sensitively, so "pass" would not match.
        return testResultEntity.getTestResultStatus().getName().equals("Pass") ||
                testResultEntity.getTestResultStatus().getName().equals("Fail");
    }
}
