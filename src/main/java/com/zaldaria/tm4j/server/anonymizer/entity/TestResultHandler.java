/*
 * Replaces a source user key with a target key in the createdBy, updatedBy, userKey and assignedTo
 * columns of the test result table. execute builds one update clause, adds a batch entry per
 * column, and runs them together inside the database accessor. A RuntimeException is caught,
 * logged at warn level and added as an error message, so callers check the returned collection
 * instead of catching.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestResultHandler {

	private static final Logger log = LoggerFactory.getLogger(TestResultHandler.class);

	/**
	     * Replacing createdBy, updatedBy, userKey, assignedTo in TestResultEntity
	     */
	    public static ErrorCollection execute(final DatabaseAccessor databaseAccessor,
	                                          final PropertyChangeParameter propertyChangeParameter) {
	        final ErrorCollection errorCollection = new SimpleErrorCollection();
	        try {
	            // The four entries match on separate columns, so a result where only assignedTo
	            // equals the source has just that column changed; the count from execute is
	            // returned by the lambda and discarded here.
	            databaseAccessor.run((DatabaseConnection databaseConnection) ->
	                     databaseConnection.update(TQLTables.TEST_RESULT)
	                        .set(TQLTables.TEST_RESULT.createdBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RESULT.createdBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_RESULT.updatedBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RESULT.updatedBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_RESULT.userKey(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RESULT.userKey().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_RESULT.assignedTo(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RESULT.assignedTo().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .execute());
	        } catch (RuntimeException runtimeException) {
	            log.warn("Failed to update userKey on TestResultEntity");
	            // The collection is returned empty when no exception occurs.
	            errorCollection.addErrorMessage("Failed to update Test Results");
	        }
	        return errorCollection;
	    }
}
