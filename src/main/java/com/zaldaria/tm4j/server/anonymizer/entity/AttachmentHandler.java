/*
 * Moves attachment ownership from one user key to another. A single SQL UPDATE sets
 * ATTACHMENT.userKey to the target value wherever it equals the source value. Failures are not
 * thrown: a RuntimeException raised during the database run is logged and turned into an error
 * message, so callers must inspect the returned ErrorCollection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentHandler {

    private static final Logger log = LoggerFactory.getLogger(AttachmentHandler.class);

    /**
     * Updates userKey in Attachment table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // Only rows whose userKey equals the source are changed. If no row matches, the
            // statement affects zero rows and no error message is added.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.ATTACHMENT)
                    .set(TQLTables.ATTACHMENT.userKey(), propertyChangeParameter.getTarget())
                    .where(TQLTables.ATTACHMENT.userKey().eq(propertyChangeParameter.getSource()))
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on AttachmentEntity");
            // The collection stays empty unless this branch runs, so an empty result means the
            // update completed without a RuntimeException.
            errorCollection.addErrorMessage("Failed to update Attachments");
        }


        return errorCollection;

    }
}
