/*
 * Maps the issue link table to Querydsl paths: a string ISSUE_ID column and three integer id
 * columns for a test result, a test script result and a test case. Each of the three has a foreign
 * key to an ID column. A second constructor adds a table alias for queries that use the table more
 * than once. Accessors return the fields created with the instance.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLIssueLink;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

public class QIssueLink extends EnhancedRelationalPathBase<IssueLinkEntity> implements TQLIssueLink<IssueLinkEntity> {

    public final NumberPath<Integer> id = (NumberPath) this.createIntegerCol("ID").asPrimaryKey().build();
    /**
     * Issue ids are kept as strings, unlike the integer ids of the test records.
     */
    public final StringPath issueId = this.createString("ISSUE_ID");
    public final NumberPath<Integer> testResultId = this.createInteger("TEST_RESULT_ID");
    /**
     * Each key reads the this-qualified id path from the line above; if the order were swapped, it
     * would receive null, as initializers run in source order.
     */
    public final ForeignKey<TestResultEntity> testResult = this.createForeignKey(this.testResultId, "ID");
    public final NumberPath<Integer> testScriptResultId = this.createInteger("TEST_SCRIPT_RESULT_ID");
    public final ForeignKey testScriptResult = this.createForeignKey(this.testScriptResultId, "ID");
    public final NumberPath<Integer> testCaseId = this.createInteger("TEST_CASE_ID");
    public final ForeignKey<TestCaseEntity> testCase = this.createForeignKey(this.testCaseId, "ID");

    public QIssueLink(String tableName) {
        super(IssueLinkEntity.class, tableName);
    }

    public QIssueLink(String tableName, String tableAlias) {
        super(IssueLinkEntity.class, tableName, tableAlias);
    }

    public NumberPath<Integer> id() {
        return id;
    }

    public StringPath issueId() {
        return issueId;
    }

    @Override
    public NumberPath<Integer> testResultId() {
        return testResultId;
    }

    public ForeignKey testResult() {
        return testResult;
    }

    @Override
    public NumberPath<Integer> testScriptResultId() {
        return testScriptResultId;
    }

    public ForeignKey testScriptResult() {
        return testScriptResult;
    }

    public NumberPath<Integer> testCaseId() {
        return testCaseId;
    }

    public ForeignKey testCase() {
        return testCase;
    }

}
