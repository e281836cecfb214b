/*
 * Declares the QueryDSL columns of an attachment table for typed SQL queries. Its result id
 * columns pair with ForeignKey members that tie an attachment to a test result or a test script
 * result.
 */
package com.zaldaria.tm4j.tql.qclasses;

import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.RelationalPath;

import java.time.LocalDateTime;

public interface TQLAttachment<T> extends RelationalPath<T> {
  NumberPath<? extends Number> id();
  NumberPath<? extends Number> projectId();
  StringPath name();
  NumberPath<? extends Number> testResultId();
  ForeignKey testResult();
  NumberPath<? extends Number> testScriptResultId();
  ForeignKey testScriptResult();
  StringPath fileName();
  NumberPath<? extends Number> fileSize();
  StringPath mimeType();
  /**
   * Typed as LocalDateTime, unlike the Date paths of the other tables in this package.
   */
  DatePath<LocalDateTime> createdOn();
  BooleanPath temporary();
  StringPath userKey();
}
