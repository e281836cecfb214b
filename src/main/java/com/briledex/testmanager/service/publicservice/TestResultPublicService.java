/*
 * Creates and updates test results from a TestResultDTO. Creation makes a keyed TestResultEntity
 * for the DTO's test case and then runs the same update path used for edits. That path copies
 * non-null DTO fields onto the entity, builds or reuses per-step script results, replaces issue
 * and trace links, fills dates and user from defaults and copies attachments from the test case.
 * It then applies the required status, version, sprint and custom fields before saving. One
 * timestamp, the DTO execution date or else the current UTC time, is used for audit fields, script
 * result dates and defaults throughout an update.
 */
package com.briledex.testmanager.service.publicservice;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TraceLinksDAO;
import com.briledex.testmanager.model.CustomField;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.service.TestResultAttachmentsService;
import com.briledex.testmanager.service.model.IdentityDTO;
import com.briledex.testmanager.service.model.TestResultDTO;
import com.briledex.testmanager.service.model.TestScriptResultDTO;
import com.briledex.testmanager.service.utils.CustomFieldUtil;
import com.briledex.testmanager.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Transactional
@Component
@ExportAsService
@SuppressWarnings("unchecked")
public class TestResultPublicService {

    private final ActiveObjects activeObjects;
    private final CommonServices commonServices;
    private final TestCaseRules testCaseRules;
    private final TestCaseDAO testCaseDAO;
    private final FullStepsBuilder fullStepsBuilder;
    private final TraceLinksDAO traceLinksDAO;
    private final KeyGeneratorService keyGeneratorService;
    private TestResultAttachmentsService testResultAttachmentsService;

    @Autowired
    public TestResultPublicService(
            @ComponentImport ActiveObjects activeObjects,
            CommonServices commonServices,
            FullStepsBuilder fullStepsBuilder,
            KeyGeneratorService keyGeneratorService,
            TestResultAttachmentsService testResultAttachmentsService) {
        this.activeObjects = activeObjects;
        this.commonServices = commonServices;
        // These rules and DAO helpers are built here over the same ActiveObjects handle rather
        // than injected.
        this.testCaseRules = new TestCaseRules(activeObjects);
        this.testCaseDAO = new TestCaseDAO(activeObjects);
        this.fullStepsBuilder = fullStepsBuilder;
        this.traceLinksDAO = new TraceLinksDAO(activeObjects, null, null);
        this.keyGeneratorService = keyGeneratorService;
        this.testResultAttachmentsService = testResultAttachmentsService;
    }

    /**
     * Resolves the test case from the DTO's id or key, creates a result with no test run, applies
     * the full DTO update and saves. updateUnnormalizedFields is called on the test case only
     * after that save. Only the new entity ID is returned.
     */
    public IdentityDTO createTestResult(TestResultDTO testResultDTO) throws Exception {
        TestCaseEntity testCase = testCaseDAO.getTestCaseByIdOrKey(testResultDTO);

        TestResultEntity testResultEntity = createTestResult(testCase, null);
        updateTestResult(testResultEntity, testResultDTO);

        testResultEntity.save();
        testCaseRules.updateUnnormalizedFields(testResultEntity.getTestCase());

        return new IdentityDTO(testResultEntity.getID());
    }

    /**
     * The row is created first, then the case and run are set and the key generator is asked for
     * the next key for that entity. testRun may be null, as on the DTO path. The entity is saved
     * here, so it exists with its key before any update runs.
     */
    public TestResultEntity createTestResult(TestCaseEntity testCase, TestRunEntity testRun) {
        TestResultEntity testResultEntity =
                activeObjects.create(TestResultEntity.class, new DBParam[0]);
        testResultEntity.setTestCase(testCase);
        testResultEntity.setTestRun(testRun);
        testResultEntity.setKey(keyGeneratorService.getNextKey(testResultEntity));
        testResultEntity.save();

        return testResultEntity;
    }

