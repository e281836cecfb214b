/*
 * Text custom field filter for test cases that keeps the field ids and hands the inherited text
 * matching the shared test case subquery.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereTextCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseTextCustomField extends WhereTextCustomField {

    private final List<Long> customFieldIds;

    public WhereTestCaseTextCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    /**
     * Returns a new subquery on every call, built from the ids given at construction.
     */
    @Override
    protected SQLQuery subQuery() {
        return TestCaseCustomFieldUtil.subQuery(customFieldIds);
    }
}
