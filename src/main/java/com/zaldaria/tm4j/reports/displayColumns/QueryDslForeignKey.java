package com.zaldaria.tm4j.reports.displayColumns;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation related to {@link com.querydsl.sql.ForeignKey} field in QTables object in {@link com.zaldaria.tm4j.tql.qclasses.TQLTables}
 *
 * @see com.querydsl.sql.ForeignKey
 * @see com.zaldaria.tm4j.tql.qclasses.TQLTables
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface QueryDslForeignKey {

  /**
   * Must equal the exact name of a static field in TQLTables. It is resolved by reflection at
   * runtime, so renaming that field only fails when a response is built.
   */
  String qTypeName();
}