    /**
     * Loads the result by ID and runs the DTO update. Stored execution date and user key are
     * cleared first, so fillAutomaticFields fills them again. All other fields keep their stored
     * values unless the DTO supplies new ones.
     */
    public void updateTestResult(int id, TestResultDTO testResultDTO) throws Exception {
        TestResultEntity testResultEntity = activeObjects.get(TestResultEntity.class, id);

        // Reset execution date and user key so they are filled again from the DTO or the defaults.
        testResultEntity.setExecutionDate(null);
        testResultEntity.setUserKey(null);

        updateTestResult(testResultEntity, testResultDTO);
    }

    /**
     * Core field copy shared by the update paths; it returns the same entity it was given. The
     * status is always overwritten, even with null, while the other DTO fields are copied only
     * when non-null, so omitted fields keep their stored values.
     */
    TestResultEntity updateTestResult(TestResultEntity testResultEntity, TestResultDTO testResultDTO, Date currentDate,
                                              TestCaseEntity testCase, OptionValueEntity testResultStatus, OptionValueEntity environment ) {
        testResultEntity.setTestCase(testCase);
        testResultEntity.setTestResultStatus(testResultStatus);
        // Estimated time is taken from the test case only when the result has none; a stored value
        // is never replaced here.
        if (testResultEntity.getEstimatedTime() == null) {
            testResultEntity.setEstimatedTime(testCase.getEstimatedTime());
        }
        // The guard checks the DTO name rather than the resolved option, so whatever the lookup
        // returned is written whenever a name was sent.
        if (testResultDTO.environment != null) {
            testResultEntity.setEnvironment(environment);
        }
        if (testResultDTO.executionDate != null) {
            testResultEntity.setExecutionDate(testResultDTO.executionDate);
        }
        // actualEndDate is applied after executionDate and writes the same execution date, so when
        // both are sent the end date wins. For example, executionDate 10:00 with actualEndDate
        // 11:00 stores 11:00.
        if (testResultDTO.actualEndDate != null) {
            testResultEntity.setExecutionDate(testResultDTO.actualEndDate);
        }
        if (testResultDTO.actualStartDate != null) {
            testResultEntity.setActualStartDate(testResultDTO.actualStartDate);
        }
        if (testResultDTO.plannedStartDate != null) {
            testResultEntity.setPlannedStartDate(testResultDTO.plannedStartDate);
        }
        if (testResultDTO.plannedEndDate != null) {
            testResultEntity.setPlannedEndDate(testResultDTO.plannedEndDate);
        }
        if (testResultDTO.executionTime != null) {
            testResultEntity.setExecutionTime(testResultDTO.executionTime.longValue());
        }
        if (testResultDTO.userKey != null) {
            testResultEntity.setUserKey(testResultDTO.userKey);
        }
        // Same precedence as the dates: executedBy overrides userKey when both are present.
        if (testResultDTO.executedBy != null) {
            testResultEntity.setUserKey(testResultDTO.executedBy);
        }

        if (testResultDTO.assignedTo != null) {
            testResultEntity.setAssignedTo(testResultDTO.assignedTo);
        }
        if (testResultDTO.comment != null) {
          testResultEntity.setComment(testResultDTO.comment);
        }
        // The order matters. Script results read the test case set above, and fillAutomaticFields
        // must run after the DTO copies so that it fills only the dates and user still left null.
        handleTestScriptResults(testResultDTO, testResultEntity, currentDate, testCase);
        handleIssueLinks(testResultDTO, testResultEntity);
        commonServices.handleAuditableFields(testResultEntity, currentDate);
        fillAutomaticFields(testResultEntity, currentDate);
        // The entity is fetched again by its ID before attachments are copied from the test case.
        testResultAttachmentsService.copyAttachmentsFromTestCase(
                activeObjects.get(TestResultEntity.class, testResultEntity.getID()));
        return testResultEntity;
    }

