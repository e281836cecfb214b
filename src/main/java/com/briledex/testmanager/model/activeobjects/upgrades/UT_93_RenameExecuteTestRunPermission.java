/*
 * Upgrades the data model to version 93 by rewriting every permission row whose KEY is
 * EXECUTE_TEST_RUN to EXECUTE_TEST_EXECUTION. The permission entity is migrated first, and one row
 * is fetched to reach the Active Objects EntityManager. That manager's JDBC connection is wrapped
 * for Querydsl. The update runs with auto-commit off and is committed once, or rolled back and
 * rethrown if anything fails.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.PermissionEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.dml.SQLUpdateClause;

import net.java.ao.EntityManager;
import net.java.ao.Query;

/**
 * EXECUTE_TEST_RUN permission was renamed to EXECUTE_TEST_EXECUTION
 */
public class UT_93_RenameExecuteTestRunPermission implements ActiveObjectsUpgradeTask {
    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_93_RenameExecuteTestRunPermission.class);

    /**
     * Wraps the JDBC connection from the entity manager for Querydsl.
     */
    private DatabaseConnectionConverter databaseConnectionConverter;

    public UT_93_RenameExecuteTestRunPermission(DatabaseConnectionConverter databaseConnectionConverter) {
        this.databaseConnectionConverter = databaseConnectionConverter;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("93");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.start();

        // Migrating first makes the table match the entity before find and the raw update use it.
        ao.migrate(PermissionEntity.class);

        // An empty permission table gives null, so no rename runs and only the schema migration
        // applies.
        EntityManager entityManager = loadEntityManager(ao);

        if (entityManager != null) {
            DatabaseConnection connection = null;
            try {
                // Names only the KEY column, the one the update both filters on and writes.
                QPermission PERMISSION = new QPermission();
                connection = databaseConnectionConverter.convert(entityManager.getProvider().getConnection());
                // Auto-commit off holds the rename until the commit, so a failure leaves the old
                // keys in place.
                connection.setAutoCommit(false);

                final DatabaseConnection finalConnection = connection;
                SQLUpdateClause update = finalConnection.update(PERMISSION);

                // Rows with any other key, including ones already renamed, are not matched, so
                // running this again changes nothing more.
                update.set(PERMISSION.key, "EXECUTE_TEST_EXECUTION")
                        .where(PERMISSION.key.eq("EXECUTE_TEST_RUN"))
                        .execute();

                update.execute();

                connection.commit();
            } catch (Exception e) {
                log.debug("Exception while updating permission keys: " + e);
                // Discards the pending rename before the wrapped exception fails the upgrade.
                connection.rollback();
                throw new RuntimeException(e);
            }
            try {
                // A close failure is only logged, so it cannot fail an upgrade that has already
                // committed.
                connection.close();
            } catch (Exception e) {
                log.debug("Could not close connection");
            }

            log.debug("SUCCESS: Permission keys updated!");
        }

        log.end();
    }

    private EntityManager loadEntityManager(ActiveObjects ao) {
        // At most one row is fetched, only to reach its EntityManager.
        PermissionEntity[] projects = ao.find(PermissionEntity.class, Query.select().limit(1));
        if (projects.length > 0) {
            return projects[0].getEntityManager();
        }
        return null;
    }

    /**
     * Static because it uses no state of the task; it maps the permission table's KEY column.
     */
    private static class QPermission extends EnhancedRelationalPathBase<PermissionEntity> {
        public final StringPath key = createString("KEY");

        QPermission() {
            super(PermissionEntity.class, "AO_4D28DD_PERMISSION");
        }
    }
}
