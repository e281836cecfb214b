// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import org.h2.jdbcx.JdbcConnectionPool;

import javax.sql.DataSource;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The host's one H2 database, shared by Active Objects and Pocketknife. A transaction belongs to
 * the thread that opened it: while it is open, every connection handed out on that thread is the
 * transaction's, so both libraries see each other's writes, and closing such a connection leaves
 * it open.
 * <p>
 * The JDBC URL comes from the setting {@value #URL_PROPERTY} (default {@value #DEFAULT_URL}). KEY,
 * VALUE and DEFAULT are column names, YEAR and MONTH column labels, here that H2 reserves and QueryDSL
 * does not quote, so the URL makes them plain names (H2's NON_KEYWORDS); an in-memory database is kept
 * until the JVM ends.
 */
public class Database {

    public static final String URL_PROPERTY = "tm.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:file:./data/testmanager";

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private final DataSource dataSource;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public Database(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The database the setting names. */
    public static Database fromSettings() {
        return new Database(h2(System.getProperty(URL_PROPERTY, DEFAULT_URL)));
    }

    /** A pooled H2 data source for a JDBC URL, with the settings the plug-in's tables need. */
    public static DataSource h2(String url) {
        String settings = url;
        if (!url.toUpperCase().contains("NON_KEYWORDS")) {
            settings += ";NON_KEYWORDS=KEY,VALUE,DEFAULT,YEAR,MONTH";
        }
        if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY")) {
            settings += ";DB_CLOSE_DELAY=-1";
        }
        // The host closes the database when it stops, after the plug-in, not H2 at the JVM's exit.
        if (!url.toUpperCase().contains("DB_CLOSE_ON_EXIT")) {
            settings += ";DB_CLOSE_ON_EXIT=FALSE";
        }
        JdbcConnectionPool pool = JdbcConnectionPool.create(settings, "sa", "");
        pool.setMaxConnections(64);
        return pool;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The open transaction's connection, or a connection of its own (autocommit) outside one. */
    public Connection getConnection() throws SQLException {
        Connection open = transaction.get();
        if (open != null) {
            return unclosable(open);
        }
        Connection connection = dataSource.getConnection();
        // a caller may have handed it back to the pool with autocommit off
        if (!connection.getAutoCommit()) {
            connection.setAutoCommit(true);
        }
        return connection;
    }

    /** Runs the work in the thread's open transaction, or in a new one committed at its end. */
    public <T> T inTransaction(Work<T> work) throws SQLException {
        Connection open = transaction.get();
        return open != null ? work.run(unclosable(open)) : inNewTransaction(work);
    }

    /**
     * Runs the work in a transaction of its own, committed at its end or rolled back if it throws;
     * a transaction already open on the thread waits until then.
     */
    public <T> T inNewTransaction(Work<T> work) throws SQLException {
        Connection outer = transaction.get();
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            transaction.set(connection);
            try {
                T result = work.run(unclosable(connection));
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(true);
            }
        } finally {
            if (outer != null) {
                transaction.set(outer);
            } else {
                transaction.remove();
            }
        }
    }

    private static Connection unclosable(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
