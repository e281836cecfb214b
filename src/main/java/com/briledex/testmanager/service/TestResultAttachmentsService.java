/*
 * Copies the attachments of test case steps onto the test script results built from those steps.
 * Only script results whose source type is STEP_BY_STEP take part. All attachments of their source
 * steps are loaded in one partitioned lookup and grouped by step id. Each attachment gets a new
 * AttachmentEntity tied to the script result, and a JSON map from original id to copy id is stored
 * on that script result.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the attachments of {@link TestResultEntity} and {@link TestScriptResultEntity}
 */
@Component
public class TestResultAttachmentsService {

    private ActiveObjects ao;

    @Autowired
    public TestResultAttachmentsService(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Single-result form of the batch copy below.
     */
    public void copyAttachmentsFromTestCase(TestResultEntity testResult) {
        copyAttachmentsFromTestCases(Arrays.asList(testResult));
    }

    /**
     * Copy all attachments from Test Cases to steps of Test Case. It will fill
     * the step attachments mapping in test script results. All attachments are copied.
     *
     * @param testResults - test results from which all attachments should be copied for its steps
     */
    public void copyAttachmentsFromTestCases(List<TestResultEntity> testResults) {

        // The index is built first, so one lookup serves every script result in the batch.
        Map<Integer, List<AttachmentEntity>> attachmentsIndex = loadAttachmentsIndexedBySteps(testResults);
        filterAllValidTestScriptResults(testResults)
                .forEach(testScriptResult -> {
                    // The source script id is used as the step id key; when a step has no
                    // attachments, the script result is left untouched.
                    List<AttachmentEntity> attachmentsForTestScriptResult = attachmentsIndex.get(testScriptResult.getSourceScriptId());
                    if (attachmentsForTestScriptResult != null) {
                        Map<Integer, Integer> attachmentsMapping = new HashMap<>();
                        attachmentsForTestScriptResult.forEach(testCaseAttachment -> {
                            AttachmentEntity newAttachment = copyAttachment(testScriptResult, testCaseAttachment);
                            // For example, an original with id 10 copied as id 57 records 10 ->
                            // 57.
                            attachmentsMapping.put(testCaseAttachment.getID(), newAttachment.getID());
                        });

                        if (!attachmentsMapping.isEmpty()) {
                            // Gson writes integer map keys as strings, so {10: 57} is stored as
                            // {"10":57}; any earlier mapping on the script result is replaced.
                            testScriptResult.setStepAttachmentsMapping(
                                    new Gson().toJson(
                                            attachmentsMapping,
                                            new TypeToken<Map<Integer, Integer>>() {
                                            }.getType()));
                            testScriptResult.save();
                        }
                    }
                });
    }

    /**
     * Copies the metadata fields, keeping the original creation time and user key. The copy is
     * linked to the script result instead of a step.
     */
    private AttachmentEntity copyAttachment(TestScriptResultEntity testScriptResult, AttachmentEntity attachment) {
        AttachmentEntity newAttachment = ao.create(AttachmentEntity.class);
        newAttachment.setName(attachment.getName());
        newAttachment.setProjectId(attachment.getProjectId());
        newAttachment.setFileName(attachment.getFileName());
        newAttachment.setFileSize(attachment.getFileSize());
        newAttachment.setMimeType(attachment.getMimeType());
        newAttachment.setCreatedOn(attachment.getCreatedOn());
        newAttachment.setTemporary(attachment.getTemporary());
        newAttachment.setUserKey(attachment.getUserKey());
        newAttachment.setTestScriptResult(testScriptResult);
        newAttachment.save();
        return newAttachment;
    }

    /**
     * Flattens the script results of all given test results and keeps only STEP_BY_STEP ones. Both
     * the index and the copy loop rely on this same filter.
     */
    private List<TestScriptResultEntity> filterAllValidTestScriptResults(List<TestResultEntity> testResults) {
        return testResults.stream()
                .map(testResult -> Arrays.asList(testResult.getTestScriptResults()))
                .flatMap(Collection::stream)
                .filter(testScriptResult -> testScriptResult.getSourceScriptType() == TestScriptResultEntity.SourceType.STEP_BY_STEP)
                .collect(Collectors.toList());
    }

    /**
     * Load all attachments for all steps of all TestResults
     */
    private Map<Integer, List<AttachmentEntity>> loadAttachmentsIndexedBySteps(List<TestResultEntity> testResults) {
        // If several test results come from the same step, that step id appears more than once in
        // this list.
        List<Integer> stepIds = filterAllValidTestScriptResults(testResults).stream()
                .map(testScriptResult -> testScriptResult.getSourceScriptId())
                .collect(Collectors.toList());

        // Skips the lookup when no step-by-step results exist, so the caller's map reads all
        // return null.
        if (stepIds.isEmpty()) {
            return new HashMap<>();
        }

        AttachmentEntity[] attachments = QueryUtils.findUsingPartition(ao, AttachmentEntity.class, "STEP_ID", stepIds);
        Map<Integer, List<AttachmentEntity>> attachmentsGroupedByStepId = Arrays.stream(attachments)
                .collect(Collectors.groupingBy(a -> a.getStep().getID()));

        attachmentsGroupedByStepId.forEach((stepId, atts) -> {
            // Ascending id order makes the copies get created, and thus numbered, in the same
            // order as the originals.
            atts.sort(Comparator.comparing(a -> a.getID()));
        });
        return attachmentsGroupedByStepId;
    }

}
