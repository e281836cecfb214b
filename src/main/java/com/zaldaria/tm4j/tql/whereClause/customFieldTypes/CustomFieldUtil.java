/*
 * Shared helper that adds one comparison on the custom field value's integer column to a custom
 * field subquery, chosen by the condition's operator.
 */
package com.zaldaria.tm4j.tql.whereClause.customFieldTypes;

import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.sql.SQLQuery;

public class CustomFieldUtil {

    /**
     * Reads a single value with getOne and passes the Number through unconverted. The cast is
     * needed because where on a raw SQLQuery returns QueryBase. Any operator other than =, >, >=,
     * < or <= returns the subquery with no added filter.
     */
    public static SQLQuery addIntValueCondition(TQLOperator operator, TQLValue<? extends Number> value, SQLQuery subQuery) {
        Number numberValue = value.getOne();
        if (operator.isEq()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().eq(numberValue));
        } else if (operator.isGt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().gt(numberValue));
        } else if (operator.isGte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().goe(numberValue));
        } else if (operator.isLt()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().lt(numberValue));
        } else if (operator.isLte()) {
            subQuery = (SQLQuery) subQuery.where(TQLTables.CUSTOM_FIELD_VALUE.intValue().loe(numberValue));
        }
        return subQuery;
    }
}
