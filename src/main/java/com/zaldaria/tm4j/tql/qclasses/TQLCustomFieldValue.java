/*
 * Declares the QueryDSL columns of a stored custom field value: the typed value columns, the
 * definition the value belongs to, and owner id columns with foreign keys for each kind of record
 * that can carry values.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.util.Date;

public interface TQLCustomFieldValue<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();

  /**
   * TQLOrderBy picks among these by field type. Checkbox, date, decimal and number use the path of
   * the matching kind, a single choice keeps the option id in intValue, and text and user list
   * values sort on castStringValue.
   */
  BooleanPath booleanValue();
  DatePath<Date> dateValue();
  NumberPath<Double> decimalValue();
  NumberPath<? extends Number> intValue();
  StringPath stringValue();
  StringPath stringValueAid();
  StringExpression castStringValueAid();
  StringExpression castStringValue();

  NumberPath<? extends Number> testCaseId();
  ForeignKey testCase();
  NumberPath<? extends Number> customFieldId();
  ForeignKey customField();
  NumberPath<? extends Number> testRunId();
  ForeignKey testRun();
  NumberPath<? extends Number> testPlanId();
  ForeignKey testPlan();
  NumberPath<? extends Number> testResultId();
  ForeignKey testResult();
  NumberPath<? extends Number> testScriptResultId();
  ForeignKey testScriptResult();
}
