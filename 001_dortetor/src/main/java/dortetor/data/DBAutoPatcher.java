/*
 * Brings the MySQL schema up to date each time DatabaseConnector.getMySQLConnection opens a
 * connection. fixTables creates OBJECT_CENTRAL, LICENCE_CENTRAL and APP_UPDATE_INFO when they are
 * absent and seeds the first two from IConstants.POLICY_OBJECTS. Each seeding insert is preceded
 * by a count(*) probe, so rows that already exist are left alone. APP_UPDATE_INFO holds one stored
 * date that acts as a patch marker. When that date is earlier than a fixed cutoff, the object rows
 * are re-checked, two extra licence entries are added, and the marker is moved to the cutoff.
 */
package dortetor.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import dortetor.IConstants;
import dortetor.controller.DBAdapter;

public class DBAutoPatcher {

    /**
     * Used twice: as a user id, which gets its own licence rows, and as the group_id whose member
     * users also get them in checkPolicyLicenceTableItems.
     */
    private static final int MANAGERS_GROUP_ID = 1;

    /**
     * Together with user id 1, this user receives the two licence entries added by the patch block
     * in fixUserRightsMetaAndData.
     */
    private static final int MANAGER_USER_ID = 2;

    /**
     * ID has no AUTO_INCREMENT, so every insert must supply it; ids come from column 0 of each
     * POLICY_OBJECTS row.
     */
    private static final String CREATE_OBJECT_TABLE =
            "CREATE TABLE OBJECT_CENTRAL \n" +
            "( \n" +
            "  ID INTEGER NOT NULL PRIMARY KEY, \n" +
            "  PARENT_ID INTEGER, \n" +
            "  NAME VARCHAR(100) NOT NULL, \n" +
            "  COMMENT VARCHAR(200), \n" +
            "  SEC INTEGER \n" +
            ");";

    /**
     * Each row links one user to one object. Every insert in this class writes 'T' into IS_GRANTED
     * and leaves the period columns null.
     */
    private static final String CREATE_LICENCE_TABLE =
            "CREATE TABLE LICENCE_CENTRAL \n" +
            "( \n" +
            "  ID INTEGER NOT NULL AUTO_INCREMENT PRIMARY KEY, \n" +
            "  USER_ID INTEGER NOT NULL, \n" +
            "  OBJECT_ID INTEGER NOT NULL, \n" +
            "  IS_GRANTED CHAR(1) NOT NULL, \n" +
            "  PERIOD_START TIMESTAMP, \n" +
            "  PERIOD_END TIMESTAMP, \n" +
            "  COMMENT VARCHAR(200), \n" +
            "  SEC INTEGER \n" +
            ");";

    /**
     * This index and the next one cover the two columns that checkPolicyLicenceRecordExists
     * filters on. It runs that probe once for every user and policy object pair.
     */
    private static final String CREATE_LICENCE_INDEX_USER_ID =
            "CREATE INDEX IDX_LICENCE_USER_ID ON LICENCE_CENTRAL(USER_ID);";

    private static final String CREATE_LICENCE_INDEX_OBJECT_ID =
            "CREATE INDEX IDX_LICENCE_OBJECT_ID ON LICENCE_CENTRAL(OBJECT_ID);";

    /**
     * Unlike the two tables above, this DDL uses backquotes and engine and charset clauses. cp1251
     * matches the characterEncoding in DatabaseConnector's connection string.
     */
    private static final String CREATE_APP_UPDATE_INFO_TABLE =
            "CREATE TABLE `APP_UPDATE_INFO` ( \n" +
            "`LAST_UPDATE_DATE` date DEFAULT NULL, \n" +
            "`VER_MAJOR` int(11) DEFAULT NULL, \n" +
            "`VER_MINOR` int(11) DEFAULT NULL, \n" +
            "`VER_RELEASE` int(11) DEFAULT NULL, \n" +
            "`VER_BUILD` int(11) DEFAULT NULL \n" +
            ") ENGINE=MyISAM DEFAULT CHARSET=cp1251; ";

