/*
 * Turns one parsed KQL statement into a SQL condition on a test case query. Fields stored on the
 * test case row use the default buildQuery, where condition renders the operator and values as a
 * fragment with ? placeholders and collects the converted parameters beside it. Labels, issue
 * links and custom fields hold their values in other tables, so whereRelated wraps a per-row
 * condition in EXISTS or NOT EXISTS subqueries joined back on testCase.ID. columnCondition and
 * multiChoiceCondition build those per-row conditions. Each constant's converter parses the string
 * values, and convert reports a parse failure as InvalidQueryException.
 */
package com.briledex.testmanager.service.aokql;

import com.zaldaria.atm.kqlfilter.InvalidQueryException;
import com.zaldaria.atm.kqlfilter.KqlStatement;
import com.zaldaria.atm.kqlfilter.KqlUtils;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Joiner;
import com.briledex.testmanager.model.activeobjects.CustomFieldValueEntity;
import com.briledex.testmanager.model.activeobjects.IssueLinkEntity;
import com.briledex.testmanager.model.activeobjects.LabelEntity;
import com.briledex.testmanager.model.activeobjects.TestCaseToLabelRelationship;
import com.briledex.testmanager.service.report.SteroidedQuery;
import com.briledex.testmanager.service.utils.QueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.java.ao.Query;

/**
 * The test case fields a KQL query can filter on, named after the statements the transformers give
 * (status = "Draft" becomes statusId IN (3)). Each adds its condition to a query in which the test
 * case table has the alias "testCase". EMPTY (a null value) matches a missing value.
 */
public enum KqlField {

    /**
     * Integer::valueOf makes a non-numeric value fail while the condition is built, before any SQL
     * runs.
     */
    PROJECT_ID("testCase.PROJECT_ID", Integer::valueOf),
    NAME("testCase.NAME", String::valueOf),
    STATUS_ID("testCase.STATUS_ID", Integer::valueOf),
    PRIORITY_ID("testCase.PRIORITY_ID", Integer::valueOf),
    COMPONENT_ID("testCase.COMPONENT_ID", String::valueOf),
    FOLDER_ID("testCase.FOLDER_ID", Integer::valueOf),
    ESTIMATED_TIME("testCase.ESTIMATED_TIME", Long::valueOf),
    OWNER("testCase.OWNER", String::valueOf),
    /**
     * The column names an alias declared only inside the subquery, so the condition is tested on
     * each label row rather than on the test case row.
     */
    LABELS("kqlLabel.NAME", String::valueOf) {
        @Override
        public SteroidedQuery buildQuery(SteroidedQuery query, KqlStatement statement, ActiveObjects activeObjects) {
            // The relationship row ties the label to the outer test case, and the join brings the
            // label name within reach of the condition.
            return whereRelated(query, statement, "kqlLabelLink.TEST_CASE_ID = testCase.ID",
                    () -> Query.select("ID").from(TestCaseToLabelRelationship.class)
                            .alias(TestCaseToLabelRelationship.class, "kqlLabelLink")
                            .alias(LabelEntity.class, "kqlLabel")
                            .join(LabelEntity.class, "kqlLabelLink.LABEL_ID = kqlLabel.ID"),
                    column, columnCondition(column, statement.getOperator(), converter));
        }
    },
    /**
     * Issue ids are bound as strings, so "10000" must equal the stored text exactly.
     */
    ISSUE_IDS("kqlIssueLink.ISSUE_ID", String::valueOf) {
        @Override
        public SteroidedQuery buildQuery(SteroidedQuery query, KqlStatement statement, ActiveObjects activeObjects) {
            return whereRelated(query, statement, "kqlIssueLink.TEST_CASE_ID = testCase.ID",
                    () -> Query.select("ID").from(IssueLinkEntity.class).alias(IssueLinkEntity.class, "kqlIssueLink"),
                    column, columnCondition(column, statement.getOperator(), converter));
        }
    },
    /**
     * Matches the value rows of the statement's custom fields, in the column of the first field's
     * type. A select list statement holds option ids; a multi choice value keeps them as "-1-2-".
     */
    CUSTOM_FIELD("kqlValue.STRING_VALUE", String::valueOf) {
        @Override
        public SteroidedQuery buildQuery(SteroidedQuery query, KqlStatement statement, ActiveObjects activeObjects) {
            List<Integer> customFieldIds = statement.getCustomFieldIds();
            // A Supplier, because whereRelated may need two separate subqueries over the same
            // rows, and each call builds a new one.
            Supplier<Query> values = () -> QueryUtils.addWhere(
                    Query.select("ID").from(CustomFieldValueEntity.class).alias(CustomFieldValueEntity.class, "kqlValue"),
                    "kqlValue.CUSTOM_FIELD_ID IN (" + QueryUtils.queryPlaceholder(customFieldIds) + ")", customFieldIds.toArray());
            String on = "kqlValue.TEST_CASE_ID = testCase.ID";

            // Only the first listed field's type picks the value column and converter, but rows of
            // every listed field are searched.
            switch (CustomFieldUtils.getCustomField(activeObjects, customFieldIds.get(0)).getType()) {
                case MULTI_CHOICE_SELECT_LIST:
                    // Multi-choice values are matched with LIKE on the delimited string rather
                    // than by equality.
                    return whereRelated(query, statement, on, values, column,
                            (subquery, optionIds) -> multiChoiceCondition(subquery, column, statement.getOperator(), optionIds));
                case NUMBER:
                case SINGLE_CHOICE_SELECT_LIST:
                    // Single-choice option ids share the INT_VALUE path with numbers and are
                    // parsed as integers.
                    return whereRelated(query, statement, on, values, "kqlValue.INT_VALUE",
                            columnCondition("kqlValue.INT_VALUE", statement.getOperator(), Integer::valueOf));
                case DECIMAL:
                    return whereRelated(query, statement, on, values, "kqlValue.DECIMAL_VALUE",
                            columnCondition("kqlValue.DECIMAL_VALUE", statement.getOperator(), Double::valueOf));
                case DATE:
                    return whereRelated(query, statement, on, values, "kqlValue.DATE_VALUE",
                            columnCondition("kqlValue.DATE_VALUE", statement.getOperator(), KqlUtils::parseDate));
                case CHECKBOX:
                    return whereRelated(query, statement, on, values, "kqlValue.BOOLEAN_VALUE",
                            columnCondition("kqlValue.BOOLEAN_VALUE", statement.getOperator(), Boolean::valueOf));
                default:
                    // Every other type falls back to STRING_VALUE with the string converter.
                    return whereRelated(query, statement, on, values, column, columnCondition(column, statement.getOperator(), converter));
            }
        }
    };

