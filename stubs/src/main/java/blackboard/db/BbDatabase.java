// Stand-in for Blackboard Learn, which no registry serves: written from the calls of the plug-in, not the real API.
package blackboard.db;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Blackboard's database: an H2 in-memory database BBLEARN (MSSQLServer mode, schema dbo) made from a seed SQL file. */
public class BbDatabase {
    private static final String URL = "jdbc:h2:mem:BBLEARN;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static BbDatabase instance;

    public static synchronized BbDatabase getDefaultInstance() {
        if (instance == null) {
            final BbDatabase db = new BbDatabase();
            try (Connection c = db.getConnectionManager().getConnection()) {
                c.createStatement().execute("RUNSCRIPT FROM '"
                        + System.getProperty("bb.seed", "classpath:/bblearn.sql") + "'");
            } catch (final SQLException e) {
                throw new IllegalStateException(e);
            }
            instance = db;
        }
        return instance;
    }

    public boolean isOracle() {
        // This stub always returns false, so the code under test always takes its non-Oracle path;
        // Blackboard answers according to the database it runs on.
        return false;
    }

    public Schema getSchema() {
        return new Schema();
    }

    public String getDatabaseType() {
        try (Connection c = getConnectionManager().getConnection()) {
            return c.getMetaData().getDatabaseProductName() + " " + c.getMetaData().getDatabaseProductVersion();
        } catch (final SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public ConnectionManager getConnectionManager() {
        return new ConnectionManager();
    }

    /** Rows of a query on the database, for the loaders of the stand-in. */
    public static List<Object[]> query(final String sql, final Object... params) throws PersistenceException {
        try (Connection c = getDefaultInstance().getConnectionManager().getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            final List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (final SQLException e) {
            throw new PersistenceException(e.getMessage());
        }
    }

    public static class Schema {
        public String getSchemaName() {
            return "BBLEARN";
        }
    }

    public static class ConnectionManager {
        public Connection getConnection() throws SQLException {
            return org.h2.Driver.load().connect(URL, new Properties());
        }
    }
}