    /**
     * Returns true when at least one row has aPrimaryFieldName equal to aData. aData is pasted
     * into the SQL without quotes, so it has to be a numeric literal. getSQLValue hands back the
     * count as text, and it is parsed here.
     */
    private static boolean checkTableRowExistence(String aTableName, String aPrimaryFieldName, String aData, Connection conn) {
        if (Integer.parseInt(DatabaseConnector.getSQLValue(String.format("select count(*) from %1$s where (%2$s = %3$s);",
                aTableName, aPrimaryFieldName, aData), conn)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Inserts each POLICY_OBJECTS row whose id is not yet in OBJECT_CENTRAL. Columns 0, 1 and 4 go
     * into the SQL unquoted and columns 2 and 3 go in as quoted strings, so each row must hold id,
     * parent id, name, comment and sec in that order.
     */
    private static void checkPolicyObjectTableItems(Connection conn) {

        for (int i = 0; i < IConstants.POLICY_OBJECTS.length; i++) {
            if (!checkTableRowExistence("OBJECT_CENTRAL", "ID", IConstants.POLICY_OBJECTS[i][0], conn)) {
                DatabaseConnector.executeSQL(String.format(
                        "insert into object_central (id, parent_id, name, comment, sec) values \n" +
                        "(%1$s, %2$s, '%3$s', '%4$s', %5$s); ",
                        IConstants.POLICY_OBJECTS[i][0],
                        IConstants.POLICY_OBJECTS[i][1],
                        IConstants.POLICY_OBJECTS[i][2],
                        IConstants.POLICY_OBJECTS[i][3],
                        IConstants.POLICY_OBJECTS[i][4]),
                        conn);
            }
        }
    }

    /**
     * Works like checkTableRowExistence but is keyed on the user and object pair, so the
     * generators add at most one licence for each pair.
     */
    private static boolean checkPolicyLicenceRecordExists(int userID, int objectID, Connection conn) {
        if (Integer.parseInt(DatabaseConnector.getSQLValue(String.format("select count(*) from licence_central where (user_id = %1$d) and (object_id = %2$d);",
                userID, objectID), conn)) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds a granted licence for aUserID on each policy object it lacks. Each one reuses that
     * object's comment from column 3.
     */
    private static void generateLicenceItems(int aUserID, Connection aConn) {

        int aGroupID = Integer.parseInt(DatabaseConnector.getSQLValue(
                "select coalesce(au.GROUP_ID, au.id) from app_user_central au where au.id = " + aUserID, aConn));

        for (int i = 0; i < IConstants.POLICY_OBJECTS.length; i++)
            if (!checkPolicyLicenceRecordExists(aUserID, Integer.parseInt(IConstants.POLICY_OBJECTS[i][0]), aConn))
                DatabaseConnector.executeSQL(
                        String.format(
                                "insert into licence_central (user_id, object_id, is_granted, comment) \n values (%1$d, %2$d, '%3$s', '%4$s'); ",
                                aUserID,
                                Integer.parseInt(IConstants.POLICY_OBJECTS[i][0]),
                                "T",
                                IConstants.POLICY_OBJECTS[i][3]),
                        aConn);
    }

    /**
     * Single-object form of generateLicenceItems. aPolicyObjectIndex is a position in
     * POLICY_OBJECTS, not an object id; the id is read from column 0 of that row.
     */
    private static void generateLicenceItem(int aUserID, int aPolicyObjectIndex, Connection aConn) {
        if (!checkPolicyLicenceRecordExists(aUserID, Integer.parseInt(IConstants.POLICY_OBJECTS[aPolicyObjectIndex][0]), aConn))
            DatabaseConnector.executeSQL(
                    String.format(
                            "insert into licence_central (user_id, object_id, is_granted, comment) \n values (%1$d, %2$d, '%3$s', '%4$s'); ",
                            aUserID,
                            Integer.parseInt(IConstants.POLICY_OBJECTS[aPolicyObjectIndex][0]),
                            "T",
                            IConstants.POLICY_OBJECTS[aPolicyObjectIndex][3]),
                    aConn);
    }

    /**
     * Runs only in the branch that has just created LICENCE_CENTRAL. If user 1 is itself in group
     * 1, the existence probe stops it from getting a second set of rows.
     */
    private static void checkPolicyLicenceTableItems(Connection conn) throws SQLException {

        // ищем менеджерский id и в нем создаем, в остальных пользователей - тоже создаем
        generateLicenceItems(MANAGERS_GROUP_ID, conn);
        ResultSet rs = DatabaseConnector.openSQL("select id from app_user_central where group_id = " + MANAGERS_GROUP_ID, conn);
        while (rs.next())
            generateLicenceItems(rs.getInt("id"), conn);
    }

    /**
     * Reads LAST_UPDATE_DATE from the first APP_UPDATE_INFO row. The initial aRes is returned only
     * when the table has no rows or reading the row fails.
     */
    private static Date getLastUpdateDate(Connection conn) {
        Date aRes = new Date(2010, 6, 23);

        ResultSet rs = DatabaseConnector.openSQL("SELECT LAST_UPDATE_DATE FROM APP_UPDATE_INFO;", conn);
        try {
            if (rs.next())
                aRes = rs.getDate("LAST_UPDATE_DATE");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return aRes;
    }

    /**
     * The three create-if-missing steps come first because the later steps depend on them. Licence
     * seeding needs the object ids, and the patch check reads the APP_UPDATE_INFO row that the
     * third step guarantees.
     */
    private static void fixUserRightsMetaAndData(Connection conn) throws SQLException {

        if (!DatabaseConnector.tableExists("OBJECT_CENTRAL", conn)) {
            DatabaseConnector.executeSQL(CREATE_OBJECT_TABLE, conn);
            checkPolicyObjectTableItems(conn);
        }

        if (!DatabaseConnector.tableExists("LICENCE_CENTRAL", conn)) {
            DatabaseConnector.executeSQL(CREATE_LICENCE_TABLE, conn);
            DatabaseConnector.executeSQL(CREATE_LICENCE_INDEX_USER_ID, conn);
            DatabaseConnector.executeSQL(CREATE_LICENCE_INDEX_OBJECT_ID, conn);
            // Full licence seeding happens only here. After creation, new policy objects get
            // licence rows only where the patch block below adds them by index.
            checkPolicyLicenceTableItems(conn);
        }

        if (!DatabaseConnector.tableExists("APP_UPDATE_INFO", conn)) {
            DatabaseConnector.executeSQL(CREATE_APP_UPDATE_INFO_TABLE, conn);
            // Seeds the single marker row with version 0.0.0.0. DBAdapter turns the
            // parameter-style date string into the form the SQL literal needs.
            DatabaseConnector.executeSQL(String.format("insert into `app_update_info` (last_update_date, ver_major, ver_minor, ver_release, ver_build) values ('%1$s', 0, 0, 0, 0);",
                    DBAdapter.convertParamDateToSqlFormattedDate("23.06.2010")), conn);
        }

        // определяем последнюю дату обновления
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.set(2010, 6, 24);
        Date aLastUpdateDate = getLastUpdateDate(conn);
        c2.set(aLastUpdateDate.getYear(), aLastUpdateDate.getMonth(), aLastUpdateDate.getDay());

        // Only a stored marker earlier than the cutoff held in c1 triggers the patch.
        if (c2.before(c1)) {
            // Re-running the object seeding inserts POLICY_OBJECTS rows added after the table was
            // created, and skips ids that already exist.
            checkPolicyObjectTableItems(conn);

            // Grants entries 29 and 30 of POLICY_OBJECTS to user 1 and MANAGER_USER_ID. Pairs that
            // are already present are skipped.
            generateLicenceItem(1, 29, conn);
            generateLicenceItem(MANAGER_USER_ID, 29, conn);

            generateLicenceItem(1, 30, conn);
            generateLicenceItem(MANAGER_USER_ID, 30, conn);

            // The update has no WHERE clause and changes every row, which here is the single row
            // seeded above. Later calls then compare against the cutoff rather than the seed date.
            DatabaseConnector.executeSQL(String.format("update app_update_info set last_update_date='" + DBAdapter.convertParamDateToSqlFormattedDate("24.06.2010") + "';"), conn);
        }
    }

    /**
     * SQLException from the table-existence checks propagates to getMySQLConnection, which records
     * it.
     */
    public static void fixTables(Connection conn) throws SQLException {

        // fixing user rights data and metadata
        fixUserRightsMetaAndData(conn);
    }
}
