/*
 * Attaches uploaded files to test-script steps and records the addition in the owning test case's
 * change history. A step is found either by entity id or by test case key plus step index; the key
 * form resolves the step, then delegates to the id form. The attachment is persisted for the test
 * case's project, linked to the step, and returned as a field map, optionally cut down to
 * requested fields.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.util.Arrays;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class StepService {
    private ActiveObjects ao;
    private TestCaseDAO testCaseDAO;
    private UserManager userManager;

    @Inject
    public StepService(@ComponentImport ActiveObjects ao, TestCaseDAO testCaseDAO,
                       @ComponentImport("salUserManager") UserManager userManager) {
        this.ao = ao;
        this.testCaseDAO = testCaseDAO;
        this.userManager = userManager;
    }

    /**
     * The owning test case comes from the step's script via the DAO and supplies the project id
     * the writer stores the file under. History is written only while TestCaseEntity carries
     * SaveHistory; its message uses a 1-based step number, so stored index 0 is recorded as
     * "step":1, with no old value and the attachment name as new value.
     */
    public Map<String, Object> attachFileToStep(Integer stepId, AttachmentWriter attachmentWriter, String attachmentFields) {
        StepEntity step = ao.get(StepEntity.class, stepId);
        TestCaseEntity testCase = testCaseDAO.getTestCaseByTestScript(step.getStepByStepScript());

        AttachmentEntity attachmentEntity = attachmentWriter.persist(testCase.getProjectId());

        attachmentEntity.setStep(step);
        attachmentEntity.save();

        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(ao, ChangeHistoryEntity.HistoryType.ATTACHMENT);

            int stepIndex = step.getIndex() + 1;
            handler.addNewHistoryItem("TEST_SCRIPT.STEP.ATTACHMENT.ADDED {\"step\":" + stepIndex + "}", null, attachmentEntity.getName());

            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE, userManager.getRemoteUser().getUserKey().toString(), testCase);
        }

        // A null field list returns every mapped field; otherwise a FieldMatcher built from the
        // string limits the output.
        return new EntityMapper()
                .filter(attachmentFields == null ? null : new FieldMatcher(attachmentFields))
                .mapFields(attachmentEntity);
    }

    /**
     * Resolves the step by key and index, then attaches through the id-based method.
     */
    public Map<String, Object> attachFileToStep(String testCaseKey, int stepIndex, AttachmentWriter attachmentWriter, String attachmentFields) {
        StepEntity stepEntity = getStepByTestCaseKeyAndStepIndex(testCaseKey, stepIndex);
        return attachFileToStep(stepEntity.getID(), attachmentWriter, attachmentFields);
    }

    /**
     * Missing and archived test cases both give NotFoundException. The test case's script is
     * expected to be step-by-step, because it is cast to StepByStepScriptEntity to read its steps.
     */
    public StepEntity getStepByTestCaseKeyAndStepIndex(String testCaseKey, int stepIndex) {

        TestCaseEntity testCase = testCaseDAO.getTestCaseByKey(testCaseKey);

        if (testCase == null || testCase.getArchived()) {
            throw new NotFoundException("Test case not found with key " + testCaseKey);
        }

        TestScriptEntity testScriptEntity =  testCase.getTestScript();

        StepEntity[] stepEntities = ((StepByStepScriptEntity) testScriptEntity).getSteps();

        // stepIndex is compared with the stored index as is, so 2 matches the step whose
        // getIndex() returns 2; if several match, findAny returns one of them.
        StepEntity stepEntity = Arrays.stream(stepEntities).filter(step -> step.getIndex() == stepIndex).findAny().orElse(null);
        if (stepEntity == null) {
            throw new NotFoundException("Step with index " + stepIndex + " was not found");
        }

        return stepEntity;
    }
}
