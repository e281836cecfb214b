/*
 * User-picker custom-field filter for test results. anyUserForSubQuery builds the shared
 * per-result subquery from the custom field ids given at construction, creating a new one on each
 * call.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereUserPickerCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestResultUserPickerCustomField extends WhereUserPickerCustomField {

    private final List<Long> customFieldIds;

    public WhereTestResultUserPickerCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery anyUserForSubQuery() {
        return TestResultCustomFieldUtil.subQuery(customFieldIds);
    }
}
