/*
 * User picker custom field filter for test cases that supplies the shared test case subquery to
 * the inherited user matching logic.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereUserPickerCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseUserPickerCustomField extends WhereUserPickerCustomField {

    private final List<Long> customFieldIds;

    public WhereTestCaseUserPickerCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    /**
     * The inherited user matching runs against this subquery, which is rebuilt on each call from
     * the ids given at construction.
     */
    @Override
    protected SQLQuery anyUserForSubQuery() {
        return TestCaseCustomFieldUtil.subQuery(customFieldIds);
    }
}
