/*
 * Upgrade step for model version 77 that copies each test script result's test result id onto the
 * trace links that point to that script result. It works on the database through QueryDSL instead
 * of through entity objects. The step borrows the EntityManager from one loaded trace link and
 * takes a JDBC connection from its provider. With autocommit off, it streams the matching pairs,
 * updates them in batches, and commits once at the end. Any exception rolls back and is rethrown.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.api.querydsl.stream.StreamingQueryFactory;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.querydsl.core.Tuple;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.Query;

/**
 * Upgrade task to set test result id to trace link with test script result. This works with the database at
 * JDBC level.
 */
public class UT_77_SetTestResultIdToTraceLinkWithTestScriptResult implements ActiveObjectsUpgradeTask {
	private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_77_SetTestResultIdToTraceLinkWithTestScriptResult.class);

	/**
	 * Both fields are set once by the constructor and only read by upgrade.
	 */
	private DatabaseConnectionConverter databaseConnectionConverter;
	private StreamingQueryFactory streamingQueryFactory;

	public UT_77_SetTestResultIdToTraceLinkWithTestScriptResult(final DatabaseConnectionConverter databaseConnectionConverter,
																final StreamingQueryFactory streamingQueryFactory) {
		this.databaseConnectionConverter = databaseConnectionConverter;
		this.streamingQueryFactory = streamingQueryFactory;
	}

	@Override
	public ModelVersion getModelVersion() {
		return ModelVersion.valueOf("77");
	}

	@Override
	public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
		log.start();

		// A null result means no trace link has a test script result, so the whole database
		// section is skipped. Only the end log entry is written.
		EntityManager entityManager = loadEntityManager(ao);
		if (entityManager != null) {
			DatabaseConnection connection = null;
			try {
				// The provider's raw JDBC connection is wrapped so that QueryDSL queries and
				// updates run on it.
				connection = databaseConnectionConverter.convert(entityManager.getProvider().getConnection());

				//start transaction
				connection.setAutoCommit(false);

				log.debug("Loading trace links for test script results....");
				// The lambda needs an effectively final variable. The connection variable is
				// assigned twice, so this copy is captured instead.
				DatabaseConnection queryConnection = connection;
				List<Tuple> traceLinks = new ArrayList<>();
				// The inner join keeps only trace links that have a script result. Each tuple
				// holds the trace link id and the script result's test result id, and all tuples
				// are held in memory.
				streamingQueryFactory.stream(
						connection, () -> queryConnection
								.select(TQLTables.TRACE_LINK.id(), TQLTables.TEST_SCRIPT_RESULT.testResultId())
								.from(TQLTables.TRACE_LINK)
								.innerJoin(TQLTables.TRACE_LINK.testScriptResult(), TQLTables.TEST_SCRIPT_RESULT)
								).forEach(o -> traceLinks.add((Tuple) o));
				log.debug(traceLinks.size() + " trace links loaded");

				// update trace links
				DatabaseConnection updateConnection = connection;
				// The updates are sent in chunks of at most 5000. For example, 12000 tuples become
				// chunks of 5000, 5000 and 2000, which means three execute calls, each carrying
				// one batch.
				Lists.partition(traceLinks, 5000).stream().forEach(list -> {
					SQLUpdateClause updateClause = updateConnection.update(TQLTables.TRACE_LINK);
					// Each tuple adds one set and one where on its own trace link id, and addBatch
					// closes that entry.
					list.forEach(tl -> updateClause.set(TQLTables.TRACE_LINK.testResultId(), tl.get(TQLTables.TEST_SCRIPT_RESULT.testResultId()))
							.where(TQLTables.TRACE_LINK.id().eq(tl.get(TQLTables.TRACE_LINK.id()))).addBatch());
					updateClause.execute();
				});

				// commit
				log.debug("Committing test script results trace links");
				// The commit runs only after all chunks have executed without error.
				connection.commit();
			} catch (Exception e) {
				log.debug("Exception while upgrading trace links for test script results: " + e);
				if (connection != null) {
					// Because autocommit is off, the rollback undoes every chunk already executed.
					// If the connection was never obtained, there is nothing to roll back.
					connection.rollback();
				}
				// Wrapping the exception makes the upgrade fail instead of silently going on.
				throw new RuntimeException(e);
			}
			//success
			log.debug("SUCCESS: Trace links for test script results migration");
		}

		log.end();
	}

	/**
	 * Loads the EntityManager
	 */
	private EntityManager loadEntityManager(ActiveObjects ao) {
		// The migrate call runs first so that the TEST_SCRIPT_RESULT_ID column exists before it is
		// queried.
		ao.migrate(TraceLinkEntity.class);

		//loads the EntityManager by fetching one trace link that has a test script result
		TraceLinkEntity[] traceLinks = ao.find(TraceLinkEntity.class, Query.select().where("TEST_SCRIPT_RESULT_ID IS NOT NULL").limit(1));
		// One row is enough, because only its EntityManager is used. An empty result returns null.
		if (traceLinks.length > 0) {
			return traceLinks[0].getEntityManager();
		}
		return null;
	}

}
