/*
 * Moves test case ownership and authorship from one user key to another. Three batched UPDATE
 * statements rewrite TEST_CASE.owner, createdBy and updatedBy wherever each equals the source
 * value, all executed together in one database run. A RuntimeException is logged and turned into a
 * message in the returned ErrorCollection rather than thrown.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseHandler {

    private static final Logger log = LoggerFactory.getLogger(TestCaseHandler.class);

    /**
     * Updates userKey in TestCase table
     * <p>
     * Solution: Replace userKey
     */
    public static ErrorCollection execute(DatabaseAccessor databaseAccessor, PropertyChangeParameter propertyChangeParameter) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        try {
            // The three columns are matched independently. For example, a test case owned by the
            // source user but created and updated by others changes only owner.
            databaseAccessor.run(databaseConnection -> databaseConnection.update(TQLTables.TEST_CASE)
                    .set(TQLTables.TEST_CASE.owner(), propertyChangeParameter.getTarget())
                    .where(TQLTables.TEST_CASE.owner().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .set(TQLTables.TEST_CASE.createdBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.TEST_CASE.createdBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .set(TQLTables.TEST_CASE.updatedBy(), propertyChangeParameter.getTarget())
                    .where(TQLTables.TEST_CASE.updatedBy().eq(propertyChangeParameter.getSource()))
                    .addBatch()
                    .execute());
        } catch (RuntimeException e) {
            log.warn("Failed to update userKey on TestCaseEntity");
            errorCollection.addErrorMessage("Failed to update Test Cases");
        }
        return errorCollection;
    }
}
