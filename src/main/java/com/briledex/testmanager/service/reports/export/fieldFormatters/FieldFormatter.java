/*
 * Contract for turning one query result row into the text of a single export cell.
 */
package com.briledex.testmanager.service.reports.export.fieldFormatters;

import com.querydsl.core.Tuple;

public interface FieldFormatter {

    String format(Tuple tuple);
}
