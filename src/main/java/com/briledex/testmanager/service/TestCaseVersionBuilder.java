/*
 * Copies one stored test case into a new latest version in the ActiveObjects store. A caller
 * constructs the builder with the source version, calls buildNewVersion once and reads the new
 * entity from getResult, which is null before the build. buildNewVersion first clears the latest
 * flag on every version of the key, then creates the new row and copies related rows in a fixed
 * order. Parameters come before the script so that step parameters can point at the copies, and
 * the script is attached before test data, custom fields, links and attachments are copied. The
 * source rows are only read, apart from their latest flag.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.BDDScriptEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.ConfluencePageLinkEntity;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.StepParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.model.activeobjects.TestDataEntity;
import com.briledex.testmanager.model.activeobjects.TestDataEntryEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.utils.DateUtils;
import com.briledex.testmanager.utils.StepsUtils;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

/**
 * Builds the next version of a test case. Every version shares the key; the new one gets the
 * highest major version of the key plus one and becomes the only latest version. It starts as a
 * copy of the given version: fields, labels, script with its steps, parameters, test data, custom
 * fields, links and attachments. Results stay with the versions they were run on.
 */
public class TestCaseVersionBuilder {

    private final ActiveObjects activeObjects;
    private final TestCaseEntity testCase;
    /**
     * Null until buildNewVersion runs; getResult hands it back as is.
     */
    private TestCaseEntity result;

    public TestCaseVersionBuilder(ActiveObjects activeObjects, TestCaseEntity testCase) {
        this.activeObjects = activeObjects;
        this.testCase = testCase;
    }

