/*
 * Brings the per-step result rows of one test result back in line with its test case's current
 * script. updateTestScripts loads the result, picks a merge by the script's concrete type, and
 * returns a status map unless the result is missing. Plain-text and BDD scripts keep one result
 * row whose description is refreshed, or replace every existing row when the result held another
 * kind. Step-by-step scripts go through a diff that yields rows to update, delete and add. Updated
 * and added rows copy index, texts, custom field values and attachments from their matched step,
 * and a JSON mapping on each row records which step attachment each copied attachment came from.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.rules.TestRunRules;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;
import com.briledex.testmanager.model.steps.synch.CustomFieldsDiff;
import com.briledex.testmanager.model.steps.synch.TestScriptDiff;
import com.briledex.testmanager.service.attachment.AttachmentService;
import com.briledex.testmanager.service.publicservice.CommonServices;
import com.briledex.testmanager.utils.TestResultUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestResultScriptMerger {

    private final ActiveObjects activeObjects;
    private final CommonServices commonServices;
    private final AttachmentService attachmentService;
    private final FullStepsBuilder fullStepsBuilder;
    private CustomFieldService customFieldService;

    @Autowired
    public TestResultScriptMerger(@ComponentImport ActiveObjects activeObjects,
                                  CommonServices commonServices,
                                  AttachmentService attachmentService,
                                  FullStepsBuilder fullStepsBuilder,
                                  CustomFieldService customFieldService) {
        this.activeObjects = activeObjects;
        this.commonServices = commonServices;
        this.attachmentService = attachmentService;
        this.fullStepsBuilder = fullStepsBuilder;
        this.customFieldService = customFieldService;
    }

    /**
     * Throws NotFoundException when no row has the id. A script that is none of the three handled
     * types is left untouched, yet the returned map still reports status true.
     */
    public Map<String, Object> updateTestScripts(int testResultId) {
        TestResultEntity testResult = loadTestResult(testResultId);
        if (testResult == null) {
            throw new NotFoundException("Test result with id = " + testResultId + " not found");
        }

        TestScriptEntity testScript = testResult.getTestCase().getTestScript();
        if (testScript instanceof StepByStepScriptEntity) {
            mergeTestScripts(testResult, (StepByStepScriptEntity) testScript);
        } else if (testScript instanceof PlainTextScriptEntity) {
            mergeTestScripts(testResult, (PlainTextScriptEntity) testScript);
        } else if (testScript instanceof BDDScriptEntity) {
            mergeTestScripts(testResult, (BDDScriptEntity) testScript);
        }

        // Double-brace initialisation creates an anonymous HashMap subclass holding the single
        // status entry.
        return new HashMap<String, Object>() {{
            put("status", true);
        }};
    }

    /**
     * When the result already holds a BDD script result, only the first row's description is
     * overwritten, which assumes at least one row exists. Otherwise every existing row is deleted
     * along with its attachments, issue links and custom field values, and one new BDD row is
     * created.
     */
    private void mergeTestScripts(TestResultEntity testResult, BDDScriptEntity bddScript) {
        TestScriptResultEntity[] testScriptResults = testResult.getTestScriptResults();

        if (TestResultUtils.isBdd(testResult)) {
            testScriptResults[0].setDescription(bddScript.getText());
            testScriptResults[0].save();
        } else {
            deleteTestScriptResults(Arrays.asList(testScriptResults));
            createTestScriptResultForBDDScript(testResult, bddScript);
        }
    }

    /**
     * Follows the same scheme as the BDD merge, with plain-text script text and source type.
     */
    private void mergeTestScripts(TestResultEntity testResult, PlainTextScriptEntity testScript) {
        TestScriptResultEntity[] testScriptResults = testResult.getTestScriptResults();

        if (TestResultUtils.isPlainText(testResult)) {
            testScriptResults[0].setDescription(testScript.getText());
            testScriptResults[0].save();
        } else {
            deleteTestScriptResults(Arrays.asList(testScriptResults));
            createTestScriptResultForPlainText(testResult, testScript);
        }
    }

    /**
     * Inserts the row in a single create through DBParam columns. Unlike step rows, it sets no
     * test result status, index or expected result.
     */
    private void createTestScriptResultForBDDScript(TestResultEntity testResult, BDDScriptEntity testScript) {
        activeObjects.create(TestScriptResultEntity.class,
                new DBParam("DESCRIPTION", testScript.getText()),
                new DBParam("SOURCE_SCRIPT_ID", testScript.getID()),
                new DBParam("SOURCE_SCRIPT_TYPE", TestScriptResultEntity.SourceType.BDD),
                new DBParam("TEST_RESULT_ID", testResult.getID())
        );
    }

    private void createTestScriptResultForPlainText(TestResultEntity testResult, PlainTextScriptEntity testScript) {
        activeObjects.create(TestScriptResultEntity.class,
                new DBParam("DESCRIPTION", testScript.getText()),
                new DBParam("SOURCE_SCRIPT_ID", testScript.getID()),
                new DBParam("SOURCE_SCRIPT_TYPE", TestScriptResultEntity.SourceType.PLAIN_TEXT),
                new DBParam("TEST_RESULT_ID", testResult.getID())
        );
    }

    /**
     * The diff is computed once, before any change, so all three lists describe the rows as they
     * stood when the merge began. Update, delete and add then run in that order.
     */
    private void mergeTestScripts(TestResultEntity testResult, StepByStepScriptEntity testScript) {
        TestScriptDiff diff = new TestScriptDiff(testResult, testScript, fullStepsBuilder);
        List<TestScriptResultEntity> scriptResultsToDelete = diff.scriptResultsToDelete();
        List<StepDecorator> stepsToAdd = diff.stepsToAdd();
        Map<TestScriptResultEntity, StepDecorator> scriptResultsToUpdate = diff.scriptResultsToUpdate();

        updateTestScriptResults(scriptResultsToUpdate);
        deleteTestScriptResults(scriptResultsToDelete);
        addNewStepsToTestScriptResults(testResult, stepsToAdd);
    }

    private void addNewStepsToTestScriptResults(TestResultEntity testResult, List<StepDecorator> stepsToAdd) {
        stepsToAdd.forEach(testCaseStep ->
                addNewScriptResultsBasedOnNewStep(testResult, testCaseStep));
    }

    private void updateTestScriptResults(Map<TestScriptResultEntity, StepDecorator> scriptResultsToUpdate) {
        scriptResultsToUpdate.forEach((scriptResultToUpdate, matchedTestCaseStep) ->
                updateFields(scriptResultToUpdate, matchedTestCaseStep));
    }

    /**
     * A new row gets the project's default result status. Its parameter set id comes from the step
     * group, or is null when the step has none. updateFields then fills the remaining columns,
     * saves, and copies custom fields and attachments.
     */
    private void addNewScriptResultsBasedOnNewStep(TestResultEntity testResult, StepDecorator testCaseStep) {
        TestScriptResultEntity resultStep = activeObjects.create(TestScriptResultEntity.class);
        resultStep.setTestResult(testResult);
        resultStep.setTestResultStatus(commonServices.getDefaultTestResultStatus(testResult.getTestCase().getProjectId()));
        resultStep.setSourceScriptId(testCaseStep.getId());
        resultStep.setParameterSetId(testCaseStep.getStepGroup() != null ? testCaseStep.getStepGroup().getID() : null);
        updateFields(resultStep, testCaseStep);
    }

    /**
     * Runs in two passes. First every result's attachments, issue links and custom field values
     * are removed, and only then the results themselves, so no dependent row still points at a
     * deleted result.
     */
    private void deleteTestScriptResults(List<TestScriptResultEntity> testScriptResults) {
        testScriptResults.forEach(testScriptResult -> {
            deleteAttachments(testScriptResult);
            deleteIssueLinks(testScriptResult);
            deleteCustomFields(testScriptResult);
        });
        testScriptResults.forEach(testScriptResult -> activeObjects.delete(testScriptResult));
    }

    private void deleteCustomFields(TestScriptResultEntity testScriptResult) {
        Arrays.stream(testScriptResult.getCustomFieldValues())
                .forEach(cfv -> activeObjects.delete(cfv));
    }

    /**
     * The run's unnormalized issue count is recomputed at most once per result, and only if at
     * least one link was deleted. A result with no links triggers no recount.
     */
    private void deleteIssueLinks(TestScriptResultEntity testScriptResult) {
        boolean issueCountHasChanged = false;
        for (IssueLinkEntity issueLinkEntity : testScriptResult.getIssueLinks()) {
            activeObjects.delete(issueLinkEntity);
            issueCountHasChanged = true;
        }
        if (issueCountHasChanged) {
            new TestRunRules(activeObjects).updateUnnormalizedIssueCount(testScriptResult.getTestResult().getTestRun());
        }
    }

    /**
     * Calls the attachment service only when the row has at least one attachment.
     */
    private void deleteAttachments(TestScriptResultEntity testScriptResult) {
        if (testScriptResult.getAttachments().length > 0) {
            attachmentService.deleteAttachments(testScriptResult.getAttachments());
        }
    }

    /**
     * The scalar fields are saved before custom fields and attachments are handled.
     * handleAttachmentsMapping later saves the row a second time with the updated mapping.
     */
    private void updateFields(TestScriptResultEntity resultStep, StepDecorator testCaseStep) {
        resultStep.setIndex(testCaseStep.getIndex());
        resultStep.setExpectedResult(testCaseStep.getExpectedResult());
        resultStep.setDescription(testCaseStep.getDescription());
        resultStep.setSourceScriptType(testCaseStep.getType());
        resultStep.setTestData(testCaseStep.getTestData());
        resultStep.save();
        handleCustomFields(resultStep, testCaseStep);
        handleStepAttachments(resultStep, testCaseStep);
    }

    /**
     * The stored mapping is JSON from step attachment id to the id of its copy on this result, and
     * a null column starts an empty map. Example: stored {7:31} and the step now has attachments 7
     * and 9, so 9 is copied (say as 40), giving {7:31, 9:40}. If the step later keeps only 9, copy
     * 31 is queued for deletion and the map becomes {9:40}.
     */
    private void handleStepAttachments(TestScriptResultEntity resultStep, StepDecorator testCaseStep) {
        Map<Integer, Integer> stepAttachmentsMapping = resultStep.getStepAttachmentsMapping() != null ?
                new Gson().fromJson(resultStep.getStepAttachmentsMapping(), new TypeToken<Map<Integer, Integer>>() {
                }.getType()) : new HashMap<>();

        handleAddedAttachments(resultStep, testCaseStep, stepAttachmentsMapping);

        // Runs after additions, so newly copied entries are checked too. They always match a
        // current step attachment and are kept.
        List<Integer> testScriptResultAttachmentIdsToDelete = mapTestScriptResultsAttachmentIdsToDeleteAndAttachmentMappings(testCaseStep, stepAttachmentsMapping);

        handleAttachmentsMapping(resultStep, stepAttachmentsMapping);

        // Copies are deleted only after the trimmed mapping has been saved on the row.
        handleDeletedAttachments(testScriptResultAttachmentIdsToDelete);
    }

    /**
     * An empty map is stored as null rather than as "{}", so the next merge takes the null branch
     * and starts from a fresh map.
     */
    private void handleAttachmentsMapping(TestScriptResultEntity resultStep, Map<Integer, Integer> stepAttachmentsMapping) {
        if (stepAttachmentsMapping != null && !stepAttachmentsMapping.isEmpty()) {
            resultStep.setStepAttachmentsMapping(new Gson().toJson(stepAttachmentsMapping, new TypeToken<Map<Integer, Integer>>() {
            }.getType()));
        } else {
            resultStep.setStepAttachmentsMapping(null);
        }
        resultStep.save();
    }

    /**
     * if attachments of test case step have not attachment with testCaseStepAttachmentId
     * - attachment with testScriptResultAttachmentId should be removed
     */
    private List<Integer> mapTestScriptResultsAttachmentIdsToDeleteAndAttachmentMappings(StepDecorator testCaseStep, Map<Integer, Integer> stepAttachmentsMapping) {
        // Keys to drop are collected first and removed after the forEach ends, because removing
        // from a HashMap inside its own forEach throws ConcurrentModificationException. Each
        // returned id belongs to a copy whose source step attachment is gone.
        List<Integer> testScriptResultAttachmentIdsToDelete = new ArrayList<>();
        if (stepAttachmentsMapping != null) {
            List<Integer> testCaseStepAttachmentIds = Arrays.asList(testCaseStep.getAttachments())
                    .stream()
                    .map(Entity::getID)
                    .collect(Collectors.toList());
            List<Integer> testCaseStepAttachmentIdsToRemoveFromMapping = new ArrayList<>();
            stepAttachmentsMapping.forEach((testCaseStepAttachmentId, testScriptResultAttachmentId) -> {
                if (!testCaseStepAttachmentIds.contains(testCaseStepAttachmentId)) {
                    testScriptResultAttachmentIdsToDelete.add(testScriptResultAttachmentId);
                    testCaseStepAttachmentIdsToRemoveFromMapping.add(testCaseStepAttachmentId);
                }
            });
            testCaseStepAttachmentIdsToRemoveFromMapping.forEach(attachmentId -> stepAttachmentsMapping.remove(attachmentId));
        }
        return testScriptResultAttachmentIdsToDelete;
    }

    private void handleDeletedAttachments(List<Integer> testScriptResultAttachmentIdsToDelete) {
        testScriptResultAttachmentIdsToDelete.forEach(testScriptResultAttachmentId ->
                attachmentService.deleteAttachment(testScriptResultAttachmentId));
    }

    /**
     * Only step attachments whose id is not yet a mapping key are copied, so repeated merges do
     * not copy the same attachment twice. Each new copy is added to the mapping in place.
     */
    private void handleAddedAttachments(TestScriptResultEntity resultStep, StepDecorator testCaseStep, Map<Integer, Integer> stepAttachmentsMapping) {
        Arrays.stream(testCaseStep.getAttachments())
                .forEach(stepAttachment -> {
                    if (!stepAttachmentsMapping.containsKey(stepAttachment.getID())) {
                        AttachmentEntity newAttachment = copyAttachment(resultStep, stepAttachment);
                        stepAttachmentsMapping.put(stepAttachment.getID(), newAttachment.getID());
                    }
                });
    }

    /**
     * Copies only the metadata fields and ties the copy to the result row through
     * setTestScriptResult. No file content is touched here.
     */
    private AttachmentEntity copyAttachment(TestScriptResultEntity resultStep, AttachmentEntity stepAttachment) {
        AttachmentEntity newAttachment = activeObjects.create(AttachmentEntity.class);
        newAttachment.setName(stepAttachment.getName());
        newAttachment.setProjectId(stepAttachment.getProjectId());
        newAttachment.setFileName(stepAttachment.getFileName());
        newAttachment.setFileSize(stepAttachment.getFileSize());
        newAttachment.setMimeType(stepAttachment.getMimeType());
        newAttachment.setCreatedOn(stepAttachment.getCreatedOn());
        newAttachment.setTemporary(stepAttachment.getTemporary());
        newAttachment.setUserKey(stepAttachment.getUserKey());

        newAttachment.setTestScriptResult(resultStep);
        newAttachment.save();
        return newAttachment;
    }

    /**
     * The diff is built before any change. New values are created through the custom field
     * service, matched pairs take the step's value, and values the step no longer has are deleted.
     */
    private void handleCustomFields(TestScriptResultEntity resultStep, StepDecorator testCaseStep) {
        CustomFieldsDiff customFieldsDiff = new CustomFieldsDiff(testCaseStep, resultStep);
        addNewCustomFieldValues(resultStep, customFieldsDiff.customFieldValuesToAdd());
        updateCustomFieldValues(customFieldsDiff.customFieldValuesToUpdate());
        removeCustomFieldValues(customFieldsDiff.customFieldValuesToRemove());
    }

    private void removeCustomFieldValues(List<CustomFieldValueEntity> customFieldValues) {
        customFieldValues.forEach(customFieldValue -> activeObjects.delete(customFieldValue));
    }

    private void updateCustomFieldValues(Map<CustomFieldValueEntity, CustomFieldValueEntity> customFieldValuesToUpdate) {
        // Each key is the result row's value and each map value is the step's value, so the copy
        // runs from step to result before the result's value is saved.
        customFieldValuesToUpdate.forEach((testPlayerStepCustomFieldValue, testCaseStepCustomFieldValue) -> {
            copyCustomFieldValues(testCaseStepCustomFieldValue, testPlayerStepCustomFieldValue);
            testPlayerStepCustomFieldValue.save();
        });
    }

    private void addNewCustomFieldValues(TestScriptResultEntity resultStep, List<CustomFieldValueEntity> customFieldValues) {
        customFieldService.createTestScriptResultCustomFieldValues(customFieldValues, resultStep);
    }

    private void copyCustomFieldValues(CustomFieldValueEntity customFieldValue, CustomFieldValueEntity testPlayerStepCustomFieldValue) {
        customFieldService.copyCustomFieldValues(customFieldValue, testPlayerStepCustomFieldValue);
    }

    /**
     * Returns the first match for the id, or null when there is none. updateTestScripts turns a
     * null into NotFoundException.
     */
    private TestResultEntity loadTestResult(int testResultId) {
        TestResultEntity[] testResults = activeObjects.find(TestResultEntity.class,
                Query.select().where("ID = ?", testResultId));
        return testResults.length > 0 ? testResults[0] : null;
    }
}
