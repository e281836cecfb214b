/*
 * Multi-choice custom field filter for test cases. The superclass holds the field ids and the
 * database accessor, and this class supplies only the subquery source.
 */
package com.zaldaria.tm4j.tql.whereClause.testCase.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereMultiChoiceCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestCaseMultiChoiceCustomField extends WhereMultiChoiceCustomField {

    public WhereTestCaseMultiChoiceCustomField(
            TQLDatabaseAccessor databaseAccessor, List<Long> customFieldIds) {
        super(databaseAccessor, customFieldIds);
    }


    /**
     * Reads the ids back through getCustomFieldIds because the superclass stores them, not a field
     * in this class.
     */
    @Override
    protected SQLQuery customFieldSubQuery() {
        return TestCaseCustomFieldUtil.subQuery(getCustomFieldIds());
    }


}
