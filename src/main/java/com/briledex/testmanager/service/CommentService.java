/*
 * Saves, deletes and lists comments stored in Active Objects. A comment belongs to a test case,
 * test plan or test run through a foreign-key column, and listing filters on that column and
 * orders by creation time. Saved comments are returned as field maps built by EntityMapper.
 */
package com.briledex.testmanager.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.briledex.testmanager.model.activeobjects.CommentEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static net.java.ao.Query.select;

@Component
@Transactional
public class CommentService {

    private final ActiveObjects activeObjects;
    private final DTOMapper<CommentEntity, Integer> dtoMapper;

    @Autowired
    public CommentService(@ComponentImport ActiveObjects activeObjects, DTOMapper<CommentEntity, Integer> dtoMapper) {
        this.activeObjects = activeObjects;
        this.dtoMapper = dtoMapper;
    }

    public Map<String, Object> saveComment(Map<String, Object> commentFields) {
        // The DTOMapper builds the stored entity from the field map, which is then mapped back so
        // the caller receives its stored fields.
        CommentEntity commentEntity = dtoMapper.mapFields(CommentEntity.class, commentFields);

        return new EntityMapper().mapFields(commentEntity);
    }

    public void delete(int commentId) {
        // An unknown id fails in the lookup, so nothing is deleted.
        CommentEntity comment = findCommentById(commentId);

        activeObjects.delete(comment);
    }

    public List<Map<String, Object>> getTestCaseComments(int testCaseId) {
        return getComments("TEST_CASE_ID", testCaseId);
    }

    public List<Map<String, Object>> getTestPlanComments(int testPlanId) {
        return getComments("TEST_PLAN_ID", testPlanId);
    }

    public List<Map<String, Object>> getTestRunComments(int testRunId) {
        return getComments("TEST_RUN_ID", testRunId);
    }

    private List<Map<String, Object>> getComments(String entityType, int entityId) {
        // The column name is concatenated into the SQL and comes only from the three fixed callers
        // above; the id is bound as a parameter, and comments come back oldest first.
        CommentEntity[] commentEntities = activeObjects.find(CommentEntity.class,
                select().where(entityType + " = ?", entityId).order("CREATED_ON"));

        return new EntityMapper().mapAll(commentEntities);
    }

    private CommentEntity findCommentById(int commentId) {
        // Taking element 0 of an empty result throws ArrayIndexOutOfBoundsException when no
        // comment has this id.
        return activeObjects.find(CommentEntity.class, select().where("ID = ?", commentId))[0];
    }
}
