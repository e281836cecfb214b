/*
 * Creates a test result from a creation DTO and gives it script-result rows taken from the test
 * case's script, all inside one Active Objects transaction. The create method saves a minimal row
 * first, holding the test case and test run, so that project-scoped lookups can work from the
 * entity. Those lookups are the default status, read through testResultRules and testResultDAO,
 * and the key. Then it fills the remaining fields and saves again. After that it adds the script
 * results, copies attachments from the test case and refreshes derived data on the test case.
 * Earlier results of the same test run item lose their last-result flag.
 */
package com.zaldaria.tm4j.domain.testexecution.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.briledex.testmanager.dao.TestResultDAO;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.keygen.KeyGeneratorService;
import com.briledex.testmanager.model.rules.TestCaseRules;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.service.CustomFieldService;
import com.briledex.testmanager.service.TestResultAttachmentsService;
import com.briledex.testmanager.utils.DateUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestResultCreateService {
    private final ActiveObjects activeObjects;
    private final KeyGeneratorService keyGeneratorService;
    private final TestResultDAO testResultDAO;
    private final TestResultRules testResultRules;
    private final FullStepsBuilder fullStepsBuilder;
    private final CustomFieldService customFieldService;
    private final TestResultAttachmentsService testResultAttachmentsService;
    private final TestCaseRules testCaseRules;
    private final JiraAuthenticationContext jiraAuthenticationContext;


    @Autowired
    public TestResultCreateService(ActiveObjects activeObjects,
                                   KeyGeneratorService keyGeneratorService,
                                   TestResultDAO testResultDAO,
                                   TestResultRules testResultRules,
                                   FullStepsBuilder fullStepsBuilder,
                                   CustomFieldService customFieldService,
                                   TestResultAttachmentsService testResultAttachmentsService,
                                   JiraAuthenticationContext jiraAuthenticationContext) {
        this.activeObjects = activeObjects;
        this.keyGeneratorService = keyGeneratorService;
        this.testResultDAO = testResultDAO;
        this.testResultRules = testResultRules;
        this.fullStepsBuilder = fullStepsBuilder;
        this.customFieldService = customFieldService;
        this.testResultAttachmentsService = testResultAttachmentsService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;

        // Unlike the other collaborators, these rules are built here from the same ActiveObjects
        // instance rather than injected.
        testCaseRules = new TestCaseRules(this.activeObjects);
    }

    /**
     * Order matters. The first save must come before the status, key and script-result steps,
     * because each of them reads the project through the saved entity. Script results are written
     * only after the second save, so they point at a result whose fields are already complete.
     * Attachments and test case refresh run last, once the result and its rows exist.
     */
    public TestResultEntity create(TestResultCreateDTO testResultCreateDTO) {
        // Persists an id-bearing row linked to the test case and run; every later setter mutates
        // this same entity.
        TestResultEntity testResultEntity = createWithRequiredFieldsToInferProjectId(testResultCreateDTO);
        setAuditableFields(testResultEntity);
        setTestResultStatus(testResultCreateDTO, testResultEntity);
        setKey(testResultEntity);
        setEnvironment(testResultCreateDTO, testResultEntity);
        setAutomated(testResultCreateDTO, testResultEntity);
        // Clears the flag on earlier results of the DTO's test run item, not of an item created by
        // setTestRunItem below. A freshly created item has no earlier results to clear.
        setLastTestResult(testResultCreateDTO, testResultEntity);
        setTestRunItem(testResultCreateDTO, testResultEntity);
        setExecutionDate(testResultCreateDTO, testResultEntity);
        testResultEntity.setAssignedTo(testResultCreateDTO.getAssignedTo());
        testResultEntity.setUserKey(testResultCreateDTO.getUserKey());
        testResultEntity.setPlannedStartDate(testResultCreateDTO.getPlannedStartDate());
        testResultEntity.setPlannedEndDate(testResultCreateDTO.getPlannedEndDate());
        testResultEntity.setSprint(testResultCreateDTO.getSprint());
        testResultEntity.setJiraVersionId(testResultCreateDTO.getJiraVersionId());
        // Second save writes all fields set since the initial save in
        // createWithRequiredFieldsToInferProjectId.
        testResultEntity.save();
        setTestScriptResults(testResultCreateDTO, testResultEntity);
        testResultAttachmentsService.copyAttachmentsFromTestCases(Collections.singletonList(testResultEntity));

        postSave(testResultEntity);

        return testResultEntity;
    }

    private void setAuditableFields(TestResultEntity testResultEntity) {
        // Requires a logged-in user; with none, getKey is called on null and a
        // NullPointerException aborts the creation.
        String currentUserKey = jiraAuthenticationContext.getLoggedInUser().getKey();
        testResultEntity.setCreatedBy(currentUserKey);
        testResultEntity.setUpdatedBy(currentUserKey);

        // One timestamp is reused so createdOn and updatedOn are identical on a new result.
        Date currentUTCDate = DateUtils.getCurrentUTCDate();
        testResultEntity.setCreatedOn(currentUTCDate);
        testResultEntity.setUpdatedOn(currentUTCDate);
    }

    private void postSave(TestResultEntity testResultEntity) {
        // Runs after all rows are saved so the test case's derived fields can take this new result
        // into account.
        testCaseRules.updateUnnormalizedFields(testResultEntity.getTestCase());
    }

    /**
     * A script that is none of the three types, or null, fails every instanceof check, so the
     * result gets no script-result rows. A null test case in the DTO would throw here.
     */
    private void setTestScriptResults(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        TestCaseEntity testCase = testResultCreateDTO.getTestCase();
        if (testCase.getTestScript() instanceof StepByStepScriptEntity) {
            setStepByStepScript(testResultEntity, testCase);
        } else if (testCase.getTestScript() instanceof PlainTextScriptEntity) {
            setPlainTextScript(testResultEntity, testCase);
        } else if (testCase.getTestScript() instanceof BDDScriptEntity) {
            setBDDScript(testResultEntity, testCase);
        }
    }

    private void setStepByStepScript(TestResultEntity testResultEntity, TestCaseEntity testCase) {
        // One script-result row is created per decorated step in list order, each with its own
        // index.
        List<StepDecorator> stepDecorators = fullStepsBuilder.fullStepsList((StepByStepScriptEntity) testCase.getTestScript());
        stepDecorators.forEach(stepDecorator -> {
            TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);

            // Parameter set and source script ids stay null when the step has no group or no
            // source, rather than failing.
            testScriptResult.setParameterSetId(stepDecorator.getStepGroup() != null ? stepDecorator.getStepGroup().getID() : null);
            testScriptResult.setSourceScriptId(stepDecorator.getSource() != null ? stepDecorator.getSource().getID() : null);
            testScriptResult.setIndex(stepDecorator.getIndex());
            testScriptResult.setDescription(stepDecorator.getDescription());
            testScriptResult.setExpectedResult(stepDecorator.getExpectedResult());
            testScriptResult.setSourceScriptType(stepDecorator.getType());
            testScriptResult.setTestData(stepDecorator.getTestData());
            testScriptResult.setTestResult(testResultEntity);
            // The default status is looked up again for each step, always for the same project,
            // since every step belongs to the same test result.
            testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
            testScriptResult.save();

            // Runs after save so the row already has an id for the custom field values to
            // reference; the decorator's array is passed as a list.
            customFieldService.createTestScriptResultCustomFieldValues(Arrays.asList(stepDecorator.getCustomFieldValues()), testScriptResult);
        });
    }

    private void setPlainTextScript(TestResultEntity testResultEntity, TestCaseEntity testCase) {
        // Plain text scripts yield exactly one row holding the whole text as its description, with
        // no step index set.
        TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);
        testScriptResult.setTestResult(testResultEntity);
        PlainTextScriptEntity plainTextScriptEntity = (PlainTextScriptEntity) testCase.getTestScript();
        testScriptResult.setDescription(plainTextScriptEntity.getText());
        testScriptResult.setSourceScriptId(plainTextScriptEntity.getID());
        testScriptResult.setSourceScriptType(TestScriptResultEntity.SourceType.PLAIN_TEXT);
        testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
        testScriptResult.save();
    }

    /**
     * BDD scripts, like plain text, produce a single row carrying the full script text.
     */
    private void setBDDScript(TestResultEntity testResultEntity, TestCaseEntity testCase) {
        TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);
        testScriptResult.setTestResult(testResultEntity);
        BDDScriptEntity bddScriptEntity = (BDDScriptEntity) testCase.getTestScript();
        testScriptResult.setDescription(bddScriptEntity.getText());
        testScriptResult.setSourceScriptId(bddScriptEntity.getID());
        testScriptResult.setSourceScriptType(TestScriptResultEntity.SourceType.BDD);
        testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
        testScriptResult.save();
    }

    /**
     * There are two modes. With an index, a new run item is created at that position in the DTO's
     * test run, starting with zero issues. Without one, the DTO's existing item is attached, which
     * may be null.
     */
    private void setTestRunItem(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        if (testResultCreateDTO.getTestRunItemIndex() != null) {
            TestRunItemEntity testRunItem = activeObjects.create(TestRunItemEntity.class);
            testRunItem.setIndex(testResultCreateDTO.getTestRunItemIndex());
            testRunItem.setTestRun(testResultCreateDTO.getTestRun());
            testRunItem.setIssueCount(0);
            testRunItem.save();
            testResultEntity.setTestRunItem(testRunItem);
        } else {
            testResultEntity.setTestRunItem(testResultCreateDTO.getTestRunItem());
        }
    }

    private void setExecutionDate(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        testResultEntity.setExecutionDate(testResultCreateDTO.getExecutionDate());
    }

    private void setKey(TestResultEntity testResultEntity) {
        // Called after the first save, so the generator receives an entity that already has its
        // test case and run.
        testResultEntity.setKey(keyGeneratorService.getNextKey(testResultEntity));
    }

    private void setEnvironment(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        testResultEntity.setEnvironment(testResultCreateDTO.getEnvironment());
    }

    /**
     * Saved immediately so project-dependent lookups (default status, key) can resolve from the
     * test case and run.
     */
    private TestResultEntity createWithRequiredFieldsToInferProjectId(TestResultCreateDTO testResultCreateDTO) {
        TestResultEntity testResultEntity = activeObjects.create(TestResultEntity.class);
        testResultEntity.setTestCase(testResultCreateDTO.getTestCase());
        testResultEntity.setTestRun(testResultCreateDTO.getTestRun());
        // Estimated time is copied once from the test case; later edits to the case do not change
        // this result.
        testResultEntity.setEstimatedTime(testResultCreateDTO.getTestCase().getEstimatedTime());
        testResultEntity.save();
        return testResultEntity;
    }

    private void setAutomated(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        // Null in the DTO means not automated; an explicit true or false is kept as given.
        if (testResultCreateDTO.getAutomated() != null) {
            testResultEntity.setAutomated(testResultCreateDTO.getAutomated());
        } else {
            testResultEntity.setAutomated(false);
        }
    }

    private void setLastTestResult(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        setPreviousExecutionsToFalse(testResultCreateDTO);
        testResultEntity.setLastTestResult(true);
    }

    private void setPreviousExecutionsToFalse(TestResultCreateDTO testResultCreateDTO) {
        if (testResultCreateDTO.getTestRunItem()!= null) {
            // Only results flagged true are fetched. For example, if item 42 has results A (true)
            // and B (false), only A is set to false. The new result then becomes the single
            // flagged one for that item.
            Query query = Query.select().where("TEST_RUN_ITEM_ID = ? AND LAST_TEST_RESULT = ?", testResultCreateDTO.getTestRunItem().getID(), true);
            TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class, query);
            for (TestResultEntity testResult : testResults) {
                testResult.setLastTestResult(false);
                testResult.save();
            }
        }
    }

    private void setTestResultStatus(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        // An explicit status in the DTO wins; otherwise the project's default status is used.
        if (testResultCreateDTO.getTestResultStatus() != null) {
            testResultEntity.setTestResultStatus(testResultCreateDTO.getTestResultStatus());
        } else {
            testResultEntity.setTestResultStatus(getNotExecutedStatus(testResultEntity));
        }
    }

    private Integer getTestResultProjectId(TestResultEntity testResultEntity) {
        // The project id is derived from the already-saved entity, which is why creation saves
        // before this is called.
        return testResultRules.getProjectIdForTestResult(testResultEntity);
    }

    private OptionValueEntity getNotExecutedStatus(TestResultEntity testResultEntity) {
        // The default status comes per project, from the id resolved through testResultRules.
        return testResultDAO.getDefaultStatus(getTestResultProjectId(testResultEntity));
    }
}
