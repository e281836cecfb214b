/*
 * Persists a new test result and its per-step script results from a TestResultCreateDTO. create
 * first saves a bare entity holding only the test case and run, because the project id used for
 * the default status and the key is derived from that entity. It then fills the remaining fields
 * and saves. Next it copies the test case's script into TestScriptResultEntity rows, each in the
 * project's default status, and copies the attachments. Finally it passes the test case to
 * TestCaseRules.updateUnnormalizedFields.
 */
package com.briledex.testmanager.service.testresult;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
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
import java.util.List;

import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class TestResultCreateService {
    private final ActiveObjects activeObjects;
    private KeyGeneratorService keyGeneratorService;
    private TestResultDAO testResultDAO;
    private TestResultRules testResultRules;
    private FullStepsBuilder fullStepsBuilder;
    private CustomFieldService customFieldService;
    private TestResultAttachmentsService testResultAttachmentsService;
    private TestCaseRules testCaseRules;

    @Autowired
    public TestResultCreateService(ActiveObjects activeObjects, KeyGeneratorService keyGeneratorService, TestResultDAO testResultDAO, TestResultRules testResultRules, FullStepsBuilder fullStepsBuilder, CustomFieldService customFieldService, TestResultAttachmentsService testResultAttachmentsService) {
        this.activeObjects = activeObjects;
        this.keyGeneratorService = keyGeneratorService;
        this.testResultDAO = testResultDAO;
        this.testResultRules = testResultRules;
        this.fullStepsBuilder = fullStepsBuilder;
        this.customFieldService = customFieldService;
        this.testResultAttachmentsService = testResultAttachmentsService;
        // Built here from the same ActiveObjects rather than injected like the other
        // collaborators.
        this.testCaseRules = new TestCaseRules(activeObjects);
    }

    /**
     * The order is significant: the first save must come before the status and key steps, and the
     * flags of earlier results are cleared before this one is marked last. The script results,
     * attachments and postSave run only after the result itself is saved.
     */
    public TestResultEntity create(TestResultCreateDTO testResultCreateDTO) {
        TestResultEntity testResultEntity = createWithRequiredFieldsToInferProjectId(testResultCreateDTO);
        setTestResultStatus(testResultCreateDTO, testResultEntity);
        setKey(testResultEntity);
        setEnvironment(testResultCreateDTO, testResultEntity);
        setAutomated(testResultCreateDTO, testResultEntity);
        setLastTestResult(testResultCreateDTO, testResultEntity);
        setTestRunItem(testResultCreateDTO, testResultEntity);
        setExecutionDate(testResultCreateDTO, testResultEntity);
        testResultEntity.setUserKey(testResultCreateDTO.getUserKey());
        testResultEntity.save();

        // Creates no rows when the test case's script is none of the three handled types.
        setTestScriptResults(testResultCreateDTO, testResultEntity);

        // The attachment service takes a list, so the single result is wrapped.
        testResultAttachmentsService.copyAttachmentsFromTestCases(Arrays.asList(testResultEntity));

        postSave(testResultEntity);

        return testResultEntity;
    }

    private void postSave(TestResultEntity testResultEntity) {
        // Runs last, so that the test case is updated only after the new result and its script
        // results exist.
        testCaseRules.updateUnnormalizedFields(testResultEntity.getTestCase());
    }

    /**
     * Dispatches on the runtime type of the script; a null script matches no branch, so no script
     * results are created.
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
        // One row per StepDecorator, in the order of fullStepsList, keeping each decorator's
        // index; for example, three expanded steps give three rows. A step group or source that is
        // absent is stored as a null id.
        List<StepDecorator> stepDecorators = fullStepsBuilder.fullStepsList((StepByStepScriptEntity) testCase.getTestScript());
        stepDecorators.forEach(stepDecorator -> {
            TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);
            testScriptResult.setParameterSetId(stepDecorator.getStepGroup() != null ? stepDecorator.getStepGroup().getID() : null);
            testScriptResult.setSourceScriptId(stepDecorator.getSource() != null ? stepDecorator.getSource().getID() : null);
            testScriptResult.setIndex(stepDecorator.getIndex());
            testScriptResult.setDescription(stepDecorator.getDescription());
            testScriptResult.setExpectedResult(stepDecorator.getExpectedResult());
            testScriptResult.setSourceScriptType(stepDecorator.getType());
            testScriptResult.setTestData(stepDecorator.getTestData());
            testScriptResult.setTestResult(testResultEntity);
            // Every step starts in the project's default status, whatever status the whole result
            // received; the default is looked up again for each step.
            testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
            testScriptResult.save();

            // The custom field values are attached after the save, so that the step result already
            // exists as a row.
            customFieldService.createTestScriptResultCustomFieldValues(Arrays.asList(stepDecorator.getCustomFieldValues()), testScriptResult);
        });
    }

    /**
     * A plain text script yields exactly one row, holding the whole text as its description, with
     * the script's ID as the source.
     */
    private void setPlainTextScript(TestResultEntity testResultEntity, TestCaseEntity testCase) {
        TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);
        testScriptResult.setTestResult(testResultEntity);
        PlainTextScriptEntity plainTextScriptEntity =(PlainTextScriptEntity) testCase.getTestScript();
        testScriptResult.setDescription(plainTextScriptEntity.getText());
        testScriptResult.setSourceScriptId(plainTextScriptEntity.getID());
        testScriptResult.setSourceScriptType(TestScriptResultEntity.SourceType.PLAIN_TEXT);
        testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
        testScriptResult.save();
    }

    /**
     * Same single-row copy as for plain text, but tagged with the BDD source type.
     */
    private void setBDDScript(TestResultEntity testResultEntity, TestCaseEntity testCase) {
        TestScriptResultEntity testScriptResult = activeObjects.create(TestScriptResultEntity.class);
        testScriptResult.setTestResult(testResultEntity);
        BDDScriptEntity bddScriptEntity =(BDDScriptEntity) testCase.getTestScript();
        testScriptResult.setDescription(bddScriptEntity.getText());
        testScriptResult.setSourceScriptId(bddScriptEntity.getID());
        testScriptResult.setSourceScriptType(TestScriptResultEntity.SourceType.BDD);
        testScriptResult.setTestResultStatus(getNotExecutedStatus(testResultEntity));
        testScriptResult.save();
    }

    /**
     * If an index is given, a new run item is created in the DTO's test run with that index and an
     * issue count of 0. Otherwise the DTO's existing run item is used, which may be null.
     */
    private void setTestRunItem(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        if(testResultCreateDTO.getTestRunItemIndex() != null) {
            TestRunItemEntity testRunItem = activeObjects.create(TestRunItemEntity.class);
            testRunItem.setIndex(testResultCreateDTO.getTestRunItemIndex());
            testRunItem.setTestRun(testResultCreateDTO.getTestRun());
            testRunItem.setIssueCount(0);
            testRunItem.save();

            testResultEntity.setTestRunItem(testRunItem);
        } else testResultEntity.setTestRunItem(testResultCreateDTO.getTestRunItem());
    }

    /**
     * A missing date falls back to DateUtils.getCurrentUTCDate at the moment of creation.
     */
    private void setExecutionDate(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        if(testResultCreateDTO.getExecutionDate() != null) {
            testResultEntity.setExecutionDate(testResultCreateDTO.getExecutionDate());
        } else testResultEntity.setExecutionDate(DateUtils.getCurrentUTCDate());
    }

    /**
     * Called after the status is set and before the second save, so the key generator receives an
     * entity that already has its test case, run and status.
     */
    private void setKey(TestResultEntity testResultEntity) {
        testResultEntity.setKey(keyGeneratorService.getNextKey(testResultEntity));
    }

    private void setEnvironment(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        testResultEntity.setEnvironment(testResultCreateDTO.getEnvironment());
    }

    /**
     * Saved at once so that TestResultRules can resolve the project id from the stored test case
     * and run before the status and key are chosen.
     */
    private TestResultEntity createWithRequiredFieldsToInferProjectId(TestResultCreateDTO testResultCreateDTO) {
        TestResultEntity testResultEntity = activeObjects.create(TestResultEntity.class);
        testResultEntity.setTestCase(testResultCreateDTO.getTestCase());
        testResultEntity.setTestRun(testResultCreateDTO.getTestRun());
        testResultEntity.save();

        return testResultEntity;
    }

    /**
     * Null becomes false; the CI builder always supplies true.
     */
    private void setAutomated(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        if(testResultCreateDTO.getAutomated() != null) {
            testResultEntity.setAutomated(testResultCreateDTO.getAutomated());
        } else testResultEntity.setAutomated(false);
    }

    /**
     * The new result is always marked last; only the other results on the same run item are
     * cleared.
     */
    private void setLastTestResult(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        setPreviousExecutionsToFalse(testResultCreateDTO);
        testResultEntity.setLastTestResult(true);
    }

    /**
     * Only an existing run item from the DTO is searched. When just an index is given, the run
     * item is new, so there are no earlier results to clear.
     */
    private void setPreviousExecutionsToFalse(TestResultCreateDTO testResultCreateDTO) {
        if (testResultCreateDTO.getTestRunItem() != null) {
            // Selects every result on that run item whose last-result flag is still true; each one
            // is cleared and saved separately.
            Query query = Query.select().where("TEST_RUN_ITEM_ID = ? AND LAST_TEST_RESULT = ?",testResultCreateDTO.getTestRunItem().getID(), true);
            TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class, query);
            for (TestResultEntity testResult: testResults) {
                testResult.setLastTestResult(false);
                testResult.save();
            }
        }
    }

    /**
     * A null status falls back to the default status of the project resolved from the saved
     * entity.
     */
    private void setTestResultStatus(TestResultCreateDTO testResultCreateDTO, TestResultEntity testResultEntity) {
        if(testResultCreateDTO.getTestResultStatus() != null) {
            testResultEntity.setTestResultStatus(testResultCreateDTO.getTestResultStatus());
        } else testResultEntity.setTestResultStatus(getNotExecutedStatus(testResultEntity));
    }

    private Integer getTestResultProjectId(TestResultEntity testResultEntity) {
        return testResultRules.getProjectIdForTestResult(testResultEntity);
    }

    /**
     * Resolves the project through TestResultRules, then asks the DAO for that project's default
     * status; this is used both for the result and for each script result.
     */
    private OptionValueEntity getNotExecutedStatus(TestResultEntity testResultEntity) {
        return testResultDAO.getDefaultStatus(getTestResultProjectId(testResultEntity));
    }
}
