/*
 * Moves saved report authorship from one user key to another. Two batched UPDATE statements
 * rewrite SAVED_REPORT.createdBy and SAVED_REPORT.updatedBy wherever each equals the source value,
 * sent together by one execute call. A RuntimeException is logged and reported as a single message
 * in the returned ErrorCollection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedReportHandler {

    private static final Logger log = LoggerFactory.getLogger(SavedReportHandler.class);

    /**
     * Updates userKey in SavedReport table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // Each statement filters on its own column. For example, a report created by the
            // source user but last updated by someone else changes only createdBy.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.SAVED_REPORT)
                    .set(TQLTables.SAVED_REPORT.createdBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.SAVED_REPORT.createdBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .set(TQLTables.SAVED_REPORT.updatedBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.SAVED_REPORT.updatedBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on SavedReportEntity");
            errorCollection.addErrorMessage("Failed to update Saved Reports");
        }

        return errorCollection;
    }
}
