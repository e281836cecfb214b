/*
 * Moves folder authorship from one user key to another. Two batched UPDATE statements rewrite
 * FOLDER.createdBy and FOLDER.updatedBy wherever each equals the source value, executed together
 * in one database run. A RuntimeException is caught and logged, and it is reported as a single
 * message in the returned ErrorCollection instead of propagating.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderHandler {

    private static final Logger log = LoggerFactory.getLogger(FolderHandler.class);

    /**
     * Updates userKey in Folder table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // Creator and last updater are matched separately. A folder created by the source user
            // but updated by another changes only createdBy, and vice versa.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.FOLDER)
                    .set(TQLTables.FOLDER.createdBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.FOLDER.createdBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .set(TQLTables.FOLDER.updatedBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.FOLDER.updatedBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on FolderEntity");
            errorCollection.addErrorMessage("Failed to update Folders");
        }


        return errorCollection;
    }
}
