/*
 * Reassigns saved filters from one user key to another. A single UPDATE sets SAVED_FILTER.owner to
 * the target value wherever it equals the source value. Failures are not thrown; they are logged
 * and added as a message to the returned ErrorCollection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedFilterHandler {

    private static final Logger log = LoggerFactory.getLogger(SavedFilterHandler.class);

    /**
     * Updates userKey in SavedFilter table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // Only the owner column is touched. Filters owned by any other key are left as they
            // are, and no match is not an error.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.SAVED_FILTER)
                    .set(TQLTables.SAVED_FILTER.owner(), propertyChangeParameter.getTarget())
                    .where(TQLTables.SAVED_FILTER.owner().eq(propertyChangeParameter.getSource()))
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on SavedFilterEntity");
            errorCollection.addErrorMessage("Failed to update Saved Filters");
        }


        return errorCollection;

    }
}
