/*
 * Supplies the inherited decimal number filter with the custom field value subquery that is tied
 * to the current test run and limited to the configured field ids.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereDecimalNumberCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunDecimalNumberCustomField extends WhereDecimalNumberCustomField {
    private final List<Long> customFieldIds;

    public WhereTestRunDecimalNumberCustomField(List<Long> customFieldIds) {

        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        return  TestRunCustomFieldUtil.subQuery(customFieldIds);
    }
}
