/*
 * Declares the QueryDSL columns of an issue link. It holds the issue id as a string and ties the
 * link, through id columns and foreign keys, to a test result, a test script result or a test
 * case.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

public interface TQLIssueLink<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  StringPath issueId();
  NumberPath<? extends Number> testResultId();
  ForeignKey testResult();
  NumberPath<? extends Number> testScriptResultId();
  ForeignKey testScriptResult();
  NumberPath<? extends Number> testCaseId();
  ForeignKey testCase();
}
