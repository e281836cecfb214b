// Stand-in for the host (Jira Server): its own wiring, not an Atlassian API.
package host;

import net.java.ao.DatabaseProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Active Objects' database: the host's H2 database.
 */
public class H2DatabaseProvider extends DatabaseProvider {

    // the plug-in's column names that H2 reserves
    private static final Set<String> RESERVED = Set.of("GROUP", "KEY", "VALUE", "DEFAULT");

    private final Database database;

    public H2DatabaseProvider(Database database) {
        this.database = database;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return database.getConnection();
    }

    @Override
    public String getSchema() {
        return null;
    }

    @Override
    protected Set<String> reservedColumnNames() {
        return RESERVED;
    }
}
