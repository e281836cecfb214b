/*
 * Maps the trace-link settings table to QueryDSL paths so queries can select and filter its
 * columns with typed expressions: an integer primary key, a project id, seven boolean flags and
 * one string link-type id. Each path is built once, when the object is constructed, from the
 * column name passed to the pocketknife helpers. The accessor methods hand out those same path
 * objects through the TQLTraceLinkSettings interface, so query code can use them without depending
 * on this concrete class.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTraceLinkSettings;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TraceLinkSettingsEntity;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QTraceLinkSettings extends EnhancedRelationalPathBase<TraceLinkSettingsEntity> implements TQLTraceLinkSettings<TraceLinkSettingsEntity> {

    /**
     * Marked as the table's primary key; the string given to each create call is the database
     * column name, so it must match the real column or the generated SQL names a column that does
     * not exist.
     */
    public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath projectId = createInteger("PROJECT_ID");
    public BooleanPath issueTestRunAddTestCases = createBoolean("ISSUE_TEST_RUN_ADD_TEST_CASES");
    public BooleanPath issueTestRunAddTestPlans = createBoolean("ISSUE_TEST_RUN_ADD_TEST_PLANS");
    public BooleanPath issueTestPlanAddTestRuns = createBoolean("ISSUE_TEST_PLAN_ADD_TEST_RUNS");
    public BooleanPath resultAddIssueLink = createBoolean("RESULT_ADD_ISSUE_LINK");
    /**
     * The only non-boolean setting; the link type id is held as text, so any comparison against it
     * is a string comparison.
     */
    public StringPath resultAddIssueLinkTypeId = createString("RESULT_ADD_ISSUE_LINK_TYPE_ID");
    public BooleanPath resultAddTestCaseToIssue = createBoolean("RESULT_ADD_TEST_CASE_TO_ISSUE");
    public BooleanPath resultAddTestRunToIssue = createBoolean("RESULT_ADD_TEST_RUN_TO_ISSUE");
    public BooleanPath resultAddTestPlanToIssue = createBoolean("RESULT_ADD_TEST_PLAN_TO_ISSUE");

    /**
     * The table name is passed in rather than fixed here, so the caller decides which physical
     * table these column paths qualify.
     */
    public QTraceLinkSettings(String tableName) {
        super(TraceLinkSettingsEntity.class, tableName);
    }

    /**
     * Each accessor returns the field built above rather than a new path, so every call refers to
     * the same column object.
     */
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath projectId() {
        return projectId;
    }

    @Override
    public BooleanPath issueTestRunAddTestCases() {
        return this.issueTestRunAddTestCases;
    }

    @Override
    public BooleanPath issueTestRunAddTestPlans() {
        return this.issueTestRunAddTestPlans;
    }

    @Override
    public BooleanPath issueTestPlanAddTestRuns() {
        return this.issueTestPlanAddTestRuns;
    }

    @Override
    public BooleanPath resultAddIssueLink() {
        return this.resultAddIssueLink;
    }

    @Override
    public StringPath resultAddIssueLinkTypeId() {
        return this.resultAddIssueLinkTypeId;
    }

    @Override
    public BooleanPath resultAddTestCaseToIssue() {
        return this.resultAddTestCaseToIssue;
    }

    @Override
    public BooleanPath resultAddTestRunToIssue() {
        return this.resultAddTestRunToIssue;
    }

    @Override
    public BooleanPath resultAddTestPlanToIssue() {
        return this.resultAddTestPlanToIssue;
    }
}
