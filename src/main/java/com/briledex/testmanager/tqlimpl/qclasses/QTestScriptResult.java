/*
 * Maps the test script result table to QueryDSL paths and exposes them through
 * TQLTestScriptResult. Rows point to a test result through TEST_RESULT_ID and to a status through
 * TEST_RESULT_STATUS_ID. Both are wrapped in foreign keys to the referenced ID columns, and each
 * accessor returns its field.
 */
package com.briledex.testmanager.tqlimpl.qclasses;

import com.zaldaria.tm4j.reports.displayColumns.QueryDslForeignKey;
import com.zaldaria.tm4j.tql.qclasses.TQLTestScriptResult;
import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.briledex.testmanager.model.activeobjects.TestScriptResultEntity;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;

public class QTestScriptResult extends EnhancedRelationalPathBase<TestScriptResultEntity>
        implements TQLTestScriptResult<TestScriptResultEntity> {

	/**
	 * Marked as the primary key through the column builder.
	 */
	public final NumberPath<Integer> id = createIntegerCol("ID").asPrimaryKey().build();

	/**
	 * testResultId is declared here, but its foreign key comes after index. Any id path must be
	 * declared before the key that wraps it, since initialisers run top to bottom.
	 */
	public final NumberPath<Integer> testResultId = createInteger("TEST_RESULT_ID");

	public final NumberPath<Integer> parameterSetId = createInteger("PARAMETER_SET_ID");

	public final StringPath parameterSetGroup = createString("PARAMETER_SET_GROUP");

	public final NumberPath<Integer> index = createInteger("INDEX");
	/**
	 * Unlike status, this key has no QueryDslForeignKey annotation, so it carries no type name.
	 */
	public final ForeignKey testResult = createForeignKey(testResultId, "ID");

	public final StringPath description = createString("DESCRIPTION");

	public final StringPath testData = createString("TEST_DATA");

	public final StringPath expectedResult = createString("EXPECTED_RESULT");

	//Mapped to COMMENT in AO
	public final StringPath actualResult = createString("COMMENT");

	/**
	 * sourceScriptType and sourceScriptId are separate plain columns, and no foreign key is built
	 * from them.
	 */
	public final StringPath sourceScriptType = createString("SOURCE_SCRIPT_TYPE");

	public final NumberPath<Integer> sourceScriptId = createInteger("SOURCE_SCRIPT_ID");

	/**
	 * Uses the same status column name as QTestResult. stepAttachmentsMapping, declared between
	 * this path and its key, is a plain string column.
	 */
	public final NumberPath<Integer> statusId = createInteger("TEST_RESULT_STATUS_ID");
	public final StringPath stepAttachmentsMapping = createString("STEP_ATTACHMENTS_MAPPING");
	@QueryDslForeignKey(qTypeName = "TEST_RESULT_STATUS")
	public final ForeignKey status = createForeignKey(statusId, "ID");

	public QTestScriptResult(String logicalTableName) {
		super(TestScriptResultEntity.class, logicalTableName);
	}

    @Override
    public NumberPath<Integer> id() {
        return id;
    }

    @Override
    public NumberPath<Integer> testResultId() {
        return testResultId;
    }

    @Override
    public NumberPath<Integer> parameterSetId() {
        return parameterSetId;
    }

    @Override
    public StringPath parameterSetGroup() {
        return parameterSetGroup;
    }

    @Override
    public NumberPath<Integer> index() {
        return index;
    }

    @Override
    public ForeignKey testResult() {
        return testResult;
    }

    @Override
    public StringPath description() {
        return description;
    }

    @Override
    public StringPath testData() {
        return testData;
    }

    @Override
    public StringPath expectedResult() {
        return expectedResult;
    }

    /**
     * Returns the path over the COMMENT column, so a query on actualResult filters and selects
     * COMMENT.
     */
    @Override
    public StringPath actualResult() {
        return actualResult;
    }

    @Override
    public StringPath sourceScriptType() {
        return sourceScriptType;
    }

    @Override
    public NumberPath<Integer> sourceScriptId() {
        return sourceScriptId;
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
    public StringPath stepAttachmentsMapping() {
        return stepAttachmentsMapping;
    }
	
}
