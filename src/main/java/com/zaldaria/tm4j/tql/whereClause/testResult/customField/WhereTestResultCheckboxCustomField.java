/*
 * Checkbox custom-field filter for test results. It holds the chosen custom field ids and passes
 * the shared per-result subquery through the inherited subQueryWhere, whereas the other
 * test-result classes here return that subquery unchanged.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereCheckboxCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestResultCheckboxCustomField extends WhereCheckboxCustomField {

    private final List<Long> customFieldIds;

    public WhereTestResultCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
        return subQueryWhere(TestResultCustomFieldUtil.subQuery(customFieldIds));
    }
}