    /**
     * Operators under which EMPTY asks for test cases that have no value at all.
     */
    private static final List<String> INCLUDING_OPERATORS = Arrays.asList("=", "IN", "IS", "~");

    /**
     * The SQL column, with its table alias, that the condition tests.
     */
    final String column;
    /**
     * Parses each KQL string value into the Java type that is bound for this column.
     */
    final Function<String, Object> converter;

    KqlField(String column, Function<String, Object> converter) {
        this.column = column;
        this.converter = converter;
    }

    /**
     * Parameters are collected in the order in which condition writes their placeholders.
     */
    public SteroidedQuery buildQuery(SteroidedQuery query, KqlStatement statement, ActiveObjects activeObjects) {
        List<Object> parameters = new ArrayList<>();
        String condition = condition(column, statement.getOperator(), statement.getValuesAsString(), converter, parameters);
        QueryUtils.addWhere(query, condition, parameters.toArray());
        return query;
    }

    /**
     * For instance "IN" with ["3", null] gives "(c IN (?) OR c IS NULL)"; "~" gives a case-blind
     * contains match; "!=" with null gives "c IS NOT NULL".
     */
    static String condition(String column, String operator, List<String> values, Function<String, Object> converter, List<Object> parameters) {
        // Null entries stand for EMPTY; they turn into IS NULL tests and are never bound as
        // parameters.
        List<String> present = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if ("IN".equals(operator) || "NOT IN".equals(operator)) {
            if (present.isEmpty()) {
                // With only EMPTY values the list becomes a null test: IN (EMPTY) gives "c IS
                // NULL" and NOT IN (EMPTY) gives "c IS NOT NULL".
                return column + ("IN".equals(operator) ? " IS NULL" : " IS NOT NULL");
            }
            present.forEach(value -> parameters.add(convert(value, converter)));
            String list = column + " " + operator + " (" + QueryUtils.queryPlaceholder(present) + ")";
            // Only IN is widened with the OR on NULL; NOT IN ("3", EMPTY) keeps just "c NOT IN
            // (?)" with [3].
            return "IN".equals(operator) && present.size() < values.size() ? "(" + list + " OR " + column + " IS NULL)" : list;
        }
        // Every other operator takes a single value, the first in the list.
        String value = values.get(0);
        if (value == null) {
            return column + (INCLUDING_OPERATORS.contains(operator) ? " IS NULL" : " IS NOT NULL");
        }
        if ("~".equals(operator)) {
            // Both sides are lowercased, so "Login" finds a value of "user LOGIN page".
            parameters.add("%" + value.toLowerCase() + "%");
            return "LOWER(" + column + ") LIKE ?";
        }
        parameters.add(convert(value, converter));
        // IS becomes =, while != and IS NOT become <>; any other operator is written as given, so
        // >= "2" on an integer field gives "c >= ?" with [2].
        return column + " " + ("IS".equals(operator) ? "=" : "!=".equals(operator) || "IS NOT".equals(operator) ? "<>" : operator) + " ?";
    }

