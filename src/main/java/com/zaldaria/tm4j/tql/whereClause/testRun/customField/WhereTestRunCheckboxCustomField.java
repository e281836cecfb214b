/*
 * Gives the inherited checkbox filter its row source: custom field values of the current test run
 * for the configured field ids. That query is passed through the inherited subQueryWhere before it
 * is returned.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.whereClause.customFieldTypes.WhereCheckboxCustomField;
import com.querydsl.sql.SQLQuery;

import java.util.List;

public class WhereTestRunCheckboxCustomField extends WhereCheckboxCustomField {
    private final List<Long> customFieldIds;

    public WhereTestRunCheckboxCustomField(List<Long> customFieldIds) {
        this.customFieldIds = customFieldIds;
    }

    @Override
    protected SQLQuery subQuery() {
       return  subQueryWhere(TestRunCustomFieldUtil.subQuery(customFieldIds));
    }
}
