/*
 * Upgrades the data model to version 91, then numbers the parameters of each test case from zero
 * into the INDEX column. All parameter rows that have a test case are read at once, ordered by
 * test case id, and walked in chunks of 1000. Each row gets one batched UPDATE by id, and each
 * chunk's batch is executed before the next chunk is built. The running counter and the current
 * test case id are instance fields, so numbering continues across chunk boundaries. Work runs on
 * one connection with auto-commit off and commits once, or rolls back and rethrows on any failure.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.google.common.collect.Lists;
import com.briledex.testmanager.model.activeobjects.TestCaseParameterEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.Query;

public class UT_91_SetIndexForParameter implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_91_SetIndexForParameter.class);
    private DatabaseConnectionConverter databaseConnectionConverter;
    // Numbering state carried across chunks so a test case split between chunks keeps counting.
    private int index;
    private int testCaseId;

    public UT_91_SetIndexForParameter(DatabaseConnectionConverter databaseConnectionConverter) {
        this.databaseConnectionConverter = databaseConnectionConverter;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("91");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.start();

        // Model version 91 introduces changes to test case parameter table and adds an index column
        ao.migrate(TestCaseParameterEntity.class);

        // This is null when the parameter table is empty; there is then nothing to number and only
        // the schema migration applies.
        EntityManager entityManager = loadEntityManager(ao);
        if (entityManager != null) {
            DatabaseConnection connection = null;
            try {
                connection = databaseConnectionConverter.convert(entityManager.getProvider().getConnection());
                // Auto-commit off keeps every executed batch pending until the single commit, so a
                // failure rolls back all chunks.
                connection.setAutoCommit(false);
                final QTestCaseParameterEntityForSettingPriorities TEST_CASE_PARAMETER = new QTestCaseParameterEntityForSettingPriorities();
                List<Tuple> allParameters = getParameters(connection, TEST_CASE_PARAMETER);
                // One update clause is shared by all chunks: updateParameters adds a batch entry
                // per row and the lambda executes them.
                SQLUpdateClause update = connection.update(TEST_CASE_PARAMETER);
                // Reset before the walk. Because testCaseId starts at 0, the first row either
                // switches to its own id and resets index to 0, or already matches 0 while index
                // is still 0.
                index = 0;
                testCaseId = 0;
                // process the updates in batches of 1000 parameters
                Lists.partition(allParameters, 1000).stream().forEach(parameters -> {
                    updateParameters(TEST_CASE_PARAMETER, update, parameters);
                    update.execute(); // Execute batch
                });

                connection.commit();
            } catch (Exception e) {
                log.debug("Exception while trying to set INDEX on Test Case Parameter: " + e);
                connection.rollback();
                throw new RuntimeException(e);
            }
            try {
                connection.close();
            } catch (Exception e) {
                log.debug("Could not close connection");
            }

            log.debug("SUCCESS: INDEX were updated.");
        }

        log.end();
    }

    private void updateParameters(QTestCaseParameterEntityForSettingPriorities TEST_CASE_PARAMETER, SQLUpdateClause update, List<Tuple> parameters) {
        // Example: rows (id 7, case 3), (id 8, case 3), (id 2, case 4) get INDEX 0, 1 and 0.
        // Within one test case the order is whatever the query returned, since it sorts only by
        // test case id.
        for (Tuple parameter : parameters) {
            // Integer.equals compares values once the int field is boxed; the query excludes null
            // test case ids, so get does not return null here.
            if (!parameter.get(TEST_CASE_PARAMETER.testCaseId).equals(testCaseId)) {
                // Reset the index if a new case shows
                testCaseId = parameter.get(TEST_CASE_PARAMETER.testCaseId);
                index = 0;
            }
            // Each entry is matched by the row's own ID, so one batch entry updates one parameter.
            update.set(TEST_CASE_PARAMETER.index, index)
                    .where(TEST_CASE_PARAMETER.id.eq(parameter.get(TEST_CASE_PARAMETER.id)))
                    .addBatch();
            index++;
        }
    }

    private List<Tuple> getParameters(DatabaseConnection connection, QTestCaseParameterEntityForSettingPriorities TEST_CASE_PARAMETER) {
        // Ordering by test case id keeps all parameters of one case together, and the reset logic
        // in updateParameters depends on that.
        return connection
                .select(TEST_CASE_PARAMETER.id,
                        TEST_CASE_PARAMETER.testCaseId,
                        TEST_CASE_PARAMETER.index)
                .from(TEST_CASE_PARAMETER)
                .where(TEST_CASE_PARAMETER.testCaseId.isNotNull())
                .orderBy(TEST_CASE_PARAMETER.testCaseId.asc()).fetch();
    }

    /**
     * Fetches at most one parameter, only to reach its EntityManager.
     */
    private EntityManager loadEntityManager(ActiveObjects ao) {
        ao.migrate(TestCaseParameterEntity.class);
        TestCaseParameterEntity[] parameterEntities = ao.find(TestCaseParameterEntity.class, Query.select().limit(1));
        if (parameterEntities.length > 0) {
            return parameterEntities[0].getEntityManager();
        }
        return null;
    }

    /**
     * Maps the parameter table with the three columns the numbering reads and writes.
     */
    private class QTestCaseParameterEntityForSettingPriorities extends EnhancedRelationalPathBase<TestCaseParameterEntity> {
        public final NumberPath<Integer> id = createInteger("ID");
        public final NumberPath<Integer> testCaseId = createInteger("TEST_CASE_ID");
        public final NumberPath<Integer> index = createInteger("INDEX");

        QTestCaseParameterEntityForSettingPriorities() {
            super(TestCaseParameterEntity.class, "AO_4D28DD_TCPARAM");
        }
    }
}