    private static Query multiChoiceCondition(Query subquery, String column, String operator, List<String> optionIds) {
        List<String> present = optionIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (present.isEmpty()) {
            // With no option id left, a row only needs a stored value; != EMPTY arrives here and
            // finds rows with any option set.
            return QueryUtils.addWhere(subquery, column + " IS NOT NULL", new Object[0]);
        }
        // Including operators need any of the ids, the others need none: IN (1, 2) gives "(c LIKE
        // ? OR c LIKE ?)" with %-1-% and %-2-%, and the dashes keep id 1 from matching a stored
        // -12-.
        boolean including = INCLUDING_OPERATORS.contains(operator);
        return QueryUtils.addWhere(subquery,
                "(" + Joiner.on(including ? " OR " : " AND ").join(Collections.nCopies(present.size(),
                        column + (including ? " LIKE ?" : " NOT LIKE ?"))) + ")",
                present.stream().map(id -> "%-" + id + "-%").toArray());
    }

    private static Object convert(String value, Function<String, Object> converter) {
        try {
            // NumberFormatException is an IllegalArgumentException, so "abc" for a numeric field
            // becomes InvalidQueryException("Invalid value: abc").
            return converter.apply(value);
        } catch (IllegalArgumentException e) {
            throw new InvalidQueryException("Invalid value: " + value);
        }
    }

    private static BiFunction<Query, List<String>, Query> columnCondition(String column, String operator, Function<String, Object> converter) {
        return (subquery, values) -> {
            // A new parameter list for each call keeps each subquery's parameters paired with its
            // own placeholders.
            List<Object> parameters = new ArrayList<>();
            return QueryUtils.addWhere(subquery, condition(column, operator, values, converter, parameters), parameters.toArray());
        };
    }

    /**
     * For a field whose values sit in rows of another table: EXISTS a row that matches. EMPTY under
     * an including operator also takes test cases with no row holding a value (NOT EXISTS).
     */
    private static SteroidedQuery whereRelated(SteroidedQuery query, KqlStatement statement, String on, Supplier<Query> rows,
                                               String column, BiFunction<Query, List<String>, Query> matching) {
        List<String> values = statement.getValuesAsString();
        List<String> present = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // Without EMPTY, or under a non-including operator, one EXISTS over matching rows is
        // enough; any null entries then reach the row condition itself.
        if (present.size() == values.size() || !INCLUDING_OPERATORS.contains(statement.getOperator())) {
            query.whereExists(on, matching.apply(rows.get(), values));
            return query;
        }
        // A row whose value column is null does not count as a value, so test cases whose only
        // rows are empty also pass the NOT EXISTS.
        Query rowsWithValue = QueryUtils.addWhere(rows.get(), column + " IS NOT NULL", new Object[0]);
        if (present.isEmpty()) {
            // labels IS EMPTY lands here: the test case has no label row with a name.
            return query.whereNotExists(on, rowsWithValue);
        }
        // labels IN ("ui", EMPTY) gives EXISTS a row named ui OR NOT EXISTS a named row;
        // rows.get() runs again, so each subquery has its own Query object.
        query.whereExistsComplex(on, matching.apply(rows.get(), present)).orNotExists(on, rowsWithValue);
        return query;
    }
}