    /**
     * Resolves what the core update needs from the DTO: the test case by id or key, plus the
     * status, environment and iteration option values within the DTO's project key.
     */
    public void updateTestResult(TestResultEntity  testResultEntity, TestResultDTO testResultDTO) throws Exception {

        // For example, a DTO with no execution date gives the current UTC date, which then becomes
        // the script result dates and the default actual start and execution dates.
        Date currentDate = testResultDTO.executionDate == null ? DateUtils.getCurrentUTCDate() : testResultDTO.executionDate;

        TestCaseEntity testCase = testCaseDAO.getTestCaseByIdOrKey(testResultDTO);
        OptionValueEntity testResultStatus = commonServices.getOptionValue(
                OptionValueEntity.Group.TEST_RESULT_STATUS, testResultDTO.status, testResultDTO.projectKey);
        OptionValueEntity environment = commonServices.getOptionValue(
                OptionValueEntity.Group.ENVIRONMENT, testResultDTO.environment, testResultDTO.projectKey);
        OptionValueEntity iteration = commonServices.getOptionValue(
                OptionValueEntity.Group.ITERATION, testResultDTO.iteration, testResultDTO.projectKey);

        // The returned entity is the same object as testResultEntity, so the setters below and the
        // final save act on one instance.
        TestResultEntity updatedTestResultEntity = updateTestResult(testResultEntity, testResultDTO, currentDate, testCase, testResultStatus, environment);

        // Runs after the core update, so a status that is still null falls back to the project's
        // default.
        handleRequiredFields(testResultEntity, testResultDTO.projectKey);
        // The project ID is derived from the result itself, which by now has its test case set.
        Integer projectId = new TestResultRules().getProjectIdForTestResult(testResultEntity);
        if (testResultDTO.version != null) {
            testResultEntity.setJiraVersionId(commonServices.getVersion(projectId, testResultDTO.version));
        }
        // The sprint is set from the resolved iteration only when the DTO named one; otherwise an
        // existing sprint is kept.
        if (testResultDTO.iteration != null) {
            testResultEntity.setSprint(iteration);
        }
        handleCustomFields(testResultDTO, testResultEntity, projectId.longValue());

        updatedTestResultEntity.save();
    }

    /**
     * Writes each DTO custom field key and value for this result through CustomFieldUtil. The
     * category comes from the CustomField annotation on the DTO's public customFields field, found
     * by reflection, which is why this method declares Exception. The customFields map must be
     * non-null.
     */
    private void handleCustomFields(TestResultDTO testResultDTO, TestResultEntity testResult, Long projectId) throws Exception {
        for (Map.Entry<String, String> customFieldEntry : testResultDTO.customFields.entrySet()) {
            CustomField annotation = testResultDTO.getClass().getField("customFields").getAnnotation(CustomField.class);
            CustomFieldUtil.createOrUpdateCustomFieldValueForTestResult(
                    testResult, customFieldEntry.getKey(), customFieldEntry.getValue(), annotation.category(), projectId, activeObjects);
        }
    }

    /**
     * Only the status is filled here; a status already set from the DTO is left alone.
     */
    private void handleRequiredFields(TestResultEntity testResultEntity, String projectKey) {
        if (testResultEntity.getTestResultStatus() == null) {
            testResultEntity.setTestResultStatus(commonServices.getDefaultTestResultStatus(projectKey));
        }

    }

