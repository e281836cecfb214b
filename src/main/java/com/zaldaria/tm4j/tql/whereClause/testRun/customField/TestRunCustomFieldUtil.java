/*
 * Builds correlated QueryDSL subqueries over custom field values that belong to the outer query's
 * current test run and to one of the given custom field ids. Callers wrap the result in exists or
 * notExists. The subqueries compare against TEST_RUN.id, so they only make sense inside a query
 * where TEST_RUN is joined. The two choice variants first fetch option ids for the option names in
 * the condition. Single choice then matches those ids against the integer column, and multi choice
 * matches them as delimited tokens in the string column.
 */
package com.zaldaria.tm4j.tql.whereClause.testRun.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Iterator;
import java.util.List;

public class TestRunCustomFieldUtil {
    /**
     * Base subquery reused by every type-specific clause, which adds its own value predicate with
     * further where calls.
     */
    static SQLQuery subQuery(List<Long> customFieldIds) {
        return (SQLQuery) SQLExpressions.select(TQLTables.CUSTOM_FIELD_VALUE.id())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
    }

    static SQLQuery multiChoiceCustomFieldSubQuery(TQLCondition condition,
                                                   List<Long> customFieldIds,
                                                   TQLDatabaseAccessor databaseAccessor) {
        // Option names are turned into ids right away, so building this subquery costs one
        // database read before the outer query runs.
        List<Number> optionsIds = transformOptionNamesIntoOptionIds(condition, customFieldIds, databaseAccessor);

        SQLQuery query = (SQLQuery) SQLExpressions.select(TQLTables.CUSTOM_FIELD_VALUE.id())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));

        // Multi-choice values are stored as "-id-" tokens, so match any of the selected option ids
        Iterator<Number> iterator = optionsIds.iterator();
        // The first matching id starts the OR chain. When no option name resolved to an id, the
        // filter falls back to intValue IN the empty id list instead of a LIKE pattern.
        BooleanExpression like = iterator.hasNext()
                ? getLikeExpression(iterator.next())
                : TQLTables.CUSTOM_FIELD_VALUE.intValue().in(optionsIds);
        // For ids 3 and 7 this gives stringValue LIKE '%-3-%' OR stringValue LIKE '%-7-%'.
        while(iterator.hasNext()){
            like = like.or(getLikeExpression(iterator.next()));
        }
        query = (SQLQuery) query.where(like);
        return query;
    }

    private static List<Number> transformOptionNamesIntoOptionIds(TQLCondition condition,
                                                          List<Long> customFieldIds,
                                                          TQLDatabaseAccessor databaseAccessor) {
        // Names come from the condition's value list. The lookup is limited to options of the
        // configured custom fields, so an equal name on another field is not picked up.
        return  databaseAccessor.run(sqlQueryFactory -> {
            SQLQuery<Number> query = (SQLQuery) sqlQueryFactory.select(TQLTables.CUSTOM_FIELD_OPTION.id()).from(TQLTables.CUSTOM_FIELD_OPTION);
            return query.where(TQLTables.CUSTOM_FIELD_OPTION.name().in(condition.getValue().getList()))
                    .where(TQLTables.CUSTOM_FIELD_OPTION.customFieldId().in(customFieldIds)).fetch();
        });
    }

    private static BooleanExpression getLikeExpression(Number optionId) {
        // The dashes on both sides keep id 3 from matching a stored token such as -13- or -31-.
        return TQLTables.CUSTOM_FIELD_VALUE.stringValue().like("%-" + optionId + "-%");
    }

    static SQLQuery singleChoiceCustomFieldSubQuery(TQLCondition condition,
                                                    List<Long> customFieldIds,
                                                    TQLDatabaseAccessor databaseAccessor) {
        // Same name-to-id lookup as the multi-choice case, also done when the clause is built.
        List<Number> optionsIds = transformOptionNamesIntoOptionIds(condition, customFieldIds, databaseAccessor);
        // A single-choice value keeps the selected option id in the integer column, so a plain IN
        // over the resolved ids is enough.
        return  (SQLQuery) SQLExpressions.select(TQLTables.CUSTOM_FIELD_VALUE.id())
                .from(TQLTables.CUSTOM_FIELD_VALUE)
                .where(TQLTables.CUSTOM_FIELD_VALUE.testRunId().eq(TQLTables.TEST_RUN.id()))
                .where(TQLTables.CUSTOM_FIELD_VALUE.intValue().in(optionsIds))
                .where(TQLTables.CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
    }
}
