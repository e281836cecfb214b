/*
 * Describes the test run table as QueryDSL paths for TQL queries through TQLTestRun. It follows
 * the same pattern as the other query classes here: one path field per column, foreign keys built
 * from local id paths, and accessors that return those fields. Several fields are named
 * differently from their columns. environmentIds, testResultStatusIds and userKeys are string
 * columns rather than numeric ones.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.reports.displayColumns.QueryDslForeignKey;
import com.zaldaria.tm4j.tql.qclasses.TQLTestRun;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Has only a constructor that takes a single table name, so unlike QTestResult this class cannot
 * be given an alias.
 */
public class QTestRun extends EnhancedRelationalPathBase<TestRunEntity> implements TQLTestRun<TestRunEntity> {
    public StringPath createdBy = createString("CREATED_BY");
    public DatePath<LocalDateTime> createdOn = createDate("CREATED_ON", LocalDateTime.class);
    public StringPath description = createString("DESCRIPTION");
    /**
     * plannedEndDate reads END_DATE and plannedStartDate below reads START_DATE; the "planned"
     * prefix exists only in the Java names.
     */
    public DatePath<Date> plannedEndDate = createDate("END_DATE", Date.class);
    public StringPath environmentIds = createString("ENVIRONMENT_IDS");
    /**
     * Both time columns are Integer here, while the matching QTestResult columns are Long, so
     * arithmetic across the two tables needs a common numeric type.
     */
    public NumberPath<Integer> estimatedTime = createInteger("ESTIMATED_TIME");
    public NumberPath<Integer> executionTime = createInteger("EXECUTION_TIME");
    public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();
    public NumberPath<Integer> issueCount = createInteger("ISSUE_COUNT");
    public StringPath issueId = createString("ISSUE_ID");
    public StringPath name = createString("NAME");
    public NumberPath<Long> projectId = createLong("PROJECT_ID");
    /**
     * versionId is a string path over PROJECT_VERSION_ID, whereas QTestResult holds its version id
     * as a Long, so relating the two needs a conversion.
     */
    public StringPath versionId = createString("PROJECT_VERSION_ID");
    public DatePath<Date> plannedStartDate = createDate("START_DATE", Date.class);
    /**
     * Holds the STATUS column as a string. It is separate from statusId, which is the integer
     * TEST_RUN_STATUS_ID column used by the status foreign key.
     */
    public StringPath testResultStatusIds = createString("STATUS");
    public NumberPath<Integer> testCaseCount = createInteger("TEST_CASE_COUNT");
    public StringPath updatedBy = createString("UPDATED_BY");
    /**
     * updatedOn is a LocalDate here while createdOn is a LocalDateTime, so conditions on the
     * update stamp take LocalDate values.
     */
    public DatePath<LocalDate> updatedOn = createDate("UPDATED_ON", LocalDate.class);
    public StringPath userKeys = createString("USER_KEYS");
    public StringPath key = createString("KEY");
    public StringPath owner = createString("OWNER");
    public NumberPath<Integer> folderId = createInteger("FOLDER_ID");
    /**
     * Annotated with the type name TEST_RUN_FOLDER and built from folderId just above. The key
     * must stay below its id path because initialisers run in order.
     */
    @QueryDslForeignKey(qTypeName = "TEST_RUN_FOLDER")
    public ForeignKey folder = createForeignKey(folderId, "ID");
    public final NumberPath<Integer> statusId = createInteger("TEST_RUN_STATUS_ID");
    @QueryDslForeignKey(qTypeName = "TEST_RUN_STATUS")
    public final ForeignKey status = createForeignKey(statusId, "ID");

    public final NumberPath<Integer> iterationId = createInteger("ITERATION_ID");
    @QueryDslForeignKey(qTypeName = "ITERATION")
    public final ForeignKey iteration = createForeignKey(iterationId, "ID");

    public QTestRun(String tableName) {
        super(TestRunEntity.class, tableName);
    }

    /**
     * Accessors return the fields unchanged, so code written against TQLTestRun and code using the
     * concrete class share the same path objects.
     */
    @Override
    public StringPath createdBy() {
        return createdBy;
    }

    @Override
    public DatePath<LocalDateTime> createdOn() {
        return createdOn;
    }

    @Override
    public StringPath description() {
        return description;
    }

    @Override
    public DatePath<Date> plannedEndDate() {
        return plannedEndDate;
    }

    @Override
    public StringPath environmentIds() {
        return environmentIds;
    }

    @Override
    public NumberPath<Integer> estimatedTime() {
        return estimatedTime;
    }

    @Override
    public NumberPath<Integer> executionTime() {
        return executionTime;
    }

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Integer> issueCount() {
        return issueCount;
    }

    @Override
    public StringPath issueId() {
        return issueId;
    }

    @Override
    public StringPath name() {
        return name;
    }

    @Override
    public NumberPath<Long> projectId() {
        return projectId;
    }

    @Override
    public StringPath versionId() {
        return versionId;
    }

    @Override
    public DatePath<Date> plannedStartDate() {
        return plannedStartDate;
    }

    @Override
    public StringPath testResultStatusIds() {
        return testResultStatusIds;
    }

    @Override
    public NumberPath<Integer> testCaseCount() {
        return testCaseCount;
    }

    @Override
    public StringPath updatedBy() {
        return updatedBy;
    }

    public DatePath<LocalDate> updatedOn() {
        return updatedOn;
    }

    @Override
    public StringPath userKeys() {
        return userKeys;
    }

    @Override
    public StringPath key() {
        return key;
    }

    @Override
    public StringPath owner() {
        return owner;
    }

    public StringPath ownerAid() {
        return null;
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
    public NumberPath<Integer> statusId() {
        return statusId;
    }

    @Override
    public ForeignKey status() {
        return status;
    }

    @Override
    public NumberPath<Integer> iterationId() {
        return iterationId;
    }

    @Override
    public ForeignKey iteration() {
        return iteration;
    }
}
