/*
 * Replaces a source user key with a target key in the owner, createdBy and updatedBy columns of
 * the test plan table. execute queues one batched update per column and runs them together through
 * the database accessor. A RuntimeException is logged and turned into a message in the returned
 * ErrorCollection, which stays empty on success.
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

public class TestPlanHandler {

	 private static final Logger log = LoggerFactory.getLogger(TestPlanHandler.class);

	    /**
	     * Replacing owner, createdBy, updatedBy in TestPlanEntity
	     */
	    public static ErrorCollection execute(final DatabaseAccessor databaseAccessor,
	                                          final PropertyChangeParameter propertyChangeParameter) {
	        final ErrorCollection errorCollection = new SimpleErrorCollection();
	        try {
	            databaseAccessor.run((DatabaseConnection databaseConnection) -> {
	                    // Each set and where pair becomes its own batch entry, so a plan is
	                    // changed only in the columns that held the source key.
	                    return databaseConnection.update(TQLTables.TEST_PLAN)
	                        .set(TQLTables.TEST_PLAN.owner(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_PLAN.owner().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_PLAN.createdBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_PLAN.createdBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_PLAN.updatedBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_PLAN.updatedBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .execute();
	            });
	        } catch (RuntimeException runtimeException) {
	            log.warn("Failed to update userKey on TestPlanEntity");
	            // The caller learns of the failure only through this message.
	            errorCollection.addErrorMessage("Failed to update Test Plans");
	        }
	        return errorCollection;
	    }
}
