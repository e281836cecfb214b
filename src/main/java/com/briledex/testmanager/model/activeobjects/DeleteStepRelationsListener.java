/*
 * When a step is deleted, removes the custom field values, step parameters and attachments whose
 * STEP_ID equals the step's id. Each group is fetched with its own query and deleted in one bulk
 * call, and no state is shared between the three helpers.
 */
package com.briledex.testmanager.model.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.briledex.testmanager.model.mapper.DeleteRelationshipListener;

import net.java.ao.Query;

/**
 * Listener for DELETE operations of {@link StepEntity}
 *
 */
public class DeleteStepRelationsListener extends DeleteRelationshipListener {

    @Override
    public void onDelete(Object entityId, ActiveObjects activeObjects) {

        // The three deletes work on separate tables keyed by STEP_ID, so none of them depends on
        // another having run first.
        this.deleteCustomFieldValues(entityId, activeObjects);

        this.deleteParameters(entityId, activeObjects);

        this.deleteAttachments(entityId, activeObjects);
    }

    /**
     * entityId is bound unchanged as the STEP_ID parameter, so it must be a value that column
     * accepts.
     */
    private void deleteAttachments(Object entityId, ActiveObjects activeObjects) {
        AttachmentEntity[] attachments = activeObjects.find(AttachmentEntity.class, Query.select().where("STEP_ID = ?", entityId));
        activeObjects.delete(attachments);
    }

    private void deleteParameters(Object entityId, ActiveObjects activeObjects) {
        StepParameterEntity[] stepParameterEntities = activeObjects.find(StepParameterEntity.class, Query.select().where("STEP_ID = ?", entityId));
        activeObjects.delete(stepParameterEntities);
    }

    private void deleteCustomFieldValues(Object entityId, ActiveObjects activeObjects) {
        CustomFieldValueEntity[] customFieldValueEntities = activeObjects.find(CustomFieldValueEntity.class, Query.select().where("STEP_ID = ?", entityId));
        activeObjects.delete(customFieldValueEntities);
    }
}
