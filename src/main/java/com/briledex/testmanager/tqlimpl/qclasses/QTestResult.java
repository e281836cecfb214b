/*
 * Maps the test result table to typed QueryDSL column paths for building queries, and exposes them
 * through the TQLTestResult accessors. Each column path is created once as a field when an
 * instance is built. Each foreign key wraps an id column path that was created earlier and points
 * it at the referenced table's ID column. Callers can read paths through the public fields or
 * through the interface methods, which return the same objects.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.reports.displayColumns.QueryDslForeignKey;
import com.zaldaria.tm4j.tql.qclasses.TQLTestResult;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.OptionValueEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.util.Date;

/**
 * The entity type argument ties the path to TestResultEntity rows. Every column name string below
 * must match the physical column, because the field name plays no part in the generated SQL.
 */
public class QTestResult extends EnhancedRelationalPathBase<TestResultEntity>
        implements TQLTestResult<TestResultEntity> {

    /**
     * Built with the column builder rather than createInteger, so the ID column is also registered
     * as this path's primary key.
     */
    public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();

    public final StringPath key = createString("KEY");

    public final BooleanPath lastTestResult = createBoolean("LAST_TEST_RESULT");

    public final BooleanPath automated = createBoolean("AUTOMATED");

    public final StringPath userKey = createString("USER_KEY");

    /**
     * Execution and planned dates use java.util.Date, while the created and updated stamps use
     * LocalDateTime, so values compared against these paths must have the matching type.
     */
    public final DatePath<java.util.Date> executionDate = createDate("EXECUTION_DATE", java.util.Date.class);

    public final NumberPath<Long> executionTime = createLong("EXECUTION_TIME");

    public final NumberPath<Long> estimatedTime = createLong("ESTIMATED_TIME");

    /**
     * The field is named statusId, but the column it reads is TEST_RESULT_STATUS_ID. The status
     * foreign key further down is built on this path.
     */
    public final NumberPath<Integer> statusId = createInteger("TEST_RESULT_STATUS_ID");

    public final StringPath createdBy = createString("CREATED_BY");

    public final DatePath<java.time.LocalDateTime> createdOn = createDate("CREATED_ON", java.time.LocalDateTime.class);

    public final StringPath updatedBy = createString("UPDATED_BY");

    public final DatePath<java.time.LocalDateTime> updatedOn = createDate("UPDATED_ON", java.time.LocalDateTime.class);

    public final StringPath assignedTo = createString("ASSIGNED_TO");

    public final NumberPath<Long> jiraVersionId = createLong("JIRA_VERSION_ID");

    public final DatePath<java.util.Date> plannedStartDate = createDate("PLANNED_START_DATE", java.util.Date.class);

    public final DatePath<java.util.Date> plannedEndDate = createDate("PLANNED_END_DATE", java.util.Date.class);

    public final DatePath<java.util.Date> actualStartDate = createDate("ACTUAL_START_DATE", java.util.Date.class);

    public final NumberPath<Integer> testRunItemId = createInteger("TEST_RUN_ITEM_ID");

    /**
     * Field initialisers run in declaration order, so each foreign key must stay below the id path
     * it wraps; if it were moved above, createForeignKey would receive a null path. This key has
     * neither a QueryDslForeignKey annotation nor an entity type argument, unlike the status,
     * testCase and testRun keys, which have both.
     */
    public final ForeignKey testRunItem = createForeignKey(testRunItemId, "ID");

    /**
     * The annotation attaches the type name TEST_RESULT_STATUS to this key, and the
     * OptionValueEntity argument records the entity behind the referenced table.
     */
    @QueryDslForeignKey(qTypeName = "TEST_RESULT_STATUS")
    public final ForeignKey<OptionValueEntity> status = createForeignKey(statusId, "ID");

    public final NumberPath<Integer> testCaseId = createInteger("TEST_CASE_ID");

    @QueryDslForeignKey(qTypeName = "TEST_CASE")
    public final ForeignKey<TestCaseEntity> testCase = createForeignKey(testCaseId, "ID");

    public final NumberPath<Integer> testRunId = createInteger("TEST_RUN_ID");

    @QueryDslForeignKey(qTypeName = "TEST_RUN")
    public final ForeignKey<TestRunEntity> testRun = createForeignKey(testRunId, "ID");

    public NumberPath<Integer> environmentId = createInteger("ENVIRONMENT_ID");

    @QueryDslForeignKey(qTypeName = "ENVIRONMENT")
    public ForeignKey environment = createForeignKey(environmentId, "ID");

    /**
     * This path reads the SPRINT_ID column even though the field and accessor are named for
     * iteration, so a filter on iterationId becomes a condition on SPRINT_ID.
     */
    public final NumberPath<Integer> iterationId = createInteger("SPRINT_ID");

    @QueryDslForeignKey(qTypeName = "ITERATION")
    public final ForeignKey iteration = createForeignKey(iterationId, "ID");

    /**
     * Builds the path with no alias. The two-argument constructor lets the same table appear more
     * than once in one query, for example in a self join, under distinct aliases.
     */
    public QTestResult(String tableName) {
        super(TestResultEntity.class, tableName);
    }

    public QTestResult(String tableName, String alias) {
        super(TestResultEntity.class, tableName, alias);
    }

    /**
     * Each accessor below returns the field of the same name, so a path taken from the interface
     * and one read from the field are the same object and can be mixed in one query.
     */
    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public StringPath key() {
        return key;
    }

    @Override
    public BooleanPath lastTestResult() {
        return lastTestResult;
    }

    @Override
    public BooleanPath automated() {
        return automated;
    }

    @Override
    public StringPath userKey() {
        return userKey;
    }

    public StringPath userAid() {
        return null;
    }

    @Override
    public DatePath<java.util.Date> executionDate() {
        return executionDate;
    }

    @Override
    public NumberPath<Long> executionTime() {
        return executionTime;
    }

    @Override
    public NumberPath<Long> estimatedTime() {
        return estimatedTime;
    }

    @Override
    public NumberPath<Integer> statusId() {
        return statusId;
    }

    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    @Override
    public DatePath<java.time.LocalDateTime> createdOn() {
        return createdOn;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    public DatePath<java.time.LocalDateTime> updatedOn() {
        return updatedOn;
    }

    @Override
    public NumberPath<Integer> testRunItemId() {
        return testRunItemId;
    }

    @Override
    public ForeignKey testRunItem() {
        return testRunItem;
    }

    @Override
    public ForeignKey status() {
        return status;
    }

    @Override
    public NumberPath<Integer> testCaseId() {
        return testCaseId;
    }

    @Override
    public ForeignKey testCase() {
        return testCase;
    }

    @Override
    public NumberPath<Integer> testRunId() {
        return testRunId;
    }

    @Override
    public ForeignKey testRun() {
        return testRun;
    }

    @Override
    public NumberPath<Integer> environmentId() {
        return environmentId;
    }

    @Override
    public ForeignKey environment() {
        return environment;
    }

    @Override
    public StringPath assignedTo() {
        return assignedTo;
    }

    public StringPath assignedToAid() {
        return null;
    }

    @Override
    public NumberPath<Long> jiraVersionId() {
        return jiraVersionId;
    }

    @Override
    public DatePath<Date> plannedStartDate() {
        return plannedStartDate;
    }

    @Override
    public DatePath<Date> plannedEndDate() {
        return plannedEndDate;
    }

    @Override
    public DatePath<Date> actualStartDate() {
        return actualStartDate;
    }

    @Override
    public NumberPath<Integer> iterationId() {
        return iterationId;
    }

    public ForeignKey iteration() {
        return iteration;
    }
}
