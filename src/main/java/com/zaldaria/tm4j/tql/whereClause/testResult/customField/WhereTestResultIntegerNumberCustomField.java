/*
 * Integer-number custom-field filter for test results. The ids list is stored as passed, not
 * copied, and each subQuery call builds a new shared-helper subquery from it.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereIntegerNumberCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestResultIntegerNumberCustomField extends WhereIntegerNumberCustomField {

    private final List<Long> customFieldIds;

    public WhereTestResultIntegerNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        return TestResultCustomFieldUtil.subQuery(customFieldIds);
    }
}