    /**
     * Makes sure the result has script result rows that match the test case's script, then applies
     * the DTO's per-index statuses and comments to them. A step-by-step script gets one entry per
     * decorated step, keyed by step index. Any other script gets a single entry under map key 0,
     * whose stored index is null.
     */
    @SuppressWarnings("Duplicates")
    private void handleTestScriptResults(TestResultDTO testResultDTO, TestResultEntity testResultEntity, Date currentDate, TestCaseEntity testCase) {
        TestScriptEntity testScript = testResultEntity.getTestCase().getTestScript();
        // This array is read once, before the loop. On a first call it stays empty for every step,
        // so each step creates a row instead of matching a row created earlier in the same loop.
        TestScriptResultEntity[] existingScriptResults = testResultEntity.getTestScriptResults();

        // Create testScriptResult entries
        HashMap<Integer, TestScriptResultEntity> testScriptResultEntities = new HashMap<>();

        if (testScript instanceof StepByStepScriptEntity) {
            List<StepDecorator> fullSteps = fullStepsBuilder.fullStepsList((StepByStepScriptEntity) testScript);

            for (StepDecorator stepDecorator : fullSteps) {
                // New entries are created only when the result had no script results before this call.
                // Otherwise the existing entry with the same index is returned, or null when there
                // is none.
                testScriptResultEntities.put(
                        stepDecorator.getIndex(),
                        createOrGetTestScriptResult(testResultEntity, existingScriptResults, testResultDTO.projectKey, stepDecorator.getIndex(), testCase, stepDecorator));
            }
        } else {
            // DTO script results must use key 0 to reach this single entry. For example, on a
            // plain-text case a DTO entry with index 0 is updated and one with index 1 is ignored.
            testScriptResultEntities.put(
                    0, createOrGetTestScriptResult(testResultEntity, existingScriptResults, testResultDTO.projectKey, null, testCase, null));
        }

        // The rows above are still created when the DTO sends no script results.
        if (testResultDTO.scriptResults == null) {
            return;
        }

        // Update testScriptResult with new status and comment
        for (TestScriptResultDTO scriptResult : testResultDTO.scriptResults) {
            // DTO entries whose index has no matching step or stored script result are silently ignored.
            if (testScriptResultEntities.get(scriptResult.index) == null) {
                continue;
            }

            TestScriptResultEntity testScriptResultEntity = testScriptResultEntities.get(scriptResult.index);

            if (scriptResult.comment != null) {
                testScriptResultEntity.setComment(scriptResult.comment);
            }

            // The execution date is set on every matched entry, even when the DTO entry carries no
            // comment.
            testScriptResultEntity.setExecutionDate(currentDate);
            testScriptResultEntity.setTestResultStatus(commonServices.getOptionValue(
                    OptionValueEntity.Group.TEST_RESULT_STATUS, scriptResult.status, testResultDTO.projectKey));

            testScriptResultEntity.save();
        }
    }

    /**
     * Replaces all links when the DTO sends a list and leaves them untouched when it sends null.
     * An empty list therefore removes every issue link and trace link of the result.
     */
    private void handleIssueLinks(TestResultDTO testResultDTO, TestResultEntity testResultEntity) {
        if (testResultDTO.issueLinks == null) {
            return;
        }

        // The old links are deleted before any new ones are created, so trace links are rebuilt
        // only from the new set.
        activeObjects.delete(testResultEntity.getIssueLinks());
        activeObjects.delete(testResultEntity.getTraceLinks());

        List<IssueLinkEntity> issueLinkEntities = new ArrayList<>();

        for (String issueKey : testResultDTO.issueLinks) {
            // Each issue key is turned into an issue ID through commonServices before its link row
            // is created and saved.
            String issueId = commonServices.getIssueId(issueKey);
            IssueLinkEntity issueLinkEntity = activeObjects.create(IssueLinkEntity.class, new DBParam[0]);
            issueLinkEntity.setTestResult(testResultEntity);
            issueLinkEntity.setIssueId(issueId);
            issueLinkEntity.save();
            issueLinkEntities.add(issueLinkEntity);
        }

        // Trace links are created in one call for the whole set of new issue links, after all of
        // them have been saved.
        traceLinksDAO.createAllTraceLinksForIssueLinks(issueLinkEntities.toArray(new IssueLinkEntity[0]));
    }

