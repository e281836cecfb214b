/*
 * Builds the custom-field-value subqueries shared by the test plan custom field filters. A base
 * subquery picks value rows of the given custom field ids. It is then correlated either to a test
 * plan joined in the outer query or, through trace links, to the test run of an outer TEST_RESULT
 * row. The choice-field builders first resolve option names to option ids with an immediate
 * database query, then match those ids against the stored value. Callers add their own value
 * predicates and wrap the result in EXISTS or NOT EXISTS.
 */
package com.zaldaria.tm4j.tql.whereClause.testPlan.customField;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.util.Iterator;
import java.util.List;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_OPTION;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.CUSTOM_FIELD_VALUE;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_PLAN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RUN;
import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TRACE_LINK;

class TestPlanCustomFieldUtil {

    /**
     * Requires TEST_PLAN to be bound in the enclosing query, since the value row must belong to
     * that plan.
     */
    static SQLQuery customFieldSubQueryForTestPlanInJoin(SQLQuery<?> query) {
        return query
                .where(CUSTOM_FIELD_VALUE.testPlanId().eq(TEST_PLAN.id()));
    }

    /**
     * Requires TEST_RESULT in the enclosing query: a value row counts if its plan is trace-linked
     * to the test run of that result, so one result can match through several linked plans.
     */
    static SQLQuery customFieldSubQueryForTestResults(SQLQuery<?> query) {
        return query
                .where(CUSTOM_FIELD_VALUE.testPlanId().in(
                        SQLExpressions.select(TRACE_LINK.testPlanId())
                                .from(TRACE_LINK)
                                .innerJoin(TRACE_LINK.testRun(), TEST_RUN)
                                .innerJoin(TRACE_LINK.testPlan(), TEST_PLAN)
                                .where(TEST_RUN.id().eq(TEST_RESULT.testRunId()))
                ));
    }

    /**
     * Combines the base subquery with the joined-plan correlation; it keeps no value predicate, so
     * callers add one.
     */
    static SQLQuery customFieldSubQueryForTestPlanInJoin(List<Long> customFieldIds) {
        return customFieldSubQueryForTestPlanInJoin(customFieldSubQuery(customFieldIds));
    }

    static SQLQuery customFieldSubQueryForTestResults(List<Long> customFieldIds) {
        return customFieldSubQueryForTestResults(customFieldSubQuery(customFieldIds));
    }

    static SQLQuery customFieldSubQuery(List<Long> customFieldIds) {
        return (SQLQuery) SQLExpressions
                .select(CUSTOM_FIELD_VALUE.id())
                .from(CUSTOM_FIELD_VALUE)
                .where(CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
    }

    /**
     * The option lookup runs against the database while the subquery is being built, not when the
     * outer query executes.
     */
    static SQLQuery multiChoiceCustomFieldSubQuery(TQLCondition condition, List<Long> customFieldIds, TQLDatabaseAccessor databaseAccessor) {
        List<Number> optionsIds = transformOptionNamesIntoOptionIds(condition, customFieldIds, databaseAccessor);

        SQLQuery query = (SQLQuery) SQLExpressions
                .select(CUSTOM_FIELD_VALUE.id())
                .from(CUSTOM_FIELD_VALUE)
                .where(CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));

        // multi-choice values are stored as "-id-" tokens in the string value
        Iterator<Number> iterator = optionsIds.iterator();
        if (!iterator.hasNext()) {
            // No option name resolved to an id; an empty IN list never matches.
            return (SQLQuery) query.where(CUSTOM_FIELD_VALUE.intValue().in(optionsIds));
        }
        // Option 12 becomes LIKE '%-12-%', and the dashes keep it from
        // matching 112 or 120.
        BooleanExpression like = getLikeExpression(iterator.next());
        // Options are ORed, so a value holding any one of the named options matches. For ids 3 and
        // 12 the filter becomes stringValue LIKE '%-3-%' OR LIKE '%-12-%'.
        while (iterator.hasNext()) {
            like = like.or(getLikeExpression(iterator.next()));
        }
        query = (SQLQuery) query.where(like);

        return query;
    }

    /**
     * Only options of the given custom fields are looked up. Names with no matching option are
     * silently dropped, and one name shared by two fields yields both ids.
     */
    private static List<Number> transformOptionNamesIntoOptionIds(TQLCondition condition, List<Long> customFieldIds, TQLDatabaseAccessor databaseAccessor) {
        return databaseAccessor.run(sqlQueryFactory -> ((SQLQuery<Number>) (SQLQuery) sqlQueryFactory.select(CUSTOM_FIELD_OPTION.id())
                .from(CUSTOM_FIELD_OPTION))
                .where(CUSTOM_FIELD_OPTION.name().in(condition.getValue().getList()))
                .where(CUSTOM_FIELD_OPTION.customFieldId().in(customFieldIds))
                .fetch());
    }

    private static BooleanExpression getLikeExpression(Number optionId) {
        return CUSTOM_FIELD_VALUE.stringValue().like("%-" + optionId + "-%");
    }

    /**
     * A single-choice value stores its option id in intValue, so an exact IN match is enough. An
     * empty id list leaves IN with nothing to match.
     */
    static SQLQuery singleChoiceCustomFieldSubQuery(TQLCondition condition, List<Long> customFieldIds, TQLDatabaseAccessor databaseAccessor) {
        List<Number> optionsIds = transformOptionNamesIntoOptionIds(condition, customFieldIds, databaseAccessor);

        return (SQLQuery) SQLExpressions
                .select(CUSTOM_FIELD_VALUE.id())
                .from(CUSTOM_FIELD_VALUE)
                .where(CUSTOM_FIELD_VALUE.intValue().in(optionsIds))
                .where(CUSTOM_FIELD_VALUE.customFieldId().in(customFieldIds));
    }
}
