/*
 * Date custom field filter for test cases that keeps the field ids and hands the inherited date
 * filtering the shared test case subquery.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereDateCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseDateCustomField extends WhereDateCustomField {

    private final List<Long> customFieldIds;

    public WhereTestCaseDateCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    /**
     * Builds a fresh subquery on each call from the ids given at construction.
     */
    @Override
    protected SQLQuery subQuery() {
        return TestCaseCustomFieldUtil.subQuery(customFieldIds);
    }
}