    /**
     * Returns an existing script result matched by index, or creates one only when the result has
     * none at all. Matching treats two null indexes as equal, which is how the single non-step
     * entry is found again.
     */
    private TestScriptResultEntity createOrGetTestScriptResult(
            TestResultEntity testResultEntity,
            TestScriptResultEntity[] existingScriptResults,
            String projectKey,
            Integer index,
            TestCaseEntity testCase,
            StepDecorator step) {

        if (existingScriptResults.length > 0) {

            // If test result already have test script results, check if the given testScriptResultEntity exists. If yes, return it,
            // otherwise return null.
            for (TestScriptResultEntity testScriptResultEntity : existingScriptResults) {

                Integer stepIndex = testScriptResultEntity.getIndex();
                if ((stepIndex == null && index == null) || (stepIndex != null && stepIndex.equals(index))) {
                    return testScriptResultEntity;
                }
            }

            return null;
        } else {

            // If test result have no test script results yet, create a new one for the given testScriptResultEntity
            TestScriptResultEntity testScriptResultEntity = activeObjects.create(TestScriptResultEntity.class, new DBParam[0]);

            testScriptResultEntity.setTestResult(testResultEntity);
            testScriptResultEntity.setIndex(index);
            // Source data is copied only at creation. Step-by-step rows take description, source
            // ID, type, expected result and test data from the decorated step; plain-text and BDD
            // rows take the script text and ID. Any other script, or a missing step, leaves these
            // fields empty.
            if (testCase.getTestScript() instanceof StepByStepScriptEntity) {
                if (step != null) {
                    testScriptResultEntity.setDescription(step.getDescription());
                    testScriptResultEntity.setSourceScriptId(step.getId());
                    testScriptResultEntity.setSourceScriptType(step.getType());
                    testScriptResultEntity.setExpectedResult(step.getExpectedResult());
                    testScriptResultEntity.setTestData(step.getTestData());
                }
            } else if (testCase.getTestScript() instanceof PlainTextScriptEntity) {
                PlainTextScriptEntity plainTextScript = (PlainTextScriptEntity) testCase.getTestScript();
                testScriptResultEntity.setDescription(plainTextScript.getText());
                testScriptResultEntity.setSourceScriptId(plainTextScript.getID());
                testScriptResultEntity.setSourceScriptType(TestScriptResultEntity.SourceType.PLAIN_TEXT);
            } else if (testCase.getTestScript() instanceof BDDScriptEntity) {
                BDDScriptEntity bddScript = (BDDScriptEntity) testCase.getTestScript();
                testScriptResultEntity.setDescription(bddScript.getText());
                testScriptResultEntity.setSourceScriptId(bddScript.getID());
                testScriptResultEntity.setSourceScriptType(TestScriptResultEntity.SourceType.BDD);
            }
            // New rows start with the project's default status until the DTO's script results
            // change it.
            testScriptResultEntity.setTestResultStatus(commonServices.getDefaultTestResultStatus(projectKey));
            testScriptResultEntity.save();
            return testScriptResultEntity;
        }
    }

    /**
     * Fills only values that are still null, which is why the ID-based update clears execution
     * date and user key first. For example, with no DTO dates and no user, actual start and
     * execution date both become currentDate and the user becomes the remote user key.
     */
    private void fillAutomaticFields(TestResultEntity testResultEntity, Date currentDate) {
        if (testResultEntity.getActualStartDate() == null) {
            testResultEntity.setActualStartDate(currentDate);
        }
        if (testResultEntity.getExecutionDate() == null) {
            testResultEntity.setExecutionDate(currentDate);
        }
        if (testResultEntity.getUserKey() == null) {
            testResultEntity.setUserKey(commonServices.getRemoteUserKey());
        }
        // Every result written through this service is flagged as automated, whatever the DTO
        // says.
        testResultEntity.setAutomated(true);

    }
}
