/*
 * Text custom-field filter for test results. The inherited logic obtains a newly built
 * shared-helper subquery on each call, limited to the custom field ids given at construction.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereTextCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestResultTextCustomField extends WhereTextCustomField {

    private final List<Long> customFieldIds;

    public WhereTestResultTextCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        return TestResultCustomFieldUtil.subQuery(customFieldIds);
    }
}
