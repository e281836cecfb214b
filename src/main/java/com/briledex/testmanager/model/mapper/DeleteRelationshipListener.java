/*
 * Subclasses override onDelete; it receives the id of the entity about to be deleted and the
 * ActiveObjects instance for their own queries.
 */
package com.briledex.testmanager.model.mapper;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Runs before an entity marked with {@link DeleteEntityOnSettingNull} is deleted, to remove the
 * rows that refer to it. Built through its no-argument constructor for each deletion; this base
 * removes nothing.
 */
public class DeleteRelationshipListener {

    public void onDelete(Object entityId, ActiveObjects activeObjects) {
    }
}
