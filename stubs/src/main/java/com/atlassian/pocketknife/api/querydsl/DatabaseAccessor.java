// Stand-in for the host's library (Pocketknife QueryDSL): written from the plug-in's use of it.
package com.atlassian.pocketknife.api.querydsl;

import host.Database;

import java.sql.SQLException;
import java.util.function.Function;

/**
 * Runs QueryDSL work on the host's database in a transaction: committed when the callback
 * returns, rolled back when it throws. Database errors come out as {@link IllegalStateException}.
 */
public class DatabaseAccessor {

    private final Database database;

    public DatabaseAccessor(Database database) {
        this.database = database;
    }

    /** Runs in the transaction open on the thread (an Active Objects one included), or a new one. */
    public <T> T run(Function<DatabaseConnection, T> callback) {
        try {
            return database.inTransaction(connection -> callback.apply(new DatabaseConnection(connection)));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs in a transaction of its own, committed even if the thread's open one later rolls back. */
    public <T> T runInNewTransaction(Function<DatabaseConnection, T> callback) {
        try {
            return database.inNewTransaction(connection -> callback.apply(new DatabaseConnection(connection)));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
