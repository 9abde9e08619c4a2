/*
 * Static JDBC helper for the data classes. It opens MySQL connections, running
 * DBAutoPatcher.fixTables on each new one, and caches one connection per HTTP session. It also
 * wraps query, single-value and update calls. Most helpers catch SQLException, print it and store
 * its message in one static lastErrorMessage for the whole process. openSQL has two forms: one
 * takes a caller-owned connection whose statement closes with the result set, and the other uses a
 * proxy that closes its own private connection when the result set is closed.
 */
package dortetor.data;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import dortetor.AppOptions;

public class DatabaseConnector {

    /**
     * Overwritten by each failure and never reset on success, so it can describe an earlier call.
     */
    private static String lastErrorMessage = "";

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * Uses a fixed database URL, with the user and password from AppOptions (FireBirdUser,
     * FireBirdPassword). Returns null if the driver cannot be loaded or the connection fails.
     */
    public static Connection getFireBirdConnection() {
        Connection con = null;    // объект соединения
        String databaseURL = "jdbc:firebirdsql:localhost:d:/2130/aptekaxp2.gdb";
        AppOptions options = new AppOptions();
        String user = options.getFireBirdUser();
        String password = options.getFireBirdPassword();
        String driverName = "org.firebirdsql.jdbc.FBDriver";

        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try{
            con = DriverManager.getConnection(databaseURL, user, password); // получить соединение
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return con;
    }

    /**
     * A failed driver load is recorded, but the connect attempt still runs. If fixTables throws,
     * con is already assigned, so the open connection is still returned and only the message is
     * stored. null comes back only when the connect itself fails.
     */
    public static Connection getMySQLConnection() {
        Connection con = null;    // объект соединения

        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            lastErrorMessage = ex.getMessage();
        }

        try {
            AppOptions options = new AppOptions();

            // useEncoding and characterEncoding make the driver exchange text with the server in
            // cp1251.
            String aConnString =
                    String.format("jdbc:mysql://%1$s/%2$s?user=%3$s&password=%4$s&useEncoding=true&characterEncoding=cp1251",
                            options.getDBHost(), options.getDBName(), options.getDBUser(), options.getDBPassword());

            con = DriverManager.getConnection(aConnString);
            DBAutoPatcher.fixTables(con);
        }
        catch (SQLException ex) {
            lastErrorMessage = ex.getMessage();
            // handle any errors
            System.out.println("SQLException: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("VendorError: " + ex.getErrorCode());
        }

        return con;
    }

    /**
     * getSessionConnection and the one-argument openSQL both get their connections here, so both
     * end up on MySQL.
     */
    public static Connection getConnection() {
        return getMySQLConnection();
    }

    /**
     * Reuses the connection cached under "db_connection". A newly opened connection is stored
     * in the session for later requests.
     */
    public static Connection getSessionConnection(HttpSession session) {
        Connection con = (Connection) session.getAttribute("db_connection");
        // A failed connect (null) is not cached, so the next request on this session tries again.
        if (con == null) {
            con = getConnection();
            if (con != null)
                session.setAttribute("db_connection", con);
        }
        return con;
    }

    /**
     * A null aConn is replaced by a new connection, as in openSQL(aSQL). Closing the result set
     * closes its statement; aConn stays open. Returns null on SQL error, so calling next() on the
     * result then throws NullPointerException.
     */
    public static ResultSet openSQL(String aSQL, Connection aConn) {
        ResultSet rs = null;
        try {
            if (aConn == null)
                return openSQL(aSQL);
            Statement st = aConn.createStatement();
            // Without closeOnCompletion, closing only the result set would leave st open on the
            // caller's connection.
            st.closeOnCompletion();
            rs = st.executeQuery(aSQL);
        } catch (SQLException e) {
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Opens a connection for this query alone. Closing the result set closes that connection and
     * with it the statement, so a caller that never closes the result set leaves both open.
     */
    public static ResultSet openSQL(String aSQL) {
        ResultSet rs = null;
        Connection aConn = getConnection();
        try {
            ResultSet aRs = aConn.createStatement().executeQuery(aSQL);
            // Each ResultSet call is forwarded to aRs. InvocationTargetException is unwrapped, so
            // callers see the exception the driver actually raised.
            rs = (ResultSet) Proxy.newProxyInstance(DatabaseConnector.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                    (aProxy, aMethod, aArgs) -> {
                        try {
                            return aMethod.invoke(aRs, aArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        } finally {
                            // Because this is in finally, aConn is closed even when the underlying
                            // close throws.
                            if (aMethod.getName().equals("close"))
                                aConn.close();
                        }
                    });
        } catch (SQLException e) {
            // No proxy exists for a caller to close, so the private connection is closed here and
            // null is returned.
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
            try {
                aConn.close();
            } catch (SQLException e2) {
                e2.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Returns the first column of the first row as text, or an empty string when there are no
     * rows. A SQL NULL in that column gives null from getString.
     */
    public static String getSQLValue(String aSQL, Connection aConn) { // One row, one value fetching procedure
        String aRes = "";
        ResultSet rs = openSQL(aSQL, aConn);
        try {
            if (rs.next())
                aRes = rs.getString(1);

            rs.getStatement().close(); // dont forget about close
        } catch (SQLException e) {
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
        return aRes;
    }

    /**
     * Same pattern as getSQLValue. No row, or a SQL NULL, yields 0 because getDouble returns 0 for
     * NULL.
     */
    public static double getSQLDoubleValue(String aSQL, Connection aConn) {
        double aRes = 0;
        ResultSet rs = openSQL(aSQL, aConn);
        try {
            if (rs.next())
                aRes = rs.getDouble(1);

            rs.getStatement().close(); // dont forget about close
        } catch (SQLException e) {
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
        return aRes;
    }

    /**
     * Runs an update or DDL statement on a statement closed by try-with-resources, and reports
     * failure as false. Unlike openSQL, a null aConn is not replaced.
     */
    public static boolean executeSQL(String aSQL, Connection aConn) {
        boolean aRes = true;
        try {
            try (Statement st = aConn.createStatement()) {
                st.executeUpdate(aSQL);
            }
        } catch (SQLException e) {
            aRes = false;
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
        }
        return aRes;
    }

    /**
     * Prints the column labels, then every row tab-separated, to standard output.
     */
    public static void testSQLOutput(String aSQL, Connection aConn) {
        int aColumnCount;

        System.out.println("Test output...");

        ResultSet rs = openSQL(aSQL, aConn);

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            aColumnCount = rsmd.getColumnCount();
            // The column count starts from 1
            for (int i = 1; i <= aColumnCount; i++) {
                System.out.print(rsmd.getColumnLabel(i) + "\t");
            }
            System.out.println();

            while (rs.next()) {
                for (int i = 1; i <= aColumnCount; i++) {
                    System.out.print(rs.getString(i) + "\t");
                }
                System.out.println();
            }
        } catch (SQLException e) {
            lastErrorMessage = e.getMessage();
            e.printStackTrace();
        }

        System.out.println("Test output Eof...");
    }

    /**
     * Example: labels ID and NAME build "ID,NAME,", the trailing comma is cut, and the split gives
     * {"ID","NAME"}. A label containing a comma becomes two entries. On error the result is a
     * one-element array holding an empty string.
     */
    public static String[] getFieldNamesArray(ResultSet rs) {
        String[] aRes;
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            String aStr = "";
            int aColumnCount = rsmd.getColumnCount();
            // The column count starts from 1
            for (int i = 1; i <= aColumnCount; i++) {
        	    aStr += rsmd.getColumnLabel(i) + ",";
            }
            aStr = aStr.substring(0, aStr.length() - 1);
            aRes = aStr.split(",");
        } catch (SQLException e) {
            e.printStackTrace();
            lastErrorMessage = e.getMessage();
            aRes = new String[] {""};
        }
        return aRes;
    }

    /**
     * Reads the caller's result set to the end, so its cursor is left after the last row.
     */
    public static void testSQLOutput(ResultSet rs) {
        int aColumnCount;

        System.out.println("Test output...");

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            aColumnCount = rsmd.getColumnCount();
            // The column count starts from 1
            for (int i = 1; i <= aColumnCount; i++) {
                System.out.print(rsmd.getColumnLabel(i) + "\t");
            }
            System.out.println();

            while (rs.next()) {
                for (int i = 1; i <= aColumnCount; i++) {
                    System.out.print(rs.getString(i) + "\t");
                }
                System.out.println();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            lastErrorMessage = e.getMessage();
        }

        System.out.println("Test output Eof...");
    }

    /**
     * MySQL keeps last_insert_id() per connection, so aConn must be the connection that ran the
     * insert.
     */
    public static int getLastID(Connection aConn) {
        return Integer.parseInt(getSQLValue("SELECT last_insert_id() as last_id;", aConn));
    }

    /**
     * The name is used as a LIKE pattern, with _ escaped so that it matches only itself.
     */
    public static boolean tableExists(String aTableName, Connection aConn) throws SQLException {
        boolean aRes = false;
        // Example: LICENCE_CENTRAL becomes the pattern LICENCE\_CENTRAL, so a name like
        // LICENCEXCENTRAL does not match.
        ResultSet rs = openSQL(String.format("show tables like '%1$s';", aTableName.replace("_", "\\_")), aConn);
        aRes = rs.next();
        rs.getStatement().close();

        return aRes;
    }

    /**
     * Rows come sorted by ascending id, so the atomic measure with the smallest id survives.
     * Deletes run on aConn while rs is still being read from it.
     */
    private static void autoFixArticleDoubleAtomicMeasures(int aArticleID, Connection aConn) {
        String aSQL =
                String.format("select id from measure where (article_id = %1$d) and (is_atomic = 'T') order by id asc", aArticleID);
        ResultSet rs = DatabaseConnector.openSQL(aSQL, aConn);
        boolean aFirstRow = true;

        try {
            // keep the first atomic measure, delete the rest
            while (rs.next()) {
                if (aFirstRow) {
                    aFirstRow = false;
                    continue;
                }

                System.out.println("delete measure_id " + rs.getInt("id") + " for article_id " + aArticleID);

                DatabaseConnector.executeSQL("delete from measure where id = " + rs.getInt("id"), aConn);
            }
            rs.getStatement().close();
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Each positive article_id with more than one atomic measure is passed to
     * autoFixArticleDoubleAtomicMeasures. Example: an article with atomic measures 7, 9 and 12
     * keeps 7, and 9 and 12 are deleted.
     */
    public static void autoFixDoubleAtomicMeasures(Connection aConn) {
        String aSQL =
                "select \n" +
                "  m.article_id \n" +
                "from measure m \n" +
                "where (m.article_id > 0) and (m.IS_ATOMIC = 'T') \n" +
                "group by m.article_id \n" +
                "having count(m.id) > 1";

        ResultSet rs = DatabaseConnector.openSQL(aSQL, aConn);

        try {
            while (rs.next()) {
                autoFixArticleDoubleAtomicMeasures(rs.getInt("article_id"), aConn);
            }
            rs.getStatement().close();
        } catch (SQLException e){
            e.printStackTrace();
        }

    }

}
