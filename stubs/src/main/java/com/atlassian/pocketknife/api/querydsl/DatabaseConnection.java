// Stand-in for the host's library (Pocketknife QueryDSL): written from the plug-in's use of it.
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * QueryDSL queries and data changes on one JDBC connection of the host's H2 database. JDBC
 * errors come out as {@link IllegalStateException}.
 */
public class DatabaseConnection {

    /**
     * This stub always uses H2's SQL dialect, while Pocketknife picks the templates of the host's
     * actual database.
     */
    private static final Configuration CONFIGURATION = new Configuration(H2Templates.builder().build());

    private final Connection connection;
    private final SQLQueryFactory queryFactory;

    public DatabaseConnection(Connection connection) {
        this.connection = connection;
        this.queryFactory = new SQLQueryFactory(CONFIGURATION, () -> connection);
    }

    /** The QueryDSL query factory on this connection. */
    public SQLQueryFactory query() {
        return queryFactory;
    }

    public <T> SQLQuery<T> select(Expression<T> expression) {
        return queryFactory.select(expression);
    }

    public SQLQuery<Tuple> select(Expression<?>... expressions) {
        return queryFactory.select(expressions);
    }

    public SQLInsertClause insert(RelationalPath<?> path) {
        return queryFactory.insert(path);
    }

    public SQLUpdateClause update(RelationalPath<?> path) {
        return queryFactory.update(path);
    }

    public SQLDeleteClause delete(RelationalPath<?> path) {
        return queryFactory.delete(path);
    }

    public void setAutoCommit(boolean autoCommit) {
        jdbc(() -> connection.setAutoCommit(autoCommit));
    }

    public void commit() {
        jdbc(connection::commit);
    }

    public void rollback() {
        jdbc(connection::rollback);
    }

    public void close() {
        jdbc(connection::close);
    }

    private interface JdbcCall {
        void run() throws SQLException;
    }

    private static void jdbc(JdbcCall call) {
        try {
            call.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
