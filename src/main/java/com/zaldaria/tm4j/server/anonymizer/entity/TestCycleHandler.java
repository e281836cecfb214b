/*
 * Rewrites one user key to another in the test run table. execute first selects rows whose
 * userKeys text holds the quoted source key and queues a per-row rewrite built by replaceUserKeys.
 * It then queues updates for owner, createdBy and updatedBy, and runs all of them in one batch. A
 * RuntimeException is logged and reported through the returned ErrorCollection instead of
 * propagating.
 */
package com.zaldaria.tm4j.server.anonymizer.entity;

import com.zaldaria.tm4j.server.anonymizer.utils.PropertyChangeParameter;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.querydsl.core.Tuple;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCycleHandler {

	 private static final Logger log = LoggerFactory.getLogger(TestCycleHandler.class);

	    /**
	     * Replacing owner, createdBy, updatedBy in TestRunEntity
	     * Test Run have as well added userKeys list of users, field to be updated. Userkey have array
	     */
	    public static ErrorCollection execute(final DatabaseAccessor databaseAccessor,
	                                          final PropertyChangeParameter propertyChangeParameter) {
	        final ErrorCollection errorCollection = new SimpleErrorCollection();
	        try {
	            databaseAccessor.run((DatabaseConnection databaseConnection) -> {
	                // One clause serves every batch entry below: each addBatch stores the
	                // preceding set and where as its own statement, so nothing is written until
	                // execute.
	                SQLUpdateClause update = databaseConnection.update(TQLTables.TEST_RUN);

	                // Wrapping the source in double quotes keeps a key such as bob from matching
	                // inside "bobby"; the selected rows still pass through the stricter regex in
	                // replaceUserKeys.
	                List<Tuple> testRun = databaseConnection.select(TQLTables.TEST_RUN.id(), TQLTables.TEST_RUN.userKeys())
	                    .from(TQLTables.TEST_RUN)
	                    .where(TQLTables.TEST_RUN.userKeys().contains("\"" + propertyChangeParameter.getSource() + "\""))
	                    .fetch();

	                testRun.stream().forEach(tuple -> update.set(TQLTables.TEST_RUN.userKeys(),
	                    replaceUserKeys(tuple.get(TQLTables.TEST_RUN.userKeys()), propertyChangeParameter.getSource(), propertyChangeParameter.getTarget()))
	                    .where(TQLTables.TEST_RUN.id().eq(tuple.get(TQLTables.TEST_RUN.id())))
	                    .addBatch());

	                // Each column gets a separate entry, so a row whose owner is the source but
	                // whose createdBy is not has only its owner changed.
	                update.set(TQLTables.TEST_RUN.owner(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RUN.owner().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_RUN.createdBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RUN.createdBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch()
	                        .set(TQLTables.TEST_RUN.updatedBy(), propertyChangeParameter.getTarget())
	                        .where(TQLTables.TEST_RUN.updatedBy().eq(propertyChangeParameter.getSource()))
	                        .addBatch();

	                // With no matching userKeys rows, only the three column updates run.
	                return update.execute();
	            });
	        } catch (RuntimeException runtimeException) {
	            log.warn("Failed to update userKey on TestCycleEntity");
	            // A successful run returns the collection empty, so callers detect failure only by
	            // checking it for messages.
	            errorCollection.addErrorMessage("Failed to update Test Cycles");
	        }
	        return errorCollection;
	    }

	    public static String replaceUserKeys(String userKeys, String original, String target){
	        if (userKeys == null){
	            return null;
	        }
	        // The lookbehind needs a space or [ and then a quote before the key, and the lookahead
	        // needs a quote and then a comma or ], so only whole entries change; quoting makes
	        // regex and $ characters literal. For example, ["alice", "bob"] with bob to x gives
	        // ["alice", "x"], while ["alice","bob"] stays unchanged because a comma directly
	        // precedes the quote.
	        return userKeys.replaceAll("(?<=[\\s\\[]\")" + Pattern.quote(original) +
	            "(?=\",|\"])", Matcher.quoteReplacement(target));
	    }
}
