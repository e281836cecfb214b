/*
 * Decimal number custom field filter for test cases that supplies the shared test case subquery to
 * the inherited decimal comparison logic.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereDecimalNumberCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseDecimalNumberCustomField extends WhereDecimalNumberCustomField {

    private final List<Long> customFieldIds;

    public WhereTestCaseDecimalNumberCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    /**
     * Returns a new subquery on every call, restricted to the ids held since construction.
     */
    @Override
    protected SQLQuery subQuery() {
        return TestCaseCustomFieldUtil.subQuery(customFieldIds);
    }
}
