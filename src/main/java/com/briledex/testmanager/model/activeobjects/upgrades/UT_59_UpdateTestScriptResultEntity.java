/*
 * Brings stored test script results up to model version 59. After ActiveObjects migrates the
 * script-result and step tables, every result's DESCRIPTION is copied to COMMENT and STEP_INDEX to
 * INDEX. DESCRIPTION and SOURCE_SCRIPT_ID are then refilled from the script that each result's
 * test case currently references, and EXPECTED_RESULT and TEST_DATA are also refilled for results
 * matched to a step. upgrade first resolves the table names and the schema prefix into instance
 * fields that every SQL builder reads, so those fields must be set before
 * getConnectionAndRunMigrations is called. executeUpdates runs the field copy and then picks one
 * database-specific group of five statements by JDBC product name, while HSQLDB gets an
 * entity-by-entity loop with comparable rules. The SQL statements share a single connection and,
 * when it arrives in auto-commit mode, a single transaction that is rolled back on SQLException.
 */
package com.briledex.testmanager.model.activeobjects.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.briledex.testmanager.model.activeobjects.PlainTextScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.activeobjects.StepEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptEntity;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.briledex.testmanager.model.activeobjects.upgrades.util.UpgradeTaskLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;

/**
 * Upgrade task for model version 59. upgrade fills the instance fields below, and the private
 * migration methods then read them, so those methods only work after upgrade has passed its
 * empty-table check.
 */
public class UT_59_UpdateTestScriptResultEntity implements ActiveObjectsUpgradeTask {

    /**
     * Shared by all instances. upgrade brackets its work with start and end, including the early
     * return on an empty table, and SQL errors, including close and rollback failures, are logged
     * here.
     */
    private static final UpgradeTaskLogger               log = UpgradeTaskLogger.createUpgradeTaskLogger(UT_59_UpdateTestScriptResultEntity.class);
    /**
     * Taken from the first stored TestScriptResultEntity by getEntityManager; it supplies the
     * table name converter, the schema and the JDBC connection. It stays null when the table is
     * empty, because upgrade returns before assigning it.
     */
    private EntityManager entityManager;
    /**
     * Physical table names produced by the ActiveObjects name converter. Besides serving as
     * identifiers, the step-by-step and plain-text names are compared as string literals with
     * testCase.TEST_SCRIPT_TYPE, so the SQL expects that column to hold the table name of the
     * script kind. A result whose case holds any other value is skipped by every dialect
     * statement.
     */
    private String TEST_RESULT_TABLE;
    private String TEST_SCRIPT_RESULT_TABLE;
    private String TEST_CASE_TABLE;
    private String STEP_BY_STEP_SCRIPT_TABLE;
    private String STEP_TABLE;
    private String PLAIN_TEXT_SCRIPT_TABLE;
    /**
     * Either empty or the provider's schema followed by a dot. It is prefixed to quoted table
     * names in the SQL Server, PostgreSQL and Oracle statements and in the generic field copy; the
     * MySQL and H2 dialect statements use bare table names and never read it.
     */
    private String SCHEMA;
    /**
     * Read only by the HSQLDB path, which works through entities rather than SQL.
     */
    private ActiveObjects                                activeObjects;

    @Override
    public ModelVersion getModelVersion() {
        // The model version this task brings the stored data to, parsed from its string form.
        return ModelVersion.valueOf("59");
    }

    @Override
    public void upgrade( ModelVersion modelVersion, ActiveObjects ao ) {
        // start is paired with end on both normal exits; an exception thrown further down skips
        // end, so the log then has no end entry.
        log.start();

        // Schema changes come first: the field copy and the dialect statements write COMMENT,
        // INDEX, SOURCE_SCRIPT_ID, EXPECTED_RESULT and TEST_DATA on this table, so those columns
        // must exist before any SQL runs.
        ao.migrate( TestScriptResultEntity.class );

        // The step table is migrated as well, because every step-by-step statement joins on
        // step.INDEX and step.STEP_BY_STEP_SCRIPT_ID and reads DESCRIPTION, EXPECTED_RESULT and
        // TEST_DATA from it.
        ao.migrate( StepEntity.class );

        // With no script results there is nothing to rewrite. The check is also required by
        // getEntityManager, which reads element 0 of the full result array and would throw
        // ArrayIndexOutOfBoundsException on an empty table.
        if (ao.count( TestScriptResultEntity.class ) == 0) {
            log.debug("Nothing to migrate. The table is empty.");
            log.end();
            return;
        }

        // Reached only when at least one result is stored, so the array read inside
        // getEntityManager has an element.
        entityManager = getEntityManager(ao);
        activeObjects = ao;
        // The names come from the same converter ActiveObjects uses for its schema, so the SQL
        // strings address the real tables whatever prefix the converter adds to the entity names.
        TEST_RESULT_TABLE = entityManager.getTableNameConverter().getName( TestResultEntity.class );
        TEST_SCRIPT_RESULT_TABLE = entityManager.getTableNameConverter().getName( TestScriptResultEntity.class );
        TEST_CASE_TABLE = entityManager.getTableNameConverter().getName( TestCaseEntity.class );
        STEP_BY_STEP_SCRIPT_TABLE = entityManager.getTableNameConverter().getName( StepByStepScriptEntity.class );
        STEP_TABLE = entityManager.getTableNameConverter().getName( StepEntity.class );
        PLAIN_TEXT_SCRIPT_TABLE = entityManager.getTableNameConverter().getName( PlainTextScriptEntity.class );
        // getSchema is called twice. A null schema yields an empty prefix, and a schema such as
        // public yields public., so a quoted name is then written as public."TABLE".
        SCHEMA = entityManager.getProvider().getSchema() == null? "" : entityManager.getProvider().getSchema() + ".";

        // Needs every field set above; calling it earlier would build SQL from null table names,
        // which string concatenation turns into the literal text null.
        getConnectionAndRunMigrations();

        log.end();

    }

