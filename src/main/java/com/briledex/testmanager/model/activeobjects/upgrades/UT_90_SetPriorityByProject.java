/*
 * Upgrades the data model to version 90, then gives each project its own copy of every test-case
 * priority option and points that project's test cases at those copies. The upgrade method
 * migrates three entity tables and borrows a JDBC connection from an Active Objects entity. It
 * runs all SQL through Querydsl on that one connection with auto-commit off. Priority rows are
 * first recoloured and stripped of icons, then read into a snapshot. Each project then gets copies
 * of the snapshot rows, and its test cases are moved from the old ids to the ids of the copies.
 * The work commits once at the end, or rolls back and rethrows on any exception.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.ProjectEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.Query;

public class UT_90_SetPriorityByProject implements ActiveObjectsUpgradeTask {

    private static final UpgradeTaskLogger log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_90_SetPriorityByProject.class);
    /**
     * Turns the raw JDBC connection from the entity manager into a Querydsl DatabaseConnection.
     */
    private DatabaseConnectionConverter databaseConnectionConverter;

    public UT_90_SetPriorityByProject(DatabaseConnectionConverter databaseConnectionConverter) {
        this.databaseConnectionConverter = databaseConnectionConverter;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("90");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.start();

        // Model version 90 introduces changes in priority and priority per project
        ao.migrate(OptionValueEntity.class);
        // These tables must match the current entity definitions before the raw SQL below reads or
        // writes their columns.
        ao.migrate(ProjectEntity.class);
        ao.migrate(TestCaseEntity.class);

        // This is null when the option table has no rows; the whole data step is then skipped and
        // only the schema migration takes effect.
        EntityManager entityManager = loadEntityManager(ao);
        if (entityManager != null) {
            DatabaseConnection connection = null;
            try {
                // The connection comes from the Active Objects provider, so the Querydsl
                // statements hit the same database as the entities.
                connection = databaseConnectionConverter.convert(entityManager.getProvider().getConnection());
                // With auto-commit off, every insert and update below stays pending until the
                // single commit, so a failure part way leaves no project half copied.
                connection.setAutoCommit(false);
                // The three path objects name the raw tables and columns; they are built once and
                // passed to every helper.
                final QOptionValueEntityForSettingPriorities RESULT_STATUS = new QOptionValueEntityForSettingPriorities();
                final QTestCaseEntityEntityForSettingPriorities TEST_CASE = new QTestCaseEntityEntityForSettingPriorities();
                final QProjectEntityEntityForSettingPriorities PROJECT = new QProjectEntityEntityForSettingPriorities();
                // Reads the PROJECT_ID column of the project table, not its ID; these values
                // become the projectId of the copied priorities.
                List<Integer> projectIds = getProjects(connection, PROJECT);

                /** the priority list was updated, so colors have to be set*/
                updatePriorities(connection, RESULT_STATUS);
                /** Get priorities after updates for future use on merge priorities from global to per project */
                List<Tuple> priorities = getPriorities(connection, RESULT_STATUS);
                /** now we need to specify a priority for each project, so it will be filtered correctly */
                for (Integer projectId : projectIds) {
                    // will create priorities for all projects according to the priority list, after the colors were set and icons cleared.
                    createPrioritiesForProject(projectId, RESULT_STATUS, priorities, connection);

                    // update tests with list of new priorities on a per project basis
                    updateTestCase(projectId, TEST_CASE, RESULT_STATUS, priorities, connection);
                }

                connection.commit();
            } catch (Exception e) {
                log.debug("Exception while trying to set PRIORITY_ID of project on Test Cases: " + e);
                // Undoes every pending insert and update before the wrapped exception fails the
                // upgrade.
                connection.rollback();
                throw new RuntimeException(e);
            }
            // Closing sits outside the transaction block and a close failure is only logged, so it
            // cannot fail an upgrade whose commit already succeeded.
            try {
                connection.close();
            } catch (Exception e) {
                log.debug("Could not close connection");
            }

            log.debug("SUCCESS: PRIORITY_ID were updated.");
        }

        log.end();
    }

    /**
     * For each snapshot priority, finds this project's row with the same i18n key and moves the
     * project's test cases from the snapshot row's id to that row's id. Example: the snapshot
     * holds HIGH with id 5 and project 10's HIGH copy has id 42, so every test case in project 10
     * with PRIORITY_ID 5 is set to 42. It runs after createPrioritiesForProject, so the lookup
     * finds the copy just inserted or one the project already had.
     */
    private void updateTestCase(Integer projectId, QTestCaseEntityEntityForSettingPriorities TEST_CASE, QOptionValueEntityForSettingPriorities RESULT_STATUS, List<Tuple> priorities, DatabaseConnection connection) {
        for (Tuple originalPriority : priorities) {
            // The lookup filters on group as well as on project and key.
            Integer newPriorityId = connection.select(RESULT_STATUS.id)
                    .from(RESULT_STATUS)
                    .where(RESULT_STATUS.projectId.eq(projectId)
                            .and(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY")
                                    .and(RESULT_STATUS.i18NKey.eq(originalPriority.get(RESULT_STATUS.i18NKey))))).fetchOne();

            // Only test cases of this project that still hold the snapshot row's id are changed.
            connection.update(TEST_CASE)
                    .set(TEST_CASE.priorityId, newPriorityId)
                    .where(TEST_CASE.projectId.eq(projectId)
                            .and(TEST_CASE.priorityId.eq(originalPriority.get(RESULT_STATUS.id)))).execute();
        }
    }

    /**
     * Inserts one copy of each snapshot priority for the project. Every column is taken from the
     * snapshot except ID, which is not supplied, and PROJECT_ID, which is set to this project.
     */
    private void createPrioritiesForProject(Integer projectId, QOptionValueEntityForSettingPriorities RESULT_STATUS, List<Tuple> priorities, DatabaseConnection connection) {
        /* create new priorities for project */
        for (Tuple priority : priorities) {
            /* check if this project already has some priority created to prevent duplicated priorities to be generated */
            String priorityI18nKey = priority.get(RESULT_STATUS.i18NKey);
            // The check matches on project and i18n key only, not on group. If the snapshot holds
            // two rows with the same key, the first insert makes the count positive and the second
            // row is skipped, so this loop adds at most one row per key per project.
            long newPriorityCount = connection.select(RESULT_STATUS.id)
                    .from(RESULT_STATUS)
                    .where(RESULT_STATUS.projectId.eq(projectId).and(RESULT_STATUS.i18NKey.eq(priorityI18nKey)))
                    .fetchCount();
            if (newPriorityCount > 0) {
                log.debug("There is already a priority created for project " + projectId + " and i18nKey "
                        + priorityI18nKey + ". Skipping priority creation...");
                continue;
            }

            // The copied colour and the cleared icon come from the snapshot, which was read after
            // updatePriorities ran.
            connection.insert(RESULT_STATUS)
                    .columns(RESULT_STATUS.color,
                            RESULT_STATUS.aDefault,
                            RESULT_STATUS.description,
                            RESULT_STATUS.group,
                            RESULT_STATUS.i18NKey,
                            RESULT_STATUS.iconClass,
                            RESULT_STATUS.index,
                            RESULT_STATUS.archived,
                            RESULT_STATUS.name,
                            RESULT_STATUS.projectId)
                    .values(
                            priority.get(RESULT_STATUS.color),
                            priority.get(RESULT_STATUS.aDefault),
                            priority.get(RESULT_STATUS.description),
                            priority.get(RESULT_STATUS.group),
                            priority.get(RESULT_STATUS.i18NKey),
                            priority.get(RESULT_STATUS.iconClass),
                            priority.get(RESULT_STATUS.index),
                            priority.get(RESULT_STATUS.archived),
                            priority.get(RESULT_STATUS.name),
                            projectId
                    ).execute();
        }
    }

    /**
     * Sets fixed colours for the three known priority keys and clears the icon class on every row
     * of the priority group, across all projects. Rows with other keys keep their colour.
     */
    private void updatePriorities(DatabaseConnection connection, QOptionValueEntityForSettingPriorities RESULT_STATUS) {
        connection.update(RESULT_STATUS).set(RESULT_STATUS.color, "#ff0000")
                .where(RESULT_STATUS.i18NKey.eq("TESTCASE.PRIORITY.HIGH")
                        .and(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY"))).execute();
        connection.update(RESULT_STATUS).set(RESULT_STATUS.color, "#ffa900")
                .where(RESULT_STATUS.i18NKey.eq("TESTCASE.PRIORITY.NORMAL")
                        .and(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY"))).execute();
        connection.update(RESULT_STATUS).set(RESULT_STATUS.color, "#008000")
                .where(RESULT_STATUS.i18NKey.eq("TESTCASE.PRIORITY.LOW")
                        .and(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY"))).execute();
        // The cast picks which set overload takes the null, so the column is written as SQL NULL.
        connection.update(RESULT_STATUS).set(RESULT_STATUS.iconClass, (String) null)
                .where(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY"))
                .execute();
    }

    /**
     * Reads every row of the priority group, whatever its project, and includes ID so
     * updateTestCase can match the old ids. The list is read once, so rows inserted later in the
     * project loop are not copied again.
     */
    private List<Tuple> getPriorities(DatabaseConnection connection, QOptionValueEntityForSettingPriorities RESULT_STATUS) {
        List<Tuple> priorities = connection
                .select(
                        RESULT_STATUS.color,
                        RESULT_STATUS.aDefault,
                        RESULT_STATUS.description,
                        RESULT_STATUS.group,
                        RESULT_STATUS.i18NKey,
                        RESULT_STATUS.iconClass,
                        RESULT_STATUS.id,
                        RESULT_STATUS.index,
                        RESULT_STATUS.archived,
                        RESULT_STATUS.name,
                        RESULT_STATUS.projectId
                )
                .from(RESULT_STATUS)
                .where(RESULT_STATUS.group.eq("TEST_CASE_PRIORITY"))
                .fetch();
        return priorities;
    }

    private List<Integer> getProjects(DatabaseConnection connection, QProjectEntityEntityForSettingPriorities PROJECT) {
        return connection.select(PROJECT.projectId)
                .from(PROJECT)
                .fetch();
    }

    /**
     * Migrates the option entity, then fetches at most one row only to reach its EntityManager. An
     * empty table gives null, and upgrade then skips the SQL work.
     */
    private EntityManager loadEntityManager(ActiveObjects ao) {
        ao.migrate(OptionValueEntity.class);
        OptionValueEntity[] optionValueEntities = ao.find(OptionValueEntity.class, Query.select().limit(1));
        if (optionValueEntities.length > 0) {
            return optionValueEntities[0].getEntityManager();
        }
        return null;
    }

    /**
     * Querydsl path for the option-value table named in the constructor; each field is bound to an
     * explicit column name. Here it is used for the test-case priority rows.
     */
    private class QOptionValueEntityForSettingPriorities extends EnhancedRelationalPathBase<OptionValueEntity> {
        public StringPath color = createString("COLOR");
        public BooleanPath aDefault = createBoolean("DEFAULT");
        public StringPath description = createString("DESCRIPTION");
        public StringPath group = createString("GROUP");
        public StringPath i18NKey = createString("I18N_KEY");
        public StringPath iconClass = createString("ICON_CLASS");
        public final NumberPath<Integer> id = createInteger("ID");
        public final NumberPath<Integer> index = createInteger("INDEX");
        public BooleanPath archived = createBoolean("IS_ARCHIVED");
        public StringPath name = createString("NAME");
        public final NumberPath<Integer> projectId = createInteger("PROJECT_ID");

        QOptionValueEntityForSettingPriorities() {
            super(OptionValueEntity.class, "AO_4D28DD_RESULT_STATUS");
        }
    }

    /**
     * Maps the test-case table; the remapping filters on projectId and writes priorityId.
     */
    private class QTestCaseEntityEntityForSettingPriorities extends EnhancedRelationalPathBase<TestCaseEntity> {
        public StringPath key = createString("KEY");
        public final NumberPath<Integer> id = createInteger("ID");
        public StringPath name = createString("NAME");
        public final NumberPath<Integer> projectId = createInteger("PROJECT_ID");
        public final NumberPath<Integer> priorityId = createInteger("PRIORITY_ID");

        QTestCaseEntityEntityForSettingPriorities() {
            super(TestCaseEntity.class, "AO_4D28DD_TEST_CASE");
        }
    }

    /**
     * Maps the project table; getProjects reads its PROJECT_ID column.
     */
    private class QProjectEntityEntityForSettingPriorities extends EnhancedRelationalPathBase<ProjectEntity> {
        public final NumberPath<Integer> id = createInteger("ID");
        public final NumberPath<Integer> projectId = createInteger("PROJECT_ID");

        QProjectEntityEntityForSettingPriorities() {
            super(ProjectEntity.class, "AO_4D28DD_PROJECT");
        }
    }
}