    public void buildNewVersion(String userKey) {
        // Any version can be the source, so the next number comes from all versions of the key.
        TestCaseEntity[] allVersions = activeObjects.find(TestCaseEntity.class,
                Query.select().where("KEY = ?", testCase.getKey()).order("MAJOR_VERSION DESC"));
        // The source row itself matches the key, so index 0 exists, and the descending order puts
        // the highest major version there.
        Integer highestMajorVersion = allVersions[0].getMajorVersion();
        // Every version still flagged latest is cleared, not just the source, so the new row ends
        // up the only one flagged.
        for (TestCaseEntity version : allVersions) {
            if (version.getLatestVersion()) {
                version.setLatestVersion(false);
                version.save();
            }
        }

        // The new row gets its own id and shares the key and project with every other version.
        result = activeObjects.create(TestCaseEntity.class);
        result.setKey(testCase.getKey());
        result.setProjectId(testCase.getProjectId());
        result.setComponentId(testCase.getComponentId());
        // The archived state carries over, so versioning an archived test case gives an archived
        // latest version.
        result.setArchived(testCase.getArchived());
        result.setName(testCase.getName());
        result.setObjective(testCase.getObjective());
        result.setPrecondition(testCase.getPrecondition());
        result.setEstimatedTime(testCase.getEstimatedTime());
        result.setStatus(testCase.getStatus());
        result.setPriority(testCase.getPriority());
        result.setFolder(testCase.getFolder());
        result.setOwner(testCase.getOwner());
        result.setParamType(testCase.getParamType());
        // The last result status is kept equal across versions; the average time belongs to the
        // results of one version, and the new one has none yet.
        result.setLastTestResultStatus(testCase.getLastTestResultStatus());
        // Example: with versions 1, 2 and 3 and version 2 as the source, the new version is 4, not
        // 3. A null highest value starts the numbering at 1.
        result.setMajorVersion(highestMajorVersion == null ? 1 : highestMajorVersion + 1);
        result.setLatestVersion(true);
        result.setCreatedBy(userKey);
        result.setCreatedOn(DateUtils.getCurrentUTCDate());
        // The copied fields are persisted before any child row is linked to result.
        result.save();

        copyLabels();
        // The parameter copies are needed first because copyStep maps each step parameter to its
        // copy.
        Map<Integer, TestCaseParameterEntity> parameters = copyParameters();
        result.setTestScript(copyTestScript(testCase.getTestScript(), parameters));
        // Saved again because setTestScript only changes the entity in memory until save is
        // called.
        result.save();
        copyTestData();
        // A null owner means the copies attach to the new test case, not to a step.
        copyCustomFieldValues(testCase.getCustomFieldValues(), null);
        copyLinks();
        copyAttachments(testCase.getAttachments(), null);

        // One CREATE history entry is recorded for the new version after all copies are made.
        ChangeHistoryHandler historyHandler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.CREATE);
        historyHandler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE, userKey, result);
    }

    public TestCaseEntity getResult() {
        return result;
    }

    /**
     * The label rows themselves are shared; only the join rows linking them to the new version are
     * new.
     */
    private void copyLabels() {
        for (LabelEntity label : testCase.getLabels()) {
            TestCaseToLabelRelationship relationship = activeObjects.create(TestCaseToLabelRelationship.class);
            relationship.setTestCase(result);
            relationship.setLabel(label);
            relationship.save();
        }
    }

    /**
     * Returns the new parameters by the id of the parameter they copy, so step parameters can be
     * pointed at them.
     */
    private Map<Integer, TestCaseParameterEntity> copyParameters() {
        // Example: source parameter 12 copied to new row 40 gives the entry 12 -> 40, and a step
        // parameter pointing at 12 is repointed to 40.
        Map<Integer, TestCaseParameterEntity> copies = new HashMap<>();
        for (TestCaseParameterEntity parameter : testCase.getParameters()) {
            TestCaseParameterEntity copy = activeObjects.create(TestCaseParameterEntity.class);
            copy.setTestCase(result);
            copy.setName(parameter.getName());
            copy.setDefaultValue(parameter.getDefaultValue());
            copy.setIndex(parameter.getIndex());
            copy.save();
            copies.put(parameter.getID(), copy);
        }
        return copies;
    }

    /**
     * Dispatches on the concrete script type. A null or unrecognised script returns null, which
     * leaves the new test case without a script.
     */
    private TestScriptEntity copyTestScript(TestScriptEntity testScript, Map<Integer, TestCaseParameterEntity> parameters) {
        if (testScript instanceof PlainTextScriptEntity) {
            PlainTextScriptEntity copy = activeObjects.create(PlainTextScriptEntity.class);
            copy.setText(((PlainTextScriptEntity) testScript).getText());
            copy.save();
            return copy;
        }
        if (testScript instanceof BDDScriptEntity) {
            BDDScriptEntity copy = activeObjects.create(BDDScriptEntity.class);
            copy.setText(((BDDScriptEntity) testScript).getText());
            copy.save();
            return copy;
        }
        if (testScript instanceof StepByStepScriptEntity) {
            // No field of the step-by-step script row is copied; only its steps are recreated onto
            // it.
            StepByStepScriptEntity copy = activeObjects.create(StepByStepScriptEntity.class);
            StepEntity[] steps = ((StepByStepScriptEntity) testScript).getSteps();
            // The array is sorted in place so the copies are created in step order, while each
            // index value is copied unchanged.
            StepsUtils.orderStepsByIndex(steps);
            for (StepEntity step : steps) {
                copyStep(step, copy, parameters);
            }
            return copy;
        }
        return null;
    }

    private void copyStep(StepEntity step, StepByStepScriptEntity script, Map<Integer, TestCaseParameterEntity> parameters) {
        // Each step copy is created and saved before its parameters, custom fields and
        // attachments, which all reference it.
        StepEntity copy = activeObjects.create(StepEntity.class);
        copy.setStepByStepScript(script);
        copy.setIndex(step.getIndex());
        copy.setDescription(step.getDescription());
        copy.setTestData(step.getTestData());
        copy.setExpectedResult(step.getExpectedResult());
        // A call-to-test step keeps calling the same test case version.
        copy.setTestCase(step.getTestCase());
        copy.save();
        for (StepParameterEntity stepParameter : step.getStepParameters()) {
            StepParameterEntity stepParameterCopy = activeObjects.create(StepParameterEntity.class);
            stepParameterCopy.setStep(copy);
            TestCaseParameterEntity parameter = stepParameter.getTestCaseParameter();
            // A parameter missing from the map keeps the original reference, and a null parameter
            // stays null.
            stepParameterCopy.setTestCaseParameter(parameter == null ? null : parameters.getOrDefault(parameter.getID(), parameter));
            stepParameterCopy.setValue(stepParameter.getValue());
            stepParameterCopy.save();
        }
        // The step copy is passed as owner, so these rows attach to the step rather than to the
        // test case.
        copyCustomFieldValues(step.getCustomFieldValues(), copy);
        copyAttachments(step.getAttachments(), copy);
    }

    /**
     * Each data row is recreated for the new test case, and its entries are recreated under the
     * copy in their original order.
     */
    private void copyTestData() {
        for (TestDataEntity testData : testCase.getTestData()) {
            TestDataEntity copy = activeObjects.create(TestDataEntity.class);
            copy.setTestCase(result);
            copy.save();
            for (TestDataEntryEntity entry : testData.getEntries()) {
                TestDataEntryEntity entryCopy = activeObjects.create(TestDataEntryEntity.class);
                // The entry's back reference is set through setTestCaseParameter, which here takes
                // the TestDataEntity copy.
                entryCopy.setTestCaseParameter(copy);
                entryCopy.setName(entry.getName());
                entryCopy.setValue(entry.getValue());
                entryCopy.setDataSetItem(entry.getDataSetItem());
                entryCopy.setIndex(entry.getIndex());
                entryCopy.save();
            }
        }
    }

    /**
     * A null step copies onto the new test case itself.
     */
    private void copyCustomFieldValues(CustomFieldValueEntity[] customFieldValues, StepEntity step) {
        // All value columns are copied whatever the field's type, so unused columns carry over as
        // they are.
        for (CustomFieldValueEntity customFieldValue : customFieldValues) {
            CustomFieldValueEntity copy = activeObjects.create(CustomFieldValueEntity.class);
            copy.setCustomField(customFieldValue.getCustomField());
            copy.setStringValue(customFieldValue.getStringValue());
            copy.setIntValue(customFieldValue.getIntValue());
            copy.setDateValue(customFieldValue.getDateValue());
            copy.setBooleanValue(customFieldValue.getBooleanValue());
            copy.setDecimalValue(customFieldValue.getDecimalValue());
            // The owner is either the new test case or the given step copy, never both.
            if (step == null) {
                copy.setTestCase(result);
            } else {
                copy.setStep(step);
            }
            copy.save();
        }
    }

    /**
     * Issue and Confluence page links with the trace links that mirror them, and web links.
     */
    private void copyLinks() {
        // Issue links copy only the issue id, and page links only the app and page ids; the owner
        // becomes the new version.
        for (IssueLinkEntity issueLink : testCase.getIssueLinks()) {
            IssueLinkEntity copy = activeObjects.create(IssueLinkEntity.class);
            copy.setIssueId(issueLink.getIssueId());
            copy.setTestCase(result);
            copy.save();
        }
        for (ConfluencePageLinkEntity pageLink : testCase.getConfluencePageLinks()) {
            ConfluencePageLinkEntity copy = activeObjects.create(ConfluencePageLinkEntity.class);
            copy.setAppId(pageLink.getAppId());
            copy.setPageId(pageLink.getPageId());
            copy.setTestCase(result);
            copy.save();
        }
        // Trace links keep their type, issue, page and web link fields, and only the test case
        // side moves to the new version.
        for (TraceLinkEntity traceLink : testCase.getTraceLinks()) {
            TraceLinkEntity copy = activeObjects.create(TraceLinkEntity.class);
            copy.setType(traceLink.getType());
            copy.setTestCase(result);
            copy.setIssueId(traceLink.getIssueId());
            copy.setConfluencePageId(traceLink.getConfluencePageId());
            copy.setConfluenceAppId(traceLink.getConfluenceAppId());
            copy.setUrl(traceLink.getUrl());
            copy.setUrlDescription(traceLink.getUrlDescription());
            copy.save();
        }
    }

    /**
     * The copies share the stored file with the originals; deleting one attachment keeps the file
     * while another attachment of the same name remains.
     */
    private void copyAttachments(AttachmentEntity[] attachments, StepEntity step) {
        for (AttachmentEntity attachment : attachments) {
            AttachmentEntity copy = activeObjects.create(AttachmentEntity.class);
            copy.setProjectId(attachment.getProjectId());
            copy.setFileSize(attachment.getFileSize());
            copy.setUserKey(attachment.getUserKey());
            // createdOn and userKey are copied, so each copy keeps the original uploader and
            // upload time rather than those of the versioning user.
            copy.setCreatedOn(attachment.getCreatedOn());
            copy.setName(attachment.getName());
            copy.setFileName(attachment.getFileName());
            // A temporary attachment stays temporary on the copy.
            copy.setTemporary(attachment.getTemporary());
            copy.setMimeType(attachment.getMimeType());
            if (step == null) {
                copy.setTestCase(result);
            } else {
                copy.setStep(step);
            }
            copy.save();
        }
    }
}
