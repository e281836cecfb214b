/*
 * Builds TQL query runners that run every query on a connection the caller already holds. The
 * table classes and condition transformer are injected once and shared by each runner it creates.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.zaldaria.tm4j.tql.TQLQueryRunner;
import com.zaldaria.tm4j.tql.parser.TQLConditionTransformer;
import com.zaldaria.tm4j.tql.qclasses.TQLClasses;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.querydsl.sql.SQLQueryFactory;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TQLQueryRunnerFactory {

    private final TQLClasses tqlClasses;
    private final TQLConditionTransformer tqlConditionTransformer;

    @Autowired
    public TQLQueryRunnerFactory(TQLClasses tqlClasses, TQLConditionTransformer tqlConditionTransformer) {
        this.tqlClasses = tqlClasses;
        this.tqlConditionTransformer = tqlConditionTransformer;
    }

    public TQLQueryRunner createTQLQueryRunnerWithConnection(DatabaseConnection databaseConnection) {
        // The anonymous accessor opens no connection of its own; each run applies the function to
        // databaseConnection.query(), so the runner is tied to the caller's connection.
        return new TQLQueryRunnerImpl(tqlClasses, new TQLDatabaseAccessor() {
            @Override
            public <T> T run(Function<SQLQueryFactory, T> tqlExecutionFunction) {
                return tqlExecutionFunction.apply(databaseConnection.query());
            }
        }, tqlConditionTransformer);
    }
}
