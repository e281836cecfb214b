/*
 * Moves user-specific permissions from one user key to another by rewriting PERMISSION.parameter
 * to the target value. A row is changed only when its parameter equals the source value and its
 * type is USER. A RuntimeException is logged and reported through the returned ErrorCollection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionHandler {

    private static final Logger log = LoggerFactory.getLogger(PermissionHandler.class);

    /**
     * Updates userKey of user permissions in Permission table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // The parameter column is shared by all permission types. The USER type condition
            // stops a permission of another type from changing just because its parameter happens
            // to equal the source text.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.PERMISSION)
                    .set(TQLTables.PERMISSION.parameter(), propertyChangeParameter.getTarget())
                    .where(TQLTables.PERMISSION.parameter().eq(propertyChangeParameter.getSource())
                            .and(TQLTables.PERMISSION.type().eq(PermissionEntity.PermissionType.USER.toString())))
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on PermissionEntity");
            errorCollection.addErrorMessage("Failed to update Permissions");
        }


        return errorCollection;

    }
}
