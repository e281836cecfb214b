// Stand-in for the host's library (Pocketknife QueryDSL): written from the plug-in's use of it.
package com.atlassian.pocketknife.api.querydsl;

import java.sql.Connection;

/**
 * Wraps a JDBC connection, such as Active Objects' own, for QueryDSL use.
 */
public class DatabaseConnectionConverter {

    public DatabaseConnection convert(Connection connection) {
        return new DatabaseConnection(connection);
    }
}
