/*
 * Maps the test run item table to QueryDSL paths and exposes them through TQLTestRunItem. The
 * table has an ID primary key, INDEX and ISSUE_COUNT columns, and a TEST_RUN_ID column wrapped in
 * a foreign key to the referenced ID.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.reports.displayColumns.QueryDslForeignKey;
import com.zaldaria.tm4j.tql.qclasses.TQLTestRunItem;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestRunItemEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ForeignKey;

public class QTestRunItem extends EnhancedRelationalPathBase<TestRunItemEntity> implements TQLTestRunItem<TestRunItemEntity> {

	public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();

	public NumberPath<Integer> index = createInteger("INDEX");

	public NumberPath<Integer> issueCount = createInteger("ISSUE_COUNT");

	public NumberPath<Integer> testRunId = createInteger("TEST_RUN_ID");
	/**
	 * Annotated with the TEST_RUN type name and built on testRunId above. testRunId must stay
	 * declared first because field initialisers run top to bottom.
	 */
	@QueryDslForeignKey(qTypeName = "TEST_RUN")
	public final ForeignKey testRun = createForeignKey(testRunId, "ID");


	/**
	 * The logical table name is passed on unchanged together with the TestRunItemEntity type.
	 */
	public QTestRunItem(String logicalTableName) {
		super(TestRunItemEntity.class, logicalTableName);
	}

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Integer> index() {
        return index;
    }

    @Override
    public NumberPath<Integer> issueCount() {
        return issueCount;
    }

    @Override
    public NumberPath<Integer> testRunId() {
        return testRunId;
    }

    public ForeignKey testRun() {
        return testRun;
    }
}
