/*
 * Manages attachment records stored through ActiveObjects together with their files on disk.
 * Writers are created stamped with the current remote user's key, and readers are built from
 * stored entities. It also finds attachments linked to a test case, a test run or a test result
 * (the last including the result's script results), deletes attachments with file cleanup and
 * change-history entries, converts temporary attachments, and clones attachments into a map from
 * old to new ids. Lookups by id go through getAttachmentEntity, which throws NotFoundException for
 * an unknown id instead of returning null.
 */
package com.briledex.testmanager.service.attachment;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briledex.testmanager.dao.TestCaseDAO;
import com.briledex.testmanager.dao.TestRunDAO;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.ChangeHistoryEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.changehistory.ChangeHistoryHandler;
import com.briledex.testmanager.model.mapper.changehistory.SaveHistory;
import com.briledex.testmanager.service.utils.QueryUtils;
import com.briledex.testmanager.service.validation.ValidationResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class AttachmentService {

    /**
     * History key for removing an attachment owned directly by a test case, plan or run. Step
     * removals build their own key that carries the step number.
     */
    private static final String ATTACHMENT = "ATTACHMENT";
    private final ActiveObjects activeObjects;

    private final UserManager userManager;

    private final AttachmentConfiguration attachmentConfiguration;

    private final DTOMapper<AttachmentEntity, Integer> dtoMapper;

    private TestCaseDAO testCaseDAO;

    private TestRunDAO testRunDAO;

    @Autowired
    public AttachmentService(@ComponentImport ActiveObjects activeObjects,
                             @ComponentImport("salUserManager") UserManager userManager,
                             AttachmentConfiguration attachmentConfiguration,
                             DTOMapper<AttachmentEntity, Integer> dtoMapper,
                             TestCaseDAO testCaseDAO,
                             TestRunDAO testRunDAO){
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.attachmentConfiguration = attachmentConfiguration;
        this.dtoMapper = dtoMapper;
        this.testCaseDAO = testCaseDAO;
        this.testRunDAO = testRunDAO;
    }

    /**
     * Passes a null MIME type, which the builder accepts because build() does not check mimeType.
     */
    public AttachmentWriter createAttachmentWriter(String fileName, InputStream inputStream) {
        return createAttachmentWriter(fileName, inputStream, null);
    }

    /**
     * The user key is read from the current remote user at call time, so a null key from
     * getRemoteUserKey() fails here with NullPointerException before the builder's own null checks
     * run.
     */
    public AttachmentWriter createAttachmentWriter(String fileName, InputStream inputStream, String mimeType) {
        return new AttachmentWriterBuilder()
                .mimeType(mimeType)
                .name(fileName)
                .inputStream(inputStream)
                .userKey(userManager.getRemoteUserKey().getStringValue())
                .configuration(attachmentConfiguration)
                .activeObjects(activeObjects)
                .build();
    }

    /**
     * Throws NotFoundException when no attachment has this id.
     */
    public AttachmentReader createAttachmentReader(int id) {
        AttachmentEntity attachmentEntity = getAttachmentEntity(id);

        return createAttachmentReader(attachmentEntity);
    }

    /**
     * The key is first resolved to an entity, and its ID is then used in the join. The DAO result
     * is dereferenced directly, so the key must resolve to a test case.
     */
    public AttachmentEntity[] getAllForTestCase(String testCaseKey) {
        TestCaseEntity testCase = testCaseDAO.getTestCaseByKey(testCaseKey, false);

        Query query = Query.select().alias(AttachmentEntity.class, "attachment")
                .alias(TestCaseEntity.class, "testCase")
                .join(TestCaseEntity.class, "testCase.ID = attachment.TEST_CASE_ID")
                .where("testCase.ID= ?", testCase.getID());

        return activeObjects.find(AttachmentEntity.class, query);
    }

    /**
     * Concatenates attachments linked directly to the result with those linked through its script
     * results, without removing duplicates. For example, 2 direct and 3 script-level attachments
     * give an array of 5.
     */
    public AttachmentEntity[] getAllForTestResult(Integer testResultId) {
        AttachmentEntity[] testResultAttachments = getTestResultAttachments(testResultId);
        AttachmentEntity[] testScriptResultAttachments = getTestScriptResultAttachments(testResultId);

        List<AttachmentEntity> allTestResultAttachments = new ArrayList<>(Arrays.asList(testResultAttachments));

        allTestResultAttachments.addAll(Arrays.asList(testScriptResultAttachments));

        // The target array is sized to the combined length, so toArray fills it rather than
        // allocating a new one.
        return allTestResultAttachments.toArray(new AttachmentEntity[testResultAttachments.length + testScriptResultAttachments.length]);
    }

    /**
     * Two-hop join (attachment to script result to test result) that finds attachments hanging off
     * any script result belonging to this test result.
     */
    private AttachmentEntity[] getTestScriptResultAttachments(Integer testResultId) {
        Query query = Query.select().alias(AttachmentEntity.class, "attachment")
                .alias(TestScriptResultEntity.class, "testScriptResult")
                .alias(TestResultEntity.class, "testResult")
                .join(TestScriptResultEntity.class, "attachment.TEST_SCRIPT_RESULT_ID = testScriptResult.ID")
                .join(TestResultEntity.class, "testResult.ID = testScriptResult.TEST_RESULT_ID")
                .where("testResult.ID = ?", testResultId);

        return activeObjects.find(AttachmentEntity.class, query);
    }

    private AttachmentEntity[] getTestResultAttachments(Integer testResultId) {
        Query query = Query.select().alias(AttachmentEntity.class, "attachment")
                .alias(TestResultEntity.class, "testResult")
                .join(TestResultEntity.class, "testResult.ID = attachment.TEST_RESULT_ID")
                .where("testResult.ID = ?", testResultId);

        return activeObjects.find(AttachmentEntity.class, query);
    }

    /**
     * On success the returned ValidationResult carries no message. A blocked deletion adds one
     * message and leaves both the row and the file untouched. Passing the id down turns on the
     * shared-name check before the file is removed.
     */
    public ValidationResult deleteAttachment(int id) {
        ValidationResult result = new ValidationResult();
        AttachmentEntity attachmentEntity = getAttachmentEntity(id);

        if(!canDelete(attachmentEntity)) {
            result.addCustomMessage("The attachment could not be deleted because it belongs to the test case step.");
            return result;
        }

        deleteAttachments(new AttachmentEntity[]{attachmentEntity}, id);

        return result;
    }

    /**
     * Attachments with no script result, or whose script result has a mapping that parses to null,
     * are deletable. Otherwise deletion is blocked when this attachment's ID appears among the
     * mapping's values. For example, a mapping of {3: 42} blocks attachment 42 but not 43.
     */
    private boolean canDelete(AttachmentEntity attachmentEntity) {
        TestScriptResultEntity testResultScript = attachmentEntity.getTestScriptResult();

        if (testResultScript == null) {
            return true;
        }

        Map<Integer, Integer> stepAttachmentsMapping = new Gson().fromJson(testResultScript.getStepAttachmentsMapping(),
                new TypeToken<Map<Integer, Integer>>(){}.getType());

        if (stepAttachmentsMapping == null) {
            return true;
        }

        return !stepAttachmentsMapping.containsValue(attachmentEntity.getID());
    }

    /**
     * Returns every other attachment (any ID except the given one) whose NAME equals fileName. The
     * caller uses an empty result to decide that the file can go.
     */
    private AttachmentEntity[] getAllAttachments(int id, String fileName) {
        Query query = Query.select().alias(AttachmentEntity.class, "attachment")
                .where("attachment.ID != ? AND attachment.NAME = ?", id, fileName);

        return activeObjects.find(AttachmentEntity.class, query);
    }

    /**
     * Bulk path: with no id, each attachment's file is deleted unconditionally.
     */
    public void deleteAttachments(AttachmentEntity[] attachmentEntities) {
        deleteAttachments(attachmentEntities, null);
    }

    /**
     * For each entity, the file is handled first, and then one history entry is written for every
     * non-null owner. An attachment with both a test case and a step therefore produces two
     * entries. The sharing test compares NAME and excludes only the attachment whose id was
     * passed.
     */
    private void deleteAttachments(AttachmentEntity[] attachmentEntities, Integer id) {
        for (AttachmentEntity attachmentEntity : attachmentEntities) {
            File attachedFile = createAttachmentReader(attachmentEntity).getAttachmentFile();

            // When deleting a single attachment, keep the file while other attachments share its name
            if (id == null || getAllAttachments(id, attachmentEntity.getName()).length == 0) {
                attachedFile.delete();
            }

            if (attachmentEntity.getTestCase() != null) {
                addChangeHistoryForAttachmentDeletion(attachmentEntity, attachmentEntity.getTestCase());
            }

            if (attachmentEntity.getTestPlan() != null) {
                addChangeHistoryForAttachmentDeletion(attachmentEntity, attachmentEntity.getTestPlan());
            }

            if (attachmentEntity.getTestRun() != null) {
                addChangeHistoryForAttachmentDeletion(attachmentEntity, attachmentEntity.getTestRun());
            }

            if (attachmentEntity.getStep() != null) {
                addChangeHistoryForAttachmentDeletion(attachmentEntity, attachmentEntity.getStep());
            }
        }

        // All rows are removed in a single call after the loop, so the history writers above still
        // read the entities' names and owners while the rows exist.
        activeObjects.delete(attachmentEntities);
    }

    /**
     * Step-level removal is recorded under the TEST_CASE source. The owning test case is found
     * through the step's script. The stored index is zero-based and shown one-based, so index 2 is
     * written as {"step":3}.
     */
    private void addChangeHistoryForAttachmentDeletion(AttachmentEntity attachmentEntity, StepEntity step) {
        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            TestCaseEntity testCase = testCaseDAO.getTestCaseByTestScript(step.getStepByStepScript());

            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);

            int stepIndex = step.getIndex() + 1;

            handler.addNewHistoryItem("TEST_SCRIPT.STEP.ATTACHMENT.REMOVED {\"step\":" + stepIndex + "}", attachmentEntity.getName(), null);

            // Requires a logged-in remote user, because getRemoteUser() is dereferenced without a
            // check; the other overloads do the same.
            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE,
                    userManager.getRemoteUser().getUserKey().toString(),
                    testCase);
        }
    }

    private void addChangeHistoryForAttachmentDeletion(AttachmentEntity attachmentEntity, TestCaseEntity testCase) {
        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);

            handler.addNewHistoryItem(ATTACHMENT, attachmentEntity.getName(), null);

            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_CASE,
                    userManager.getRemoteUser().getUserKey().toString(),
                    testCase);
        }
    }

    /**
     * Records the removal against the test plan with the TEST_PLAN source.
     */
    private void addChangeHistoryForAttachmentDeletion(AttachmentEntity attachmentEntity, TestPlanEntity testPlan) {
        if (TestCaseEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);

            handler.addNewHistoryItem(ATTACHMENT, attachmentEntity.getName(), null);

            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_PLAN,
                    userManager.getRemoteUser().getUserKey().toString(),
                    testPlan);
        }
    }

    private void addChangeHistoryForAttachmentDeletion(AttachmentEntity attachmentEntity, TestRunEntity testRun) {
        if (TestRunEntity.class.isAnnotationPresent(SaveHistory.class)) {
            ChangeHistoryHandler handler = new ChangeHistoryHandler(activeObjects, ChangeHistoryEntity.HistoryType.ATTACHMENT);

            handler.addNewHistoryItem(ATTACHMENT, attachmentEntity.getName(), null);

            handler.saveChangeHistory(ChangeHistoryEntity.HistorySource.TEST_RUN,
                    userManager.getRemoteUser().getUserKey().toString(),
                    testRun);
        }
    }

    /**
     * Each map is turned into an AttachmentEntity through dtoMapper and handed to one
     * AttachmentConversor shared across the whole loop. An empty list does nothing.
     */
    public void convertTemporaryAttachments(List<Map<String, Object>> temporaryAttachments) {
        AttachmentConversor attachmentConversor = new AttachmentConversor(attachmentConfiguration);

        for(Map<String, Object> temporaryAttachment : temporaryAttachments) {
            AttachmentEntity attachmentEntity = dtoMapper.mapFields(AttachmentEntity.class, temporaryAttachment);
            attachmentConversor.convertFromTemporary(attachmentEntity);
        }
    }

    /**
     * An empty id list returns an empty map without querying. Ids that match no row simply have no
     * entry in the map. The result maps each source ID to its clone's ID, for example {12=57}.
     */
    public Map<Integer,Integer> cloneAttachments (List<Integer> attachmentIds, int projectId) {
        HashMap<Integer, Integer> cloneMap = new HashMap<>();
        if (attachmentIds.isEmpty()) {
            return cloneMap;
        }

        AttachmentEntity[] attachmentEntities =
                QueryUtils.findUsingPartition(activeObjects, AttachmentEntity.class, "ID", attachmentIds);

        AttachmentConversor attachmentConversor = new AttachmentConversor(attachmentConfiguration);

        for (AttachmentEntity attachmentEntity : attachmentEntities) {
            // A blank row is created before the file copy. An IOException from the conversor
            // aborts the whole loop as a RuntimeException, so entries mapped earlier are not
            // returned.
            AttachmentEntity clonedAttachmentEntity = activeObjects.create(AttachmentEntity.class, new DBParam[0]);
            try {
                attachmentConversor.cloneAttachment(attachmentEntity, clonedAttachmentEntity, projectId);
                cloneMap.put(attachmentEntity.getID(), clonedAttachmentEntity.getID());
            } catch (IOException e) {
                throw new RuntimeException("There was an error cloning attachments.", e);
            }
        }

        return cloneMap;
    }

    /**
     * Reader built from the entity and the shared configuration; deleteAttachments uses it only to
     * locate the stored file.
     */
    private AttachmentReader createAttachmentReader(AttachmentEntity attachmentEntity) {
        return new AttachmentReaderBuilder()
                .entity(attachmentEntity)
                .configuration(attachmentConfiguration)
                .build();
    }

    /**
     * activeObjects.get yields null for a missing id, which is turned into NotFoundException here
     * so callers never receive null.
     */
    private AttachmentEntity getAttachmentEntity(int id) {
        AttachmentEntity attachmentEntity = activeObjects.get(AttachmentEntity.class, id);

        if(attachmentEntity == null) {
            throw new NotFoundException("Attachment not found with id " + id);
        }

        return attachmentEntity;
    }

    /**
     * Same pattern as getAllForTestCase: the key must resolve to a run, whose ID is then used in
     * the join.
     */
    public AttachmentEntity[] getAllForTestRun(String testRunKey) {
        TestRunEntity testRun = testRunDAO.getTestRunByKey(testRunKey);

        Query query = Query.select().alias(AttachmentEntity.class, "attachment")
                .alias(TestRunEntity.class, "testRun")
                .join(TestRunEntity.class, "testRun.ID = attachment.TEST_RUN_ID")
                .where("testRun.ID= ?", testRun.getID());

        return activeObjects.find(AttachmentEntity.class, query);
    }
}
