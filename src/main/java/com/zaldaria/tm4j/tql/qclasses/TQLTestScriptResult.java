/*
 * Declares the columns of a test-script result table: ordering and parameter-set fields, step
 * description, test data, expected and actual results, source script fields and attachment
 * mapping, with keys to its test result and status.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLTestScriptResult<T> extends RelationalPath<T> {
    NumberPath<? extends Number> id();

    NumberPath<? extends Number> testResultId();

    /**
     * parameterSetId and sourceScriptId have no ForeignKey here, unlike testResultId and statusId,
     * so they can only be compared, not joined through a key.
     */
    NumberPath<? extends Number> parameterSetId();

    StringPath parameterSetGroup();

    NumberPath<? extends Number> index();

    ForeignKey testResult();

    StringPath description();

    StringPath testData();

    StringPath expectedResult();

    StringPath actualResult();

    StringPath sourceScriptType();

    NumberPath<? extends Number> sourceScriptId();

    NumberPath<? extends Number> statusId();

    ForeignKey status();

    StringPath stepAttachmentsMapping();
}
