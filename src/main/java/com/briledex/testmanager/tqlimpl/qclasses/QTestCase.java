/*
 * Maps the test case table for Querydsl under the TQLTestCase contract, covering identity,
 * project, versioning, archiving, ownership and audit columns, timing figures, text fields and
 * links to status, folder, priority and test script rows. Each link is a pair: an integer ID
 * column path and a foreign key built from it that points at the target's ID column. Queries can
 * filter on the raw ID or join through the key. Paths are built during construction and returned
 * unchanged by the accessors, and there are two constructors, with or without a table alias.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.reports.displayColumns.QueryDslForeignKey;
import com.zaldaria.tm4j.tql.qclasses.TQLTestCase;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.util.Date;

public class QTestCase extends EnhancedRelationalPathBase<TestCaseEntity> implements TQLTestCase<TestCaseEntity> {
    /**
     * Primary key column; the raw cast fits the builder result into the typed field.
     */
    public final NumberPath<Integer> id = (NumberPath) createIntegerCol("ID").asPrimaryKey().build();
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    public final StringPath key = createString("KEY");
    public final StringPath name = createString("NAME");
    public final BooleanPath latestVersion = createBoolean("LATEST_VERSION");
    public final BooleanPath archived = createBoolean("ARCHIVED");
    public StringPath componentId = createString("COMPONENT_ID");
    public StringPath owner = createString("OWNER");
    public StringPath createdBy = createString("CREATED_BY");
    public DatePath<Date> createdOn = createDate("CREATED_ON", Date.class);
    public StringPath updatedBy = createString("UPDATED_BY");
    public DatePath<Date> updatedOn = createDate("UPDATED_ON", Date.class);
    /**
     * MAJOR_VERSION is an integer path, so version filters compare numbers, so that 10 sorts after
     * 9, rather than text.
     */
    public NumberPath<Integer> majorVersion = createInteger("MAJOR_VERSION");
    /**
     * The fields and accessors use the short names estimated and average, while the columns are
     * ESTIMATED_TIME and AVERAGE_TIME.
     */
    public final NumberPath<Integer> estimated = createInteger("ESTIMATED_TIME");
    public final NumberPath<Integer> average = createInteger("AVERAGE_TIME");
    public StringPath objective = createString("OBJECTIVE");
    public StringPath precondition = createString("PRECONDITION");
    public StringPath paramType = createString("PARAM_TYPE");
    /**
     * The key below reads this field while the object initialises, and Java runs field
     * initialisers in declaration order. That is why each ID column in this class sits above the
     * key built from it.
     */
    public final NumberPath<Integer> statusId = createInteger("STATUS_ID");
    /**
     * Links STATUS_ID to the ID column of an OptionValueEntity row, the entity QStatus maps; the
     * annotation tags this key with the type name TEST_CASE_STATUS.
     */
    @QueryDslForeignKey(qTypeName = "TEST_CASE_STATUS")
    public final ForeignKey<OptionValueEntity> status = createForeignKey(statusId, "ID");
    /**
     * A second link into OptionValueEntity rows, for the status of the last test result; unlike
     * status, folder, priority and testScript, it carries no QueryDslForeignKey annotation.
     */
    public final NumberPath<Integer> lastTestResultStatusId = createInteger("LAST_TEST_RESULT_STATUS_ID");
    public final ForeignKey<OptionValueEntity> lastTestResultStatus = createForeignKey(
            lastTestResultStatusId,
            "ID"
    );
    public NumberPath<Integer> folderId = createInteger("FOLDER_ID");
    /**
     * folder, priority and testScript are raw ForeignKey fields, so their target entity type is
     * not stated here, only the joined ID column.
     */
    @QueryDslForeignKey(qTypeName = "TEST_CASE_FOLDER")
    public ForeignKey folder = createForeignKey(folderId, "ID");
    public NumberPath<Integer> priorityId = createInteger("PRIORITY_ID");
    @QueryDslForeignKey(qTypeName = "TEST_CASE_PRIORITY")
    public ForeignKey priority = createForeignKey(priorityId, "ID");
    private StringPath testScriptType = createString("TEST_SCRIPT_TYPE");
    /**
     * TEST_SCRIPT_ID pairs with the TEST_SCRIPT_TYPE column above, which is reachable from outside
     * only through testScriptType().
     */
    public final NumberPath<Integer> testScriptId = createInteger("TEST_SCRIPT_ID");
    @QueryDslForeignKey(qTypeName = "BDDSRIPT")
    public ForeignKey testScript = createForeignKey(testScriptId, "ID");

    /**
     * Builds the paths without an alias; use the two-argument form when the table must appear
     * under its own name in a query.
     */
    public QTestCase(final String returnTableName) {
        super(TestCaseEntity.class, returnTableName);
    }

    public QTestCase(final String returnTableName, final String returnTableAlias) {
        super(TestCaseEntity.class, returnTableName, returnTableAlias);
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Long> projectId() {
        return projectId;
    }

    @Override
    public StringPath key() {
        return key;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public StringPath owner() {
        return owner;
    }

    public StringPath ownerAid() {
        return null;
    }

    @Override
    public StringPath componentId() {
        return componentId;
    }

    @Override
    public NumberPath<Integer> estimated() {
        return estimated;
    }

    @Override
    public NumberPath<? extends Number> average() {
        return average;
    }

    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    public StringPath createdByAid() {
        return null;
    }

    @Override
    public DatePath<Date> createdOn() {
        return createdOn;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    public DatePath<Date> updatedOn() {
        return updatedOn;
    }

    @Override
    public BooleanPath latestVersion() {
        return latestVersion;
    }

    @Override
    public BooleanPath archived() {
        return archived;
    }

    @Override
    public NumberPath<Integer> majorVersion() {
        return majorVersion;
    }

    @Override
    public StringPath objective() {
        return objective;
    }

    @Override
    public StringPath precondition() {
        return precondition;
    }

    @Override
    public StringPath paramType() {
        return paramType;
    }

    public NumberPath<Integer> statusId() {
        return statusId;
    }

    @Override
    public ForeignKey status() {
        return status;
    }

    @Override
    public NumberPath<Integer> lastTestResultStatusId() {
        return lastTestResultStatusId;
    }

    @Override
    public ForeignKey lastTestResultStatus() {
        return lastTestResultStatus;
    }

    @Override
    public NumberPath<Integer> priorityId() {
        return priorityId;
    }

    @Override
    public ForeignKey priority() {
        return priority;
    }

    @Override
    public NumberPath<Integer> folderId() {
        return folderId;
    }

    @Override
    public ForeignKey folder() {
        return folder;
    }

    @Override
    public StringPath testScriptType() {
        return testScriptType;
    }

    public NumberPath<? extends Number> testScriptId() {
        return testScriptId;
    }

    @Override
    public ForeignKey testScript() {
        return testScript;
    }
}
