/*
 * Creates a where-clause factory for the traceability tree report. It widens project filters to
 * cover test cases, test runs and test plans, and hands every other condition to the test-case
 * factory.
 */
package com.briledex.testmanager.service.reports.utils;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.parser.condition.TQLCondition;
import com.zaldaria.tm4j.tql.parser.condition.TQLField;
import com.zaldaria.tm4j.tql.parser.condition.TQLOperator;
import com.zaldaria.tm4j.tql.qclasses.TQLTables;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClause;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactory;
import com.zaldaria.tm4j.tql.whereClause.TQLWhereClauseFactoryForTestCase;

public class TQLWhereClauseFactoryForTraceabilityTreeReport {

    public static TQLWhereClauseFactory createFactory() {

        return new TQLWhereClauseFactory() {
            private TQLDatabaseAccessor databaseAccessor;

            @Override
            public TQLWhereClause factory(TQLCondition tqlCondition) {
                TQLField field = tqlCondition.getField();

                // For IN, a row matches when any of the three project ids is in the list; for NOT
                // IN, all three must be outside it. Any other operator returns the query
                // unchanged, so the condition is not applied.
                if (field.getFullName().equals("testCase.projectKey") || field.getFullName().equals("testCase.projectId")) {
                    return (condition, query) -> {
                        TQLOperator operator = condition.getOperator();
                        
                        if (operator.isIn()) {
                            // The project ids come from the condition given to the clause at query
                            // time, not from the one passed to factory.
                            return query.where(TQLTables.TEST_CASE.projectId().in(condition.getProjectIds())
                                .or(TQLTables.TEST_RUN.projectId().in(condition.getProjectIds()))
                                .or(TQLTables.TEST_PLAN.projectId().in(condition.getProjectIds())));
                        } else if (operator.isNotIn()) {
                            return query.where(TQLTables.TEST_CASE.projectId().notIn(condition.getProjectIds())
                                .and(TQLTables.TEST_RUN.projectId().notIn(condition.getProjectIds()))
                                .and(TQLTables.TEST_PLAN.projectId().notIn(condition.getProjectIds())));
                        }

                        return query;
                    };
                }

                // Other fields are delegated to a new test-case factory for each condition.
                return new TQLWhereClauseFactoryForTestCase().factory(tqlCondition);
            }

            @Override
            public void setDatabaseAccessor(TQLDatabaseAccessor databaseAccessor) {
                this.databaseAccessor = databaseAccessor;
            }
        };
    }
}
