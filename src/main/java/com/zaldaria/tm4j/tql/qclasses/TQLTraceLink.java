/*
 * Declares the column paths of a trace-link table: six numeric id columns, for type, test result,
 * script result, test case, test run and test plan, each paired with a ForeignKey for joins, plus
 * string columns for an issue id, a URL and its description, and two further ids.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLTraceLink<T> extends RelationalPath<T> {

    NumberPath<? extends Number> id();

    /**
     * issueId is a StringPath with no ForeignKey, so it is matched by value rather than joined
     * through a key.
     */
    StringPath issueId();

    NumberPath<? extends Number> testResultId();

    ForeignKey testResult();

    NumberPath<? extends Number> typeId();

    ForeignKey type();

    NumberPath<? extends Number> testScriptResultId();

    ForeignKey testScriptResult();

    NumberPath<? extends Number> testCaseId();

    ForeignKey testCase();

    NumberPath<? extends Number> testRunId();

    ForeignKey testRun();

    NumberPath<? extends Number> testPlanId();

    ForeignKey testPlan();

    StringPath url();

    StringPath urlDescription();

    StringPath confluenceAppId();

    StringPath confluencePageId();

}
