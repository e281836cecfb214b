/*
 * Moves change history records from one user key to another. A single UPDATE sets
 * CHANGE_HISTORY.userKey to the target value wherever it equals the source value. A
 * RuntimeException from the database run is caught, logged and reported as one message in the
 * returned ErrorCollection instead of being thrown.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeHistoryHandler {

    private static final Logger log = LoggerFactory.getLogger(ChangeHistoryHandler.class);

    /**
     * Updates userKey in ChangeHistory table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // A plain equality match on userKey. Rows holding any other key, including the target
            // itself, are left unchanged, and zero matches is not treated as an error.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.CHANGE_HISTORY)
                    .set(TQLTables.CHANGE_HISTORY.userKey(), propertyChangeParameter.getTarget())
                    .where(TQLTables.CHANGE_HISTORY.userKey().eq(propertyChangeParameter.getSource()))
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on ChangeHistoryEntity");
            errorCollection.addErrorMessage("Failed to update Change History");
        }


        return errorCollection;

    }
}
