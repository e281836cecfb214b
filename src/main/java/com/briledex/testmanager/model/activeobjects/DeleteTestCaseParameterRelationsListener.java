/*
 * When a test case parameter is deleted, fetches every step parameter whose TEST_CASE_PARAMETER_ID
 * equals its id and deletes them all in one call.
 */
package com.briledex.testmanager.model.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.mapper.DeleteRelationshipListener;

import net.java.ao.Query;

/**
 * Listener for DELETE operations of {@link TestCaseParameterEntity}
 *
 */
public class DeleteTestCaseParameterRelationsListener extends DeleteRelationshipListener {

    @Override
    public void onDelete(Object entityId, ActiveObjects activeObjects) {
        // The rows are loaded as entities before the delete rather than removed by raw SQL.
        StepParameterEntity[] stepParameterEntities = activeObjects.find(StepParameterEntity.class,
                Query.select().where("TEST_CASE_PARAMETER_ID = ?", entityId));
        activeObjects.delete(stepParameterEntities);
    }
}
