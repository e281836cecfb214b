/*
 * Looks up a step either by its own id or by its parent test result id and position, and hands a
 * step's field map to the DTO mapper only after checking that the step exists. Both attach paths
 * persist the file under the project of the step's parent result, then link the attachment to the
 * step, save it again and return its mapped fields. The batch update repeats the single update for
 * each map in list order, so an exception from any map stops the maps after it.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.mapper.rule.FieldMatcher;
import com.briledex.testmanager.model.rules.TestResultRules;
import com.briledex.testmanager.service.attachment.AttachmentWriter;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static net.java.ao.Query.select;

/**
 * Updates test script results (steps) and attaches files to them; each call runs in one
 * ActiveObjects transaction.
 */
@Component
@Transactional
public class ActiveObjectsTestScriptResultService implements TestScriptResultService {

    /**
     * Used both for direct lookups by id and for the step queries by parent result and index.
     */
    private final ActiveObjects activeObjects;

    private final DTOMapper dtoMapper;

    /**
     * Resolves a project id from a test result; here it is always given the step's parent result.
     */
    private final TestResultRules testResultRules;

    @Autowired
    public ActiveObjectsTestScriptResultService(@ComponentImport ActiveObjects activeObjects,
                                                DTOMapper dtoMapper,
                                                TestResultRules testResultRules) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
        this.testResultRules = testResultRules;
    }

    @Override
    public void updateTestScriptResult(int id, Map<String, Object> testScriptResultFields) {
        TestScriptResultEntity testScriptResultEntity = activeObjects.get(TestScriptResultEntity.class, id);
        if (testScriptResultEntity == null) {
            throw new NotFoundException("The test script result with id " + id + " doesn't exists.");
        }
        // The id parameter is used only for the existence check; the mapper receives only the
        // fields map.
        dtoMapper.mapFields(TestScriptResultEntity.class, testScriptResultFields);
    }

    @Override
    public void updateTestScriptResults(List<Map<String, Object>> testScriptResultsFields) {
        // An empty list does nothing, and maps before a failing one have already been passed to
        // the mapper when the loop stops.
        for (Map<String, Object> testScriptResultFields : testScriptResultsFields) {
            // Each map must carry an Integer "id"; a missing id fails when unboxed to int.
            updateTestScriptResult((Integer)testScriptResultFields.get("id"), testScriptResultFields);
        }
    }

    @Override
    public Map<String, Object> attachFileToTestScriptResult(int id, AttachmentWriter attachmentWriter) {
        TestScriptResultEntity testScriptResultEntity = activeObjects.get(TestScriptResultEntity.class, id);
        if (testScriptResultEntity == null)
            throw new NotFoundException("Test result not found with id " + id);

        // The attachment's project comes from the step's parent test result.
        Integer projectId = testResultRules.getProjectIdForTestResult(testScriptResultEntity.getTestResult());
        // The writer creates the attachment under the project before the step link is set, which
        // is why the entity is saved again after setTestScriptResult.
        AttachmentEntity attachmentEntity = attachmentWriter.persist(projectId);
        attachmentEntity.setTestScriptResult(testScriptResultEntity);
        attachmentEntity.save();

        // Unlike the overload that takes a fields string, no filter is applied here, so every
        // mapped attachment field is returned.
        return new EntityMapper().mapFields(attachmentEntity);
    }

    @Override
    public Map<String, Object> attachFileToTestScriptResult(int testResultId, int stepIndex, AttachmentWriter attachmentWriter, String fields) {
        // When no step matches, getTestScriptResult throws NotFoundException with the step index
        // and result id.
        TestScriptResultEntity testScriptResultEntity = getTestScriptResult(testResultId, stepIndex);
        if (testScriptResultEntity == null)
            throw new NotFoundException("Test result not found with id " + testResultId);

        // The step is located by its parent result and index, not by its own id.
        Integer projectId = testResultRules.getProjectIdForTestResult(testScriptResultEntity.getTestResult());
        AttachmentEntity attachmentEntity = attachmentWriter.persist(projectId);
        attachmentEntity.setTestScriptResult(testScriptResultEntity);
        attachmentEntity.save();

        // A null fields string means no filter, so the whole attachment map is returned.
        return new EntityMapper()
                .filter(fields == null ? null : new FieldMatcher(fields))
                .mapFields(attachmentEntity);
    }

    @Override
    public TestScriptResultEntity getTestScriptResult(int testResultId, int stepIndex) {
        TestScriptResultEntity[] testScriptResultEntities;
        // For example, stepIndex 0 with result 12 matches rows of result 12 whose INDEX is 0 or
        // NULL, while stepIndex 3 matches only rows whose INDEX is exactly 3.
        if (stepIndex == 0) {
            // the first step may be stored without an index
            testScriptResultEntities = activeObjects.find(TestScriptResultEntity.class,
                    select().where("TEST_RESULT_ID = ? AND (INDEX = 0 OR INDEX IS NULL)", testResultId));
        } else {
            testScriptResultEntities = activeObjects.find(TestScriptResultEntity.class,
                    select().where("TEST_RESULT_ID = ? AND INDEX = ?", testResultId, stepIndex));
        }

        // No match throws NotFoundException; if several steps match, the first one returned is
        // used.
        if (testScriptResultEntities.length == 0) {
            throw new NotFoundException("Step not found with index " + stepIndex + " and test result id " + testResultId);
        }

        return testScriptResultEntities[0];
    }
}