    /**
     * Opens one connection from the provider and runs executeUpdates on it. If the connection is
     * in auto-commit mode, this method switches it off and owns the transaction: it commits after
     * all statements succeed and rolls back on SQLException, so a failure midway leaves no partial
     * SQL rewrite. If auto-commit is already off, it neither commits nor rolls back. The
     * connection is closed in every case.
     */
    private void getConnectionAndRunMigrations() {
        Connection connection = null;

        boolean useTransaction = false;

        try {
            DatabaseProvider databaseProvider = entityManager.getProvider();
            connection = databaseProvider.getConnection();
            // useTransaction records whether this method started the transaction. It stays false
            // if getConnection or getAutoCommit throws, so the catch block then skips the
            // rollback.
            useTransaction = connection.getAutoCommit();
            if (useTransaction) {
                log.debug("Starting transaction to run scripts...");
                connection.setAutoCommit(false);
            }else {
                log.debug("A transaction is already started. No need to start a new one.");
            }
            // Any SQLException from the field copy or from one of the five dialect statements
            // lands in the catch below, before commit is reached.
            executeUpdates(connection);
            if (useTransaction) {
                connection.commit();
            }
        } catch (SQLException e) {
            // Only SQLException is handled here. A RuntimeException, such as the
            // unsupported-database error from executeUpdates, goes straight to finally without a
            // rollback call.
            if (useTransaction) {
                rollbackTransaction(connection);
            }
            log.error(e);
            // Wrapping in an unchecked exception lets the failure propagate out of upgrade, whose
            // signature declares no checked exceptions.
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, after the commit or rollback.
            closeConnection(connection);
        }
    }

    /**
     * The null check covers a failure inside getConnection, when no connection was assigned. A
     * close error is only logged, so it cannot replace an exception already propagating from the
     * try block.
     */
    private void closeConnection(Connection connection) {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Logs instead of throwing, so the caller rethrows the original SQLException and not the
     * rollback failure; null is ignored for the same reason as in closeConnection.
     */
    private void rollbackTransaction(Connection connection) {
        if (connection == null) return;
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Runs the field copy and then exactly one dialect-specific migration. Any SQLException
     * propagates to getConnectionAndRunMigrations, which owns commit and rollback.
     */
    private void executeUpdates(Connection connection) throws SQLException {
        // The product name read here is used only for logging and for the final error message;
        // each isX check below asks the metadata again.
        String databaseProductName = connection.getMetaData().getDatabaseProductName();

        log.debug("Running on database: " + databaseProductName);

        // Copies DESCRIPTION into COMMENT and STEP_INDEX into INDEX for any database type
       migrateTestScriptResultsFields(connection);

        // The field copy above must run before these branches: the dialect statements match
        // results on INDEX, which it fills from STEP_INDEX, and they overwrite DESCRIPTION, whose
        // earlier value it has just saved into COMMENT. The checks run in this order and the first
        // match wins. SQL Server uses a substring regex, PostgreSQL and HSQLDB use substring
        // tests, and the others need exact names.
        if(isSqlServer( connection )){
            migrateTestScriptResultsForSqlServer(connection);
        }else if(isMySql( connection )){
            migrateTestScriptResultsForMySql(connection);
        }else if(isPostgres(connection )){
            migrateTestScriptResultsForPostgres(connection);
        }else if(isOracle(connection )){
            migrateTestScriptResultsForOracle(connection);
        }else if(isH2(connection )){
            migrateTestScriptResultsForH2(connection);
        }else if(isHsqldb(connection )){
            // For HSQLDB, do it manually
            migrateTestScriptResultsForHsqldb();
        }else{
            // Reached only when no check matches. The field copy has already executed on this
            // connection, and because this is not a SQLException, getConnectionAndRunMigrations
            // neither commits nor rolls back before closing.
            throw new RuntimeException( "Database type not supported: " + databaseProductName );
        }
    }

    /**
     * Exact match after lowercasing: H2 qualifies, but any longer product name does not.
     */
    private boolean isH2( Connection connection ) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().equals( "h2" );
    }

    /**
     * Substring match, so any product name containing hsql in any letter case selects the
     * entity-based path.
     */
    private boolean isHsqldb( Connection connection ) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().contains( "hsql" );
    }

