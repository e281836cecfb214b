/*
 * Adapts the pocketknife DatabaseAccessor to the TQL library's accessor interface, so that TQL
 * queries are built on a Querydsl SQLQueryFactory.
 */
package com.briledex.testmanager.tqlimpl;

import com.zaldaria.tm4j.tql.TQLDatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.querydsl.sql.SQLQueryFactory;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TQLDatabaseAccessorImpl implements TQLDatabaseAccessor {

    private DatabaseAccessor databaseAccessor;

    @Autowired
    public TQLDatabaseAccessorImpl(DatabaseAccessor databaseAccessor) {
        this.databaseAccessor = databaseAccessor;
    }


    @Override
    public <T> T run(Function<SQLQueryFactory, T> tqlExecutionFunction) {
       // Each call runs the function inside databaseAccessor.run, passes it the supplied
       // connection's query factory, and returns the function's result unchanged.
       return databaseAccessor.run(connection -> tqlExecutionFunction.apply(connection.query()));
    }
}
