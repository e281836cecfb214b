/*
 * Single-choice custom field filter for test cases. The superclass holds the accessor and field
 * ids, and this class supplies the subquery the inherited option matching runs against.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereSingleChoiceCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseSingleChoiceCustomField extends WhereSingleChoiceCustomField {

    public WhereTestCaseSingleChoiceCustomField(TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        super(databaseAccessor, customFieldIds);
    }

    /**
     * Gets the ids through getCustomFieldIds, since the superclass constructor stores them and
     * this class keeps no field of its own.
     */
    @Override
    protected SQLQuery anyOptionForSubQuery() {
        return TestCaseCustomFieldUtil.subQuery(getCustomFieldIds());
    }
}