    /**
     * Exact match after lowercasing; only a product name of oracle in some letter case qualifies.
     */
    private boolean isOracle( Connection connection ) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().equals( "oracle" );
    }

    /**
     * Exact match after lowercasing. A product name with extra words is not treated as MySQL and
     * falls through to the later checks.
     */
    private boolean isMySql( Connection connection ) throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().equals( "mysql" );
    }

    /**
     * find looks for the pattern anywhere in the lowercased name, so a name containing microsoft,
     * mssql, or sql followed by optional whitespace and server counts as SQL Server. The pattern
     * is compiled again on every call.
     */
    private boolean isSqlServer( Connection connection ) throws SQLException {
        String databaseName = connection.getMetaData().getDatabaseProductName();
        Pattern pattern = Pattern.compile("(microsoft|sql\\s*server|mssql)");
        Matcher matcher = pattern.matcher(databaseName.toLowerCase());

        return matcher.find();
    }

    /**
     * Substring search in the lowercased name; any name containing postgres matches, which covers
     * names containing postgresql as well.
     */
    private boolean isPostgres( Connection connection ) throws SQLException {
        String databaseName = connection.getMetaData().getDatabaseProductName();
        Pattern pattern = Pattern.compile("(postgresql|postgres)");
        Matcher matcher = pattern.matcher(databaseName.toLowerCase());

        return matcher.find();
    }

    /**
     * Copies DESCRIPTION into COMMENT and STEP_INDEX into INDEX on every row, since the statement
     * has no WHERE clause. Running it again after the dialect statements would copy the rewritten
     * DESCRIPTION, so its place before them within one run is what preserves the original text in
     * COMMENT. Only two syntaxes exist: one for MySQL, and a double-quoted form for every other
     * database, H2 included.
     */
    private void migrateTestScriptResultsFields( Connection connection ) throws SQLException {
        PreparedStatement preparedStatement;
        // MySQL treats double quotes as string delimiters by default, so this branch leaves names
        // unquoted and qualifies the reserved words INDEX and COMMENT with the alias; MySQL
        // accepts a reserved word as an identifier when it follows a dot.
        if(isMySql( connection )){
            // MySQL
            preparedStatement = connection.prepareStatement("update " + TEST_SCRIPT_RESULT_TABLE + " as scriptResult"
                    + " set "
                    + " scriptResult.COMMENT = scriptResult.DESCRIPTION, "
                    + " scriptResult.INDEX = scriptResult.STEP_INDEX ");
        }else{
            // Quoting keeps the upper-case column names exact and allows the reserved words INDEX
            // and COMMENT. With an empty schema and a table named T, the text reads update "T" set
            // "COMMENT" = "DESCRIPTION", "INDEX" = "STEP_INDEX".
            preparedStatement = connection.prepareStatement("update " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\""
                    + " set \"COMMENT\" = \"DESCRIPTION\", \"INDEX\" = \"STEP_INDEX\"");
        }
        // The returned row count is not used; a failure throws SQLException into the transaction
        // handling of the caller.
        preparedStatement.executeUpdate();
    }
    /**
     * Uses SQL Server's UPDATE alias FROM ... JOIN form, where the alias in the UPDATE clause
     * names the target row. The five statements run in a fixed order: exact INDEX match to a step,
     * reset for a non-null INDEX with no step, step 0 for a null INDEX, plain text for INDEX null
     * or 0, and reset for a positive INDEX under plain text. The first and third statements never
     * touch the same row, because NULL never equals a step index.
     */
    private void migrateTestScriptResultsForSqlServer( Connection connection ) throws SQLException {
        // Update descriptions of steps whose index exists in the step table
        int updatedRecords = connection.prepareStatement("UPDATE scriptResult"
                                    + "  SET scriptResult.\"DESCRIPTION\" = step.\"DESCRIPTION\","
                                    + "      scriptResult.\"EXPECTED_RESULT\" = step.\"EXPECTED_RESULT\","
                                    + "      scriptResult.\"TEST_DATA\" = step.\"TEST_DATA\","
                                    + "      scriptResult.\"SOURCE_SCRIPT_ID\" = step.\"ID\""
                                    +" FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    +" INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    +" INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    +" INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    +" INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    +" WHERE scriptResult.\"INDEX\" = step.\"INDEX\""
                                    +" AND testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\"").executeUpdate();
        // Only this statement copies EXPECTED_RESULT and TEST_DATA; the other four never write
        // them. If one script held two steps with the same INDEX, a result would join two
        // candidate rows, and which step's values are stored is not determined.
        log.debug("Step-by-step: updated " + updatedRecords + " test script results.");

        // Reset DESCRIPTION to NULL and SOURCE_SCRIPT_ID to -1 in case there is a missing step
        updatedRecords = connection.prepareStatement("UPDATE scriptResult"
                        + "  SET \"SOURCE_SCRIPT_ID\" = -1, DESCRIPTION = NULL"
                        + " FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" scriptResult"
                        + " INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                        + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                        + " INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                        + " WHERE testResult.\"ID\" = \"TEST_RESULT_ID\""
                        + "   AND scriptResult.\"INDEX\" IS NOT NULL"
                        + "   AND NOT EXISTS (SELECT *"
                        + " FROM " + SCHEMA + "\"" + STEP_TABLE + "\" AS step"
                        + " WHERE step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\" AND scriptResult.\"INDEX\" = step.\"INDEX\" ) " ).executeUpdate();
        // Results whose step is gone get DESCRIPTION NULL and SOURCE_SCRIPT_ID -1, the value every
        // dialect uses for a result without a source, while EXPECTED_RESULT and TEST_DATA keep
        // their earlier values. Results with a null INDEX are excluded here and handled by the
        // next statement.
        log.debug("Missing steps: updated " + updatedRecords + " test script results.");

        // Update descriptions of steps if the script type changed from plain text to step-by-step
        updatedRecords = connection.prepareStatement("UPDATE scriptResult"
                                    + "  SET scriptResult.\"DESCRIPTION\" = step.\"DESCRIPTION\","
                                    + "      scriptResult.\"SOURCE_SCRIPT_ID\" = step.\"ID\""
                                    + " FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    + " WHERE scriptResult.\"INDEX\" IS NULL AND step.\"INDEX\" = 0"
                                    + " AND testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\"" ).executeUpdate();

        // Only results with a null INDEX change, and only when the current step-by-step script has
        // a step with INDEX 0, whose description and ID they receive. A null-INDEX result under a
        // script with no step 0 is touched by none of the five statements and keeps its old
        // DESCRIPTION.
        log.debug("Script type changed from plain text to step-by-step: updated " + updatedRecords + " test script results.");

        // Update description with the plain text for plain text scripts
        updatedRecords = connection.prepareStatement("UPDATE scriptResult"
                                    + "  SET"
                                    + " \"DESCRIPTION\" = plainText.\"TEXT\","
                                    + " \"SOURCE_SCRIPT_ID\" = plainText.\"ID\" FROM "+ SCHEMA + "\""+ TEST_SCRIPT_RESULT_TABLE+ "\" AS scriptResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE+ "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE+ "'"
                                    + " WHERE testResult.\"ID\" = \"TEST_RESULT_ID\""
                                    + "   AND (scriptResult.\"INDEX\" IS NULL OR scriptResult.\"INDEX\" = 0)" +" ").executeUpdate();
        // Under a plain-text script, the result with INDEX null or 0 carries the whole text: it
        // receives TEXT as DESCRIPTION and the script's ID as SOURCE_SCRIPT_ID. For example,
        // results with INDEX 0, 1 and 2 under one plain-text case end with the text on INDEX 0
        // and, after the next statement, NULL and -1 on the other two.
        log.debug("Plain text: updated " + updatedRecords + " test script results.");

        // Update descriptions to null in case a step-by-step script was replaced with plain text
        updatedRecords = connection.prepareStatement("UPDATE scriptResult"
                                    + "  SET \"DESCRIPTION\" = NULL,"
                                    + "      \"SOURCE_SCRIPT_ID\" = -1 FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE + "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + " WHERE testResult.\"ID\" = \"TEST_RESULT_ID\""
                                    + "   AND scriptResult.\"INDEX\" IS NOT NULL"
                                    + "   AND scriptResult.\"INDEX\" > 0").executeUpdate();
        // Completes the plain-text case: a result with a positive INDEX has no step to point to. A
        // negative INDEX matches neither this statement nor the previous one and stays unchanged.
        log.debug("Script type changed from step-by-step to plain text: updated " + updatedRecords + " test script results.");
    }

    /**
     * The same five-step rewrite in MySQL's multi-table UPDATE form, where all joins come before
     * SET and the row filters sit in ON clauses rather than a WHERE. Names are bare and SCHEMA is
     * not applied, so the tables must be reachable from the connection's current database.
     */
    private void migrateTestScriptResultsForMySql( Connection connection ) throws SQLException {
        // Update descriptions of steps whose index exists in the step table
        int updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                                                 + " INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult.TEST_RESULT_ID"
                                                                 + " INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                                                 + " INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                                                 + " INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID AND scriptResult.INDEX = step.INDEX"
                                                                 + " SET scriptResult.DESCRIPTION = step.DESCRIPTION,"
                                                                 + "     scriptResult.EXPECTED_RESULT = step.EXPECTED_RESULT,"
                                                                 + "     scriptResult.TEST_DATA = step.TEST_DATA,"
                                                                 + "     scriptResult.SOURCE_SCRIPT_ID = step.ID").executeUpdate();
        // The matching is done by the ON condition scriptResult.INDEX = step.INDEX, so a result
        // with a null INDEX never joins a step in this statement.
        log.debug("Step-by-step: updated " + updatedRecords + " test script results.");

        // Reset DESCRIPTION to NULL and SOURCE_SCRIPT_ID to -1 in case there is a missing step
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                                                 + "  INNER JOIN  " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult.TEST_RESULT_ID"
                                                                 + " INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                                                 + " INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID"
                                                                 + "    AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                                                 + "    AND scriptResult.INDEX IS NOT NULL"
                                                                 + " SET scriptResult.SOURCE_SCRIPT_ID = -1,"
                                                                 + " scriptResult.DESCRIPTION = NULL"
                                                                 + " WHERE NOT EXISTS (SELECT *"
                                                                 + " FROM " + STEP_TABLE + " AS step"
                                                                 + " WHERE step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID AND scriptResult.INDEX = step.INDEX )"
        ).executeUpdate();
        // The NOT EXISTS subquery refers to stepByStep from the outer join, so the reset applies
        // only to results whose case points at an existing step-by-step script and whose non-null
        // INDEX has no step in it.
        log.debug("Missing steps: updated " + updatedRecords + " test script results.");

        // Update descriptions of steps if the script type changed from plain text to step-by-step
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + " INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + " INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + " INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + " INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + " AND scriptResult.INDEX IS NULL AND step.INDEX = 0"
                                    + " SET scriptResult.DESCRIPTION = step.DESCRIPTION,"
                                    + "     scriptResult.SOURCE_SCRIPT_ID = step.ID"
        ).executeUpdate();
        // As in the other dialects, null-INDEX results receive only DESCRIPTION and
        // SOURCE_SCRIPT_ID, taken from the step with INDEX 0.
        log.debug("Script type changed from plain text to step-by-step: updated " + updatedRecords + " test script results.");

        // Update description with the plain text for plain text scripts
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + " INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + " INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + " INNER JOIN " + PLAIN_TEXT_SCRIPT_TABLE + " plainText ON plainText.ID = testCase.TEST_SCRIPT_ID"
                                    + "    AND testCase.TEST_SCRIPT_TYPE = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "    AND (scriptResult.INDEX IS NULL OR scriptResult.INDEX = 0)"
                                    + " SET scriptResult.DESCRIPTION = plainText.TEXT,"
                                    + "     scriptResult.SOURCE_SCRIPT_ID = plainText.ID").executeUpdate();
        // The INDEX null-or-0 rule is placed in the join condition and kept in parentheses, so the
        // OR cannot widen the join.
        log.debug("Plain text: updated " + updatedRecords + " test script results.");

        // Update descriptions to null in case a step-by-step script was replaced with plain text
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + " INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult.TEST_RESULT_ID AND scriptResult.INDEX IS NOT NULL AND scriptResult.INDEX > 0"
                                    + " INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + " INNER JOIN " + PLAIN_TEXT_SCRIPT_TABLE + " plainText ON plainText.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + " SET scriptResult.DESCRIPTION = NULL,"
                                    + "     scriptResult.SOURCE_SCRIPT_ID = -1"
        ).executeUpdate();
        // Here the positive-INDEX filter sits on the first join. Because every join is an inner
        // join, the rows reached are the same as with a WHERE clause.
        log.debug("Script type changed from step-by-step to plain text: updated " + updatedRecords + " test script results.");
    }

    /**
     * Uses PostgreSQL's UPDATE ... FROM form: the target table appears only in the UPDATE clause,
     * and WHERE links it to the joined tables through testResult.ID = scriptResult.TEST_RESULT_ID.
     * SET columns are written without the alias, because PostgreSQL does not accept a table name
     * or alias on the left side of SET.
     */
    private void migrateTestScriptResultsForPostgres( Connection connection ) throws SQLException {
        // Update descriptions of steps whose index exists in the step table
        int updatedRecords = connection.prepareStatement("UPDATE " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + "  SET \"DESCRIPTION\" = step.\"DESCRIPTION\","
                                    + "      \"EXPECTED_RESULT\" = step.\"EXPECTED_RESULT\","
                                    + "      \"TEST_DATA\" = step.\"TEST_DATA\","
                                    + "      \"SOURCE_SCRIPT_ID\" = step.\"ID\" "
                                    + " FROM " + SCHEMA+ "\""+ TEST_RESULT_TABLE+ "\" AS testResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    + " WHERE scriptResult.\"INDEX\" = step.\"INDEX\""
                                    + " AND testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\"" ).executeUpdate();
        // When a script has several steps with the same INDEX, PostgreSQL updates the result once,
        // with values from one of the join rows, and which one is not predictable.
        log.debug("Step-by-step: updated " + updatedRecords + " test script results.");

        // Reset DESCRIPTION to NULL and SOURCE_SCRIPT_ID to -1 in case there is a missing step
        updatedRecords = connection.prepareStatement("UPDATE " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + "  SET \"SOURCE_SCRIPT_ID\" = -1,"
                                    + "      \"DESCRIPTION\" = NULL"
                                    + " FROM  " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + " WHERE testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " AND scriptResult.\"INDEX\" IS NOT NULL" + " AND NOT EXISTS (SELECT *"
                                    + " FROM " + SCHEMA + "\"" + STEP_TABLE + "\" AS step"
                                    + " WHERE step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\" AND scriptResult.\"INDEX\" = step.\"INDEX\" )" ).executeUpdate();
        // The NOT EXISTS subquery is correlated with both the target row and stepByStep from FROM,
        // so only results under an existing step-by-step script are reset.
        log.debug("Missing steps: updated " + updatedRecords + " test script results.");

        // Update descriptions of steps if the script type changed from plain text to step-by-step
        updatedRecords = connection.prepareStatement("UPDATE " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + "  SET \"DESCRIPTION\" = step.\"DESCRIPTION\","
                                    + "      \"SOURCE_SCRIPT_ID\" = step.\"ID\" "
                                    + " FROM " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" AS testResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + " INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    + " WHERE scriptResult.\"INDEX\" IS NULL AND step.\"INDEX\" = 0"
                                    + " AND testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\"" ).executeUpdate();
        // This statement never touches a row updated by the first one: that statement needs INDEX
        // equal to a step index, and this one needs INDEX NULL.
        log.debug("Script type changed from plain text to step-by-step: updated " + updatedRecords + " test script results.");

        // Update description with the plain text for plain text scripts
        updatedRecords = connection.prepareStatement("UPDATE " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + "  SET \"DESCRIPTION\" = plainText.\"TEXT\","
                                    + "      \"SOURCE_SCRIPT_ID\" = plainText.\"ID\" "
                                    + " FROM " + SCHEMA+ "\""+ TEST_RESULT_TABLE+ "\" testResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE + "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + " WHERE testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " AND (scriptResult.\"INDEX\" IS NULL OR scriptResult.\"INDEX\" = 0)" ).executeUpdate();
        // The parentheses keep the OR inside the filter. Without them, the condition would read
        // (link AND INDEX IS NULL) OR INDEX = 0, and results with INDEX 0 would pair with every
        // plain-text test result whatever their TEST_RESULT_ID.
        log.debug("Plain text: updated " + updatedRecords + " test script results.");

        // Update descriptions to null in case a step-by-step script was replaced with plain text
        updatedRecords = connection.prepareStatement("UPDATE " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" AS scriptResult"
                                    + "  SET \"DESCRIPTION\" = NULL,"
                                    + "      \"SOURCE_SCRIPT_ID\" = -1 " + " FROM " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult"
                                    + " INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + " INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE + "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + " WHERE testResult.\"ID\" = scriptResult.\"TEST_RESULT_ID\""
                                    + " AND scriptResult.\"INDEX\" IS NOT NULL"
                                    + " AND scriptResult.\"INDEX\" > 0" ).executeUpdate();
        // Applies the same -1 and NULL reset as the missing-step statement, here for positive
        // INDEX under plain text.
        log.debug("Script type changed from step-by-step to plain text: updated " + updatedRecords + " test script results.");

    }

    /**
     * Each of the five rewrites is a MERGE. Its USING subquery produces pairs of script-result ID
     * and new values, and its WHEN MATCHED clause updates the target row with that ID; with no
     * WHEN NOT MATCHED clause, no rows are inserted. Unquoted names such as testScriptResult.ID
     * and DESCRIPTION in the ON and SET clauses resolve to the upper-case columns, because Oracle
     * upper-cases unquoted identifiers.
     */
    private void migrateTestScriptResultsForOracle( Connection connection ) throws SQLException {

        // Update descriptions of steps whose index exists in the step table
        int updatedRecords = connection.prepareStatement("MERGE INTO " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult"
                                    + "  USING (SELECT step.\"DESCRIPTION\","
                                    + "   step.\"EXPECTED_RESULT\","
                                    + "   step.\"TEST_DATA\","
                                    + "   step.\"ID\" AS stepId,"
                                    + "   testScriptResult2.\"ID\" AS testScriptResultId"
                                    + "   FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult2"
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\""
                                    + "       AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "     INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    + "   WHERE testScriptResult2.\"INDEX\" = step.\"INDEX\" AND testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "   ) ta ON (ta.testScriptResultId = testScriptResult.ID)"
                                    + " WHEN MATCHED "
                                    + " THEN"
                                    + "   UPDATE SET testScriptResult.DESCRIPTION = ta.DESCRIPTION,"
                                    + "              testScriptResult.EXPECTED_RESULT = ta.EXPECTED_RESULT,"
                                    + "              testScriptResult.TEST_DATA = ta.TEST_DATA,"
                                    + "              testScriptResult.SOURCE_SCRIPT_ID = ta.stepId" ).executeUpdate();
        // If the subquery yields more than one row for the same script result, for example when
        // two steps share an INDEX, Oracle rejects the MERGE with an error rather than choosing
        // one, and the resulting SQLException leads to the rollback.
        log.debug("Step-by-step: updated " + updatedRecords + " test script results.");

        // Reset DESCRIPTION to NULL and SOURCE_SCRIPT_ID to -1 in case there is a missing step
        updatedRecords = connection.prepareStatement("MERGE INTO " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult"
                                    + " USING (SELECT testScriptResult2.\"ID\" AS testScriptResultId"
                                    + "   FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult2"
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "     WHERE testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\" AND testScriptResult2.\"INDEX\" IS NOT NULL"
                                    + "     AND NOT EXISTS ("
                                    + "       SELECT * FROM " + SCHEMA + "\"" + STEP_TABLE + "\" step"
                                    + "       WHERE step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\" AND testScriptResult2.\"INDEX\" = step.\"INDEX\""
                                    + "     )"
                                    + " ) ta ON (ta.testScriptResultId = testScriptResult.ID)"
                                    + " WHEN MATCHED "
                                    + " THEN"
                                    + "   UPDATE SET testScriptResult.SOURCE_SCRIPT_ID = -1, testScriptResult.DESCRIPTION = NULL" ).executeUpdate();
        // The subquery selects only IDs; the reset values are constants in the SET clause.
        log.debug("Missing steps: updated " + updatedRecords + " test script results.");

        // Update descriptions of steps if the script type changed from plain text to step-by-step
        updatedRecords = connection.prepareStatement( "MERGE INTO " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult"
                                    + "  USING (SELECT step.\"DESCRIPTION\","
                                    + "   step.\"ID\" AS stepId,"
                                    + "   testScriptResult2.\"ID\" AS testScriptResultId"
                                    + "   FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult2"
                                    + "     INNER JOIN " + SCHEMA +  "\""+ TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + STEP_BY_STEP_SCRIPT_TABLE + "\" stepByStep ON stepByStep.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "     INNER JOIN " + SCHEMA + "\"" + STEP_TABLE + "\" step ON step.\"STEP_BY_STEP_SCRIPT_ID\" = stepByStep.\"ID\""
                                    + "   WHERE testScriptResult2.\"INDEX\" IS NULL"
                                    + "       AND step.\"INDEX\" = 0 "
                                    + "       AND testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "   ) ta ON (ta.testScriptResultId = testScriptResult.ID)"
                                    + " WHEN MATCHED "
                                    + " THEN"
                                    + "   UPDATE SET testScriptResult.DESCRIPTION = ta.DESCRIPTION,"
                                    + "              testScriptResult.SOURCE_SCRIPT_ID = ta.stepId" ).executeUpdate();

        // Reads step 0 for results whose INDEX is null, matching the other dialects.
        log.debug("Script type changed from plain text to step-by-step: updated " + updatedRecords + " test script results.");

        // Update description with the plain text for plain text scripts
        updatedRecords = connection.prepareStatement("MERGE INTO " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult"
                                    + "  USING (SELECT plainText.\"TEXT\","
                                    + "    plainText.\"ID\" AS scriptId,"
                                    + "    testScriptResult2.\"ID\" AS testScriptResultId"
                                    + "    FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult2"
                                    + "      INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "      INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + "      INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE + "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "    WHERE testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "    AND (testScriptResult2.\"INDEX\" IS NULL OR testScriptResult2.\"INDEX\" = 0)"
                                    + "   ) ta ON (ta.testScriptResultId = testScriptResult.ID)"
                                    + " WHEN MATCHED "
                                    + " THEN"
                                    + "   UPDATE SET testScriptResult.DESCRIPTION = ta.TEXT,"
                                    + "              testScriptResult.SOURCE_SCRIPT_ID = ta.scriptId" )
                            .executeUpdate();
        // The parenthesised INDEX condition keeps the OR inside the filter, as in the PostgreSQL
        // version.
        log.debug("Plain text: updated " + updatedRecords + " test script results.");

        // Update descriptions to null in case a step-by-step script was replaced with plain text
        updatedRecords = connection.prepareStatement("MERGE INTO " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult"
                                    + " USING (SELECT testScriptResult2.\"ID\" AS testScriptResultId"
                                    + "   FROM " + SCHEMA + "\"" + TEST_SCRIPT_RESULT_TABLE + "\" testScriptResult2"
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_RESULT_TABLE + "\" testResult ON testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + TEST_CASE_TABLE + "\" testCase ON testCase.\"ID\" = testResult.\"TEST_CASE_ID\""
                                    + "     INNER JOIN " + SCHEMA + "\"" + PLAIN_TEXT_SCRIPT_TABLE + "\" plainText ON plainText.\"ID\" = testCase.\"TEST_SCRIPT_ID\" AND testCase.\"TEST_SCRIPT_TYPE\" = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "   WHERE testResult.\"ID\" = testScriptResult2.\"TEST_RESULT_ID\""
                                    + "   AND testScriptResult2.\"INDEX\" IS NOT NULL"
                                    + "   AND testScriptResult2.\"INDEX\" > 0"
                                    + " ) ta ON (ta.testScriptResultId = testScriptResult.ID)"
                                    + " WHEN MATCHED "
                                    + " THEN"
                                    + "   UPDATE SET testScriptResult.DESCRIPTION = NULL,"
                                    + "              testScriptResult.SOURCE_SCRIPT_ID = -1" )
                            .executeUpdate();
        // Last of the five. After it, every result under a plain-text case with a positive INDEX
        // has DESCRIPTION NULL and SOURCE_SCRIPT_ID -1.
        log.debug("Script type changed from step-by-step to plain text: updated " + updatedRecords + " test script results.");

    }
    /**
     * Each statement is a correlated UPDATE: a subquery tied to the current scriptResult row fills
     * the row-value list in SET, and a WHERE EXISTS that repeats the same joins limits the update
     * to rows that have a match. Without that guard, rows with no matching step or script would
     * have their columns set to NULL by the empty subquery.
     */
    private void migrateTestScriptResultsForH2( Connection connection ) throws SQLException {
        // Update descriptions of steps whose index exists in the step table
        int updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + "  SET (DESCRIPTION, EXPECTED_RESULT, TEST_DATA, SOURCE_SCRIPT_ID) ="
                                    + "   ("
                                    + "       SELECT step.DESCRIPTION, step.EXPECTED_RESULT, step.TEST_DATA, step.ID"
                                    + "       FROM " + TEST_RESULT_TABLE + " AS testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + "        WHERE scriptResult.INDEX = step.INDEX"
                                    + "        AND testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + "   )"
                                    + "   WHERE EXISTS ("
                                    + "       SELECT 1"
                                    + "       FROM " + TEST_RESULT_TABLE + " AS testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + "        WHERE scriptResult.INDEX = step.INDEX"
                                    + "        AND testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + "   )" ).executeUpdate();
        // The row-value subquery must return at most one row, so two steps with the same INDEX in
        // one script make H2 fail the statement, which leads to the rollback.
        log.debug("Step-by-step: updated " + updatedRecords + " test script results.");

        // Reset DESCRIPTION to NULL and SOURCE_SCRIPT_ID to -1 in case there is a missing step
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + "  SET SOURCE_SCRIPT_ID = -1,"
                                    + "      DESCRIPTION = NULL"
                                    + " WHERE "
                                    + "    EXISTS ("
                                    + "        SELECT 1 FROM " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult2"
                                    + "        INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult2.TEST_RESULT_ID"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " AS step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + "        WHERE scriptResult.ID = scriptResult2.ID"
                                    + "        AND scriptResult.INDEX IS NOT NULL"
                                    + "    )"
                                    + "    AND NOT EXISTS ("
                                    + "        SELECT 1 FROM " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult2"
                                    + "        INNER JOIN " + TEST_RESULT_TABLE + " testResult ON testResult.ID = scriptResult2.TEST_RESULT_ID"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " AS step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID AND scriptResult2.INDEX = step.INDEX"
                                    + "        WHERE scriptResult.ID = scriptResult2.ID"
                                    + "        AND scriptResult.INDEX IS NOT NULL"
                                    + "    )" ).executeUpdate();
        // Both subqueries join the result table again as scriptResult2 and tie it to the target by
        // ID. The first EXISTS joins the step table without matching INDEX, so it holds only when
        // the script has at least one step; results under a step-by-step script with no steps are
        // not reset here, unlike in the other dialects.
        log.debug("Missing steps: updated " + updatedRecords + " test script results.");

        // Update descriptions of steps if the script type changed from plain text to step-by-step
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + "  SET (DESCRIPTION, SOURCE_SCRIPT_ID) ="
                                    + "   ("
                                    + "       SELECT step.DESCRIPTION, step.ID"
                                    + "       FROM " + TEST_RESULT_TABLE + " AS testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + "        WHERE scriptResult.INDEX IS NULL"
                                    + "        AND step.INDEX = 0"
                                    + "       AND testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + "   )"
                                    + "   WHERE EXISTS ("
                                    + "       SELECT 1"
                                    + "       FROM " + TEST_RESULT_TABLE + " AS testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + STEP_BY_STEP_SCRIPT_TABLE + " stepByStep ON stepByStep.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + STEP_BY_STEP_SCRIPT_TABLE + "'"
                                    + "        INNER JOIN " + STEP_TABLE + " step ON step.STEP_BY_STEP_SCRIPT_ID = stepByStep.ID"
                                    + "        WHERE scriptResult.INDEX IS NULL"
                                    + "        AND step.INDEX = 0"
                                    + "       AND testResult.ID = scriptResult.TEST_RESULT_ID"
                                    + "   )" ).executeUpdate();
        // The SET subquery and the EXISTS guard share the same conditions, so only null-INDEX
        // results under a script that has a step 0 change.
        log.debug("Script type changed from plain text to step-by-step: updated " + updatedRecords + " test script results.");

        // Update description with the plain text for plain text scripts
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + "  SET (DESCRIPTION, SOURCE_SCRIPT_ID) ="
                                    + "   ("
                                    + "       SELECT plainText.TEXT, plainText.ID"
                                    + "        FROM " + TEST_RESULT_TABLE + " testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + PLAIN_TEXT_SCRIPT_TABLE + " plainText ON plainText.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "       WHERE testResult.ID = TEST_RESULT_ID"
                                    + "    )"
                                    + "    WHERE EXISTS ("
                                    + "        SELECT 1"
                                    + "        FROM " + TEST_RESULT_TABLE + " testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + PLAIN_TEXT_SCRIPT_TABLE + " plainText ON plainText.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "        WHERE testResult.ID = TEST_RESULT_ID AND (scriptResult.INDEX IS NULL OR scriptResult.INDEX = 0)"
                                    + "   )" ).executeUpdate();
        // The SET subquery has no INDEX filter; the EXISTS guard supplies it, so only rows with
        // INDEX null or 0 are rewritten, each with the text and ID of its case's plain-text
        // script.
        log.debug("Plain text: updated " + updatedRecords + " test script results.");

        // Update descriptions to null in case a step-by-step script was replaced with plain text
        updatedRecords = connection.prepareStatement("UPDATE " + TEST_SCRIPT_RESULT_TABLE + " AS scriptResult"
                                    + "  SET SOURCE_SCRIPT_ID = -1,"
                                    + "      DESCRIPTION = NULL"
                                    + "    WHERE EXISTS ("
                                    + "        SELECT 1"
                                    + "        FROM " + TEST_RESULT_TABLE + " testResult"
                                    + "        INNER JOIN " + TEST_CASE_TABLE + " testCase ON testCase.ID = testResult.TEST_CASE_ID"
                                    + "        INNER JOIN " + PLAIN_TEXT_SCRIPT_TABLE + " plainText ON plainText.ID = testCase.TEST_SCRIPT_ID AND testCase.TEST_SCRIPT_TYPE = '" + PLAIN_TEXT_SCRIPT_TABLE + "'"
                                    + "        WHERE testResult.ID = TEST_RESULT_ID AND scriptResult.INDEX IS NOT NULL AND scriptResult.INDEX > 0"
                                    + "   )" ).executeUpdate();
        // The reset needs no values from a subquery, so an EXISTS guard alone selects plain-text
        // results with a positive INDEX.
        log.debug("Script type changed from step-by-step to plain text: updated " + updatedRecords + " test script results.");
    }

    /**
     * Applies the rules through ActiveObjects entities instead of SQL, saving each result on its
     * own; these writes use activeObjects, not the connection passed to executeUpdates.
     */
    private void migrateTestScriptResultsForHsqldb(){
        // Loads every test result at once and visits them one by one.
        TestResultEntity[] testResultEntities = activeObjects.find(TestResultEntity.class);

        for (TestResultEntity testResult : testResultEntities) {
            TestCaseEntity testCase = testResult.getTestCase();
            TestScriptEntity testScript = testCase.getTestScript();
            TestScriptResultEntity[] testScriptResults = testResult.getTestScriptResults();
            // Scripts of any other type match neither instanceof test, and their results are left
            // unchanged.
            if(testScript instanceof  PlainTextScriptEntity){
                for (int i = 0; i < testScriptResults.length; i++) {
                    TestScriptResultEntity testScriptResult = testScriptResults[i];
                    // Array position, not INDEX, decides here: element 0 gets the script text and
                    // ID, and every later element is reset. For three results, element 0 gets the
                    // text and elements 1 and 2 get NULL and -1, whatever their INDEX values, so
                    // the order in which getTestScriptResults returns rows decides which one keeps
                    // the text.
                    if(i == 0) { testScriptResult.setDescription(((PlainTextScriptEntity) testScript).getText()); testScriptResult.setSourceScriptId(testScript.getID()); }
                    else { testScriptResult.setDescription(null); testScriptResult.setSourceScriptId(-1); }

                    testScriptResult.save();
                }
            }else if(testScript instanceof  StepByStepScriptEntity){
                // Each result is handled by its INDEX, except that a null INDEX is treated
                // differently depending on array position.
                for (int i = 0; i < testScriptResults.length; i++) {
                    TestScriptResultEntity testScriptResult = testScriptResults[i];
                    // A null INDEX takes step 0 only when the result is first in the array; in the
                    // SQL dialects every null-INDEX result takes step 0.
                    if(testScriptResult.getIndex() == null && i == 0){
                        StepEntity step = getStepByIndex((StepByStepScriptEntity) testScript, 0);
                        // getStepByIndex returns null when the script has no step 0, which falls
                        // back to the -1 and NULL reset.
                        testScriptResult.setSourceScriptId(step == null ? -1 : step.getID());
                        testScriptResult.setDescription(step == null ? null : step.getDescription());
                    }else if(testScriptResult.getIndex() == null){
                        testScriptResult.setSourceScriptId(-1);
                        testScriptResult.setDescription(null);
                    }else {
                        // getIndex is non-null in this branch, as getStepByIndex requires, because
                        // it calls equals on the index it receives.
                        StepEntity step = getStepByIndex((StepByStepScriptEntity) testScript, testScriptResult.getIndex());

                        // A missing step resets only SOURCE_SCRIPT_ID and DESCRIPTION; test data
                        // and expected result keep their current values, as in the SQL statements.
                        if(step == null) {
                            testScriptResult.setSourceScriptId(-1);
                            testScriptResult.setDescription(null);
                        }else{
                            // A found step copies all four fields, like the first statement of
                            // each SQL dialect.
                            testScriptResult.setSourceScriptId(step.getID());
                            testScriptResult.setDescription(step.getDescription());
                            testScriptResult.setTestData(step.getTestData());
                            testScriptResult.setExpectedResult(step.getExpectedResult());
                        }
                    }
                    // Every result of a step-by-step case is saved, including those whose values
                    // did not change.
                    testScriptResult.save();
                }
            }
        }
    }

    /**
     * Scans getSteps linearly and returns the first step whose index equals the argument, or null
     * if none does; with duplicate indexes, the first in the returned order wins. index must be
     * non-null because equals is called on it, and a step with a null index simply does not match.
     */
    private StepEntity getStepByIndex(StepByStepScriptEntity testScript, Integer index) {
        for(StepEntity stepEntity : testScript.getSteps()){
            if(index.equals(stepEntity.getIndex())) { return stepEntity; }
        }
        return  null;
    }
    /**
     * Borrows the EntityManager from element 0 of find, which asks for every stored
     * TestScriptResultEntity in order to take one. It throws ArrayIndexOutOfBoundsException when
     * the table is empty, so upgrade calls it only after its count check.
     */
    public EntityManager getEntityManager(ActiveObjects ao){
        return ao.find( TestScriptResultEntity.class )[0].getEntityManager();
    }
}
