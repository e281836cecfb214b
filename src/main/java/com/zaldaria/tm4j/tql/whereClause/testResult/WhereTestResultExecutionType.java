/*
 * Filters test results by whether they ran as automated or manual. The condition's strings are
 * mapped to the Type constants, and each type becomes a predicate on the automated flag. IN joins
 * these predicates with OR, while NOT IN joins their opposites with AND.
 */
package com.zaldaria.tm4j.tql.whereClause.testResult;

import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.parser.condition.TQLValue;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.querydsl.core.support.QueryBase;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.zaldaria.tm4j.tql.qclasses.TQLTables.TEST_RESULT;

public class WhereTestResultExecutionType implements TQLWhereClause {

    /**
     * Constant names must match the condition's strings exactly, because valueOf is case-sensitive
     * and throws IllegalArgumentException for any other string.
     */
    enum Type {
        Automated,
        Manual
    }

    @Override
    public QueryBase<?> append(final TQLCondition condition, final QueryBase<?> queryBase) {
        TQLOperator operator = condition.getOperator();

        TQLValue<String> values = condition.getValue();

        // distinct drops repeated values, so each type adds at most one predicate.
        List<Type> types = values.getList().stream().map(Type::valueOf).distinct().collect(Collectors.toList());

        // An empty value list adds no filter, whatever the operator.
        if (!types.isEmpty()) {
            if (operator.isIn()) {
                return queryBase.where(expressionForInOperator(types));
            } else if (operator.isNotIn()) {
                return queryBase.where(expressionForNotInOperator(types));
            }
        }

        return queryBase;
    }

    /**
     * Builds an OR with one predicate per type. For example, IN (Automated, Manual) becomes
     * automated true OR (false or null), which matches every row.
     */
    private Predicate expressionForInOperator(List<Type> types) {
        List<BooleanExpression> booleanExpressionList = new ArrayList<>();
        for (Type type : types) {
            switch (type) {
                case Automated:
                    booleanExpressionList.add(automatedIsTrueExpression());
                    break;
                case Manual:
                    booleanExpressionList.add(automatedIsFalseExpression());
                    break;
            }
        }
        BooleanExpression[] booleanExpressions = booleanExpressionList.toArray(new BooleanExpression[0]);
        return Expressions.anyOf(booleanExpressions);
    }

    /**
     * Builds an AND of the opposite predicates. NOT IN (Manual) keeps only rows where automated is
     * true, while NOT IN (Automated, Manual) needs true and not-true at once, so no row matches.
     */
    private Predicate expressionForNotInOperator(List<Type> types) {
        List<BooleanExpression> booleanExpressionList = new ArrayList<>();
        for (Type type : types) {
            switch (type) {
                case Automated:
                    booleanExpressionList.add(automatedIsFalseExpression());
                    break;
                case Manual:
                    booleanExpressionList.add(automatedIsTrueExpression());
                    break;
            }
        }
        BooleanExpression[] booleanExpressions = booleanExpressionList.toArray(new BooleanExpression[0]);
        return Expressions.allOf(booleanExpressions);
    }

    private BooleanExpression automatedIsTrueExpression() {
        return TEST_RESULT.automated().isTrue();
    }

    /**
     * A null flag counts as manual, so rows with no flag are still reachable by both operators.
     */
    private BooleanExpression automatedIsFalseExpression() {
        return TEST_RESULT.automated().isFalse().or(TEST_RESULT.automated().isNull());
    }
}
