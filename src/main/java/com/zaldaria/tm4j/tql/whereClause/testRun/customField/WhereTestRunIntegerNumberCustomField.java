/*
 * Integer-number custom field filter for test runs: the inherited comparison logic runs against
 * the value sub-query built from the configured custom field ids.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereIntegerNumberCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunIntegerNumberCustomField extends WhereIntegerNumberCustomField {

    private final List<Long> customFieldIds;

    public WhereTestRunIntegerNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        return TestRunCustomFieldUtil.subQuery(customFieldIds);
    }

}
