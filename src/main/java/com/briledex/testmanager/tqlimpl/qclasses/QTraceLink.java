/*
 * Maps the trace link table to QueryDSL paths for TQL queries through TQLTraceLink. A row holds an
 * issue id, URL and Confluence columns, plus integer ids for a test result, type, script result,
 * test case, test run and test plan. Each of these ids is wrapped in a foreign key to the
 * referenced table's ID column. None of these keys has a QueryDslForeignKey annotation.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.tql.qclasses.TQLTraceLink;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestCaseEntity;
import com.briledex.testmanager.model.activeobjects.TestPlanEntity;
import com.briledex.testmanager.model.activeobjects.TestResultEntity;
import com.briledex.testmanager.model.activeobjects.TestRunEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkEntity;
import com.briledex.testmanager.model.activeobjects.TraceLinkTypeEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

public class QTraceLink extends EnhancedRelationalPathBase<TraceLinkEntity> implements TQLTraceLink<TraceLinkEntity> {

	public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();

	public final StringPath issueId = createString("ISSUE_ID");

	public final NumberPath<Integer> testResultId = createInteger("TEST_RESULT_ID");
	/**
	 * The type argument names the entity behind the referenced table; testScriptResult below is
	 * the only key here without one.
	 */
	public final ForeignKey<TestResultEntity> testResult = createForeignKey(testResultId, "ID");

	public final NumberPath<Integer> typeId = createInteger("TYPE_ID");
	public final ForeignKey<TraceLinkTypeEntity> type = createForeignKey(typeId, "ID");

	public final NumberPath<Integer> testScriptResultId = createInteger("TEST_SCRIPT_RESULT_ID");
	public final ForeignKey testScriptResult = createForeignKey(testScriptResultId, "ID");

	public final NumberPath<Integer> testCaseId = createInteger("TEST_CASE_ID");
	public final ForeignKey<TestCaseEntity> testCase = createForeignKey(testCaseId, "ID");

	public final NumberPath<Integer> testRunId = createInteger("TEST_RUN_ID");
	public final ForeignKey<TestRunEntity> testRun = createForeignKey(testRunId, "ID");

	/**
	 * Every key here sits directly under its id path, which keeps the id initialised before
	 * createForeignKey reads it.
	 */
	public NumberPath<Integer> testPlanId = createInteger("TEST_PLAN_ID");
	public final ForeignKey<TestPlanEntity> testPlan = createForeignKey(testPlanId, "ID");

	/**
	 * url and urlDescription are plain string columns with no key, as are the two Confluence
	 * columns below.
	 */
	public StringPath url = createString("URL");

	public StringPath urlDescription = createString("URL_DESCRIPTION");

	/**
	 * CONFLUENCE_APP_ID and CONFLUENCE_PAGE_ID are string columns, so ids compared against them
	 * must be given as text.
	 */
	public StringPath confluenceAppId = createString("CONFLUENCE_APP_ID");

	public StringPath confluencePageId = createString("CONFLUENCE_PAGE_ID");

	public QTraceLink(String tableName) {
		super(TraceLinkEntity.class, tableName);
	}

	/**
	 * The alias form lets two trace link paths over the same table appear in one query without
	 * their columns clashing.
	 */
	public QTraceLink(String tableName, String tableAlias) {
		super(TraceLinkEntity.class, tableName, tableAlias);
	}

    /**
     * The accessors return the fields, including those written on one line, so the interface and
     * the fields expose the same path objects.
     */
    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public StringPath issueId() {
        return issueId;
    }

    @Override
    public NumberPath<Integer> testResultId() {
        return testResultId;
    }

    @Override
    public ForeignKey testResult() {
    	return testResult;}

    @Override
    public NumberPath<Integer> typeId() {
        return typeId;
    }

    @Override
    public ForeignKey type() {return type; }

    @Override
    public NumberPath<Integer> testScriptResultId() {
        return testScriptResultId;
    }

    @Override
    public ForeignKey testScriptResult() {return testScriptResult;}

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
		return testRunId;}

    @Override
    public ForeignKey testRun() {
    	return testRun;
    }

    @Override
    public NumberPath<Integer> testPlanId() {
        return testPlanId;
    }

    @Override
    public ForeignKey testPlan() {
        return testPlan;
    }

    @Override
    public StringPath url() {
        return url;
    }

    @Override
    public StringPath urlDescription() {
        return urlDescription;
    }

    public StringPath confluenceAppId() {
        return confluenceAppId;
    }

    @Override
    public StringPath confluencePageId() {
        return confluencePageId;
    }
}
