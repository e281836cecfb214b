/*
 * Single-choice custom-field filter for test results. The accessor and ids go to the superclass,
 * and anyOptionForSubQuery returns the shared per-result subquery built from the ids it hands
 * back.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereSingleChoiceCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestResultSingleChoiceCustomField extends WhereSingleChoiceCustomField {

    public WhereTestResultSingleChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        super(databaseAccessor, customFieldIds);
    }

    @Override
    protected SQLQuery anyOptionForSubQuery() {
        return TestResultCustomFieldUtil.subQuery(getCustomFieldIds());
    }
}
