/*
 * Moves comment authorship from one user key to another. Two batched UPDATE statements rewrite
 * COMMENT.createdBy and COMMENT.updatedBy wherever each equals the source value, and both run in
 * one execute call. A RuntimeException is logged and becomes an error message in the returned
 * collection.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentHandler {

    private static final Logger log = LoggerFactory.getLogger(CommentHandler.class);

    /**
     * Updates userKey in Comment table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // The two columns are matched independently. For example, a comment created by the
            // source user but last updated by someone else changes only createdBy.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.COMMENT)
                    .set(TQLTables.COMMENT.createdBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.COMMENT.createdBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .set(TQLTables.COMMENT.updatedBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.COMMENT.updatedBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on CommentEntity");
            errorCollection.addErrorMessage("Failed to update Comments");
        }

        return errorCollection;

    }
}
