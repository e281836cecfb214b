/*
 * Checkbox custom field filter for test cases that feeds the inherited checkbox logic the shared
 * test case subquery.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereCheckboxCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseCheckboxCustomField extends WhereCheckboxCustomField {

    private final List<Long> customFieldIds;

    public WhereTestCaseCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    /**
     * Unlike the other test case field types, this one passes the shared subquery through the
     * inherited subQueryWhere before returning it.
     */
    @Override
    protected SQLQuery subQuery() {
        return subQueryWhere(TestCaseCustomFieldUtil.subQuery(customFieldIds));
    }
}
