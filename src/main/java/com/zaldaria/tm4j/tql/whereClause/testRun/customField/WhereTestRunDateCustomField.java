package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereDateCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunDateCustomField extends WhereDateCustomField {
    private final List<Long> customFieldIds;

    public WhereTestRunDateCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        // Returns the test-run-correlated custom field value subquery for the configured field ids
        // unchanged. It adds no date predicate of its own here.
        return  TestRunCustomFieldUtil.subQuery(customFieldIds);
    }
}
