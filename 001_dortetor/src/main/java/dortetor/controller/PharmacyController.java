/*
 * Loads and saves a pharmacy across three tables: the main pharmacy row, one libra_order_info row
 * per pharmacy, and name/value rows in pharmacy_settings. save writes the main row first,
 * inserting when the ID is -1 and updating otherwise, and then upserts each side row by querying
 * for it before choosing insert or update. load resets the object, reads the main row, then reads
 * the two side tables and clears the modified flag. Both paths create a missing side table on
 * demand and seed it with default rows for every pharmacy whose id is above zero. All methods are
 * static and work on the caller's Connection, except the no-argument getPharmacyList.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;

/**
 * Контроллер сущности "Аптека"
 * @see Pharmacy
 *
 */
public class PharmacyController {

    /**
     * Setting names stored in pharmacy_settings.setting_name; save and load match rows by these
     * exact strings, and the seed insert in checkPharmacySettingsTableExistence repeats the same
     * literals, so renaming one means changing both.
     */
    private static final String VIRTUAL_HOST_SETTING_NAME = "VirtualHost";
    private static final String AXP2_DATABASE_PATH_SETTING_NAME = "Axp2DBPath";
    /**
     * The id is not listed, so the database assigns it; a new row always starts with archive
     * number 0 and a null update date, and only name and inet_pass come from the object.
     */
    private static final String INSERT_STMT = "insert into pharmacy (name, last_archive_num, last_update_date, inet_pass) " +
            "values (:name, :last_archive_num, :last_update_date, :inet_pass);";
    /**
     * Only name and inet_pass change; last_archive_num and last_update_date keep their stored
     * values.
     */
    private static final String UPDATE_STMT = "update pharmacy set name = :name, inet_pass = :inet_pass where id = :id;";

    /**
     * After the insert the generated id is read back through DatabaseConnector.getLastID on the
     * same connection and stored on the object. The side-table saves in save key on getID, so they
     * must run after this.
     */
    private static void insertData(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        NamedParameterStatement nps = new NamedParameterStatement(aConn, INSERT_STMT);
        try {
            nps.setString("name", aPharmacy.getName());
            nps.setInt("last_archive_num", 0);
            nps.setTimestamp("last_update_date", null);
            nps.setString("inet_pass", aPharmacy.getInetPass());
            nps.executeUpdate();
        } finally {
            nps.close();
        }
        aPharmacy.setID(DatabaseConnector.getLastID(aConn));

    }

    private static void updateData(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        NamedParameterStatement nps = new NamedParameterStatement(aConn, UPDATE_STMT);
        try {
            nps.setInt("id", aPharmacy.getID());
            nps.setString("name", aPharmacy.getName());
            nps.setString("inet_pass", aPharmacy.getInetPass());
            nps.executeUpdate();
        } finally {
            nps.close();
        }
    }


    /**
     * True when at least one libra_order_info row exists for the pharmacy's id; the int id is
     * concatenated straight into the query text.
     */
    public static boolean hasLibraOrderInfo(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        ResultSet rs = DatabaseConnector.openSQL("select * from libra_order_info where pharm_id = " + aPharmacy.getID(), aConn);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * Close errors are printed and swallowed, so a failing close in a finally block does not
     * replace the result or the exception from the try block.
     */
    private static void closeQuietly(ResultSet rs) {
        try {
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The insert and the update statements use the same four parameter names, so this one binder
     * serves both.
     */
    private static void setLibraOrderInfoParams(NamedParameterStatement nps, Pharmacy aPharmacy, Connection aConn) throws SQLException {
        nps.setString("inet_order_address", aPharmacy.getLibraOrderInetAddress());
        nps.setString("inet_order_pass", aPharmacy.getLibraOrderInetPass());
        // An empty customer code is written as 0, the code a new pharmacy starts with. Integer.parseInt
        // throws NumberFormatException, not SQLException, when the code is non-numeric, for example
        // "12a". Callers of save see that as an unchecked failure.
        String aCustCode = aPharmacy.getLibraOrderInetCustCode();
        nps.setInt("inet_order_cust_code", aCustCode.isEmpty() ? 0 : Integer.parseInt(aCustCode));
        nps.setInt("pharm_id", aPharmacy.getID());
    }

    public static void	insertLibraOrderInfo(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        String insStmt = "insert into libra_order_info \n(pharm_id, inet_order_address, inet_order_pass, inet_order_cust_code) values \n (:pharm_id, :inet_order_address, :inet_order_pass, :inet_order_cust_code); ";
        NamedParameterStatement nps = new NamedParameterStatement(aConn, insStmt);
        setLibraOrderInfoParams(nps, aPharmacy, aConn);
        nps.executeUpdate();
        nps.close();
    }

    public static void	updateLibraOrderInfo(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        String updStmt = "update libra_order_info set \n" +
                "inet_order_address=:inet_order_address, \n" +
                "inet_order_pass=:inet_order_pass, \n" +
                "inet_order_cust_code=:inet_order_cust_code \n" +
                "where pharm_id=:pharm_id;";
        NamedParameterStatement nps = new NamedParameterStatement(aConn, updStmt);
        setLibraOrderInfoParams(nps, aPharmacy, aConn);
        nps.executeUpdate();
        nps.close();
    }

    /**
     * Upsert by lookup: update when a row for the pharmacy exists, insert otherwise. The created
     * table has PHARM_ID as its primary key, so inserting a second row for the same pharmacy would
     * fail.
     */
    public static void saveLibraOrderInfo(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        if (hasLibraOrderInfo(aPharmacy, aConn)) updateLibraOrderInfo(aPharmacy, aConn);
        else
            insertLibraOrderInfo(aPharmacy, aConn);
    }

    /**
     * Looks up a setting by pharmacy id and setting name and reports whether any row matched; the
     * result set and the statement are both closed even when the query throws.
     */
    public static boolean hasPharmacySetting(
            Pharmacy aPharmacy,
            String aSettingName,
            Connection aConn) throws SQLException {
        NamedParameterStatement nps = new NamedParameterStatement(
                aConn,
                "select id from pharmacy_settings where (pharm_id = :pharm_id) and (setting_name = :setting_name);");
        try {
            nps.setInt("pharm_id", aPharmacy.getID());
            nps.setString("setting_name", aSettingName);
            ResultSet rs = nps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            nps.close();
        }
    }

    /**
     * Updates every row matching the pharmacy and setting name, so duplicate rows all receive the
     * same value.
     */
    public static void updatePharmacySetting(
            Pharmacy aPharmacy,
            String aSettingName,
            String aSettingValue,
            Connection aConn) throws SQLException {
        NamedParameterStatement nps = new NamedParameterStatement(
                aConn,
                "update pharmacy_settings set setting_value = :setting_value where (pharm_id = :pharm_id) and " +
                        "(setting_name = :setting_name);");
        nps.setString("setting_value", aSettingValue);
        nps.setInt("pharm_id", aPharmacy.getID());
        nps.setString("setting_name", aSettingName);
        nps.executeUpdate();
        nps.close();
    }

    /**
     * The created table's key is the auto-increment ID together with PHARM_ID, so it does not stop
     * a second row with the same setting name; savePharmacySettings checks with hasPharmacySetting
     * before calling this.
     */
    public static void insertPharmacySetting(
            Pharmacy aPharmacy,
            String aSettingName,
            String aSettingValue,
            Connection aConn) throws SQLException {
        NamedParameterStatement nps = new NamedParameterStatement(
                aConn,
                "insert into pharmacy_settings (setting_name, setting_value, pharm_id) values (:setting_name, :setting_value, :pharm_id);");
        nps.setString("setting_name", aSettingName);
        nps.setString("setting_value", aSettingValue);
        nps.setInt("pharm_id", aPharmacy.getID());
        nps.executeUpdate();
        nps.close();
    }

    /**
     * Each of the two known settings is upserted on its own: lookup, then update or insert, with
     * the value taken from the matching getter.
     */
    public static void savePharmacySettings(Pharmacy aPharmacy, Connection aConn) throws SQLException {

        if (hasPharmacySetting(aPharmacy, VIRTUAL_HOST_SETTING_NAME, aConn))
            updatePharmacySetting(aPharmacy, VIRTUAL_HOST_SETTING_NAME, aPharmacy.getVirtualHost(), aConn);
        else
            insertPharmacySetting(aPharmacy, VIRTUAL_HOST_SETTING_NAME, aPharmacy.getVirtualHost(), aConn);

        if (hasPharmacySetting(aPharmacy, AXP2_DATABASE_PATH_SETTING_NAME, aConn))
            updatePharmacySetting(aPharmacy, AXP2_DATABASE_PATH_SETTING_NAME, aPharmacy.getAxp2DataBasePath(), aConn);
        else
            insertPharmacySetting(aPharmacy, AXP2_DATABASE_PATH_SETTING_NAME, aPharmacy.getAxp2DataBasePath(), aConn);

    }


    /**
     * Order matters: insertData gives a new pharmacy its id before the side rows are written. For
     * example, a fresh object with ID -1 is inserted, gets id 7 from getLastID, and since no
     * libra_order_info row for 7 exists yet, one is inserted.
     */
    public static void save(Pharmacy aPharmacy, Connection aConn) throws SQLException {
        // A new pharmacy may be saved before any load has created the two side tables.
        checkLibraOrderInfoTableExistence(aConn);
        checkPharmacySettingsTableExistence(aConn);
        // An ID of -1 marks a pharmacy that has never been stored.
        boolean isNew = aPharmacy.getID() == -1;
        if (isNew) insertData(aPharmacy, aConn);
        else updateData(aPharmacy, aConn);
        saveLibraOrderInfo(aPharmacy, aConn);
        savePharmacySettings(aPharmacy, aConn);
    }

    /**
     * Copies the main pharmacy columns onto the object; the two string columns pass through
     * DBAdapter.checkString before being set.
     */
    private static void loadFromResultSet(Pharmacy aPharmacy, ResultSet aResultSet) throws SQLException {
        aPharmacy.setID(aResultSet.getInt("id"));
        aPharmacy.setName(DBAdapter.checkString(aResultSet.getString("name")));
        aPharmacy.setInetPass(DBAdapter.checkString(aResultSet.getString("inet_pass")));
        aPharmacy.setLastArtchiveNum(aResultSet.getInt("last_archive_num"));
        aPharmacy.setLastUpdateDate(aResultSet.getDate("last_update_date"));
    }

    /**
     * Only the first matching row is read. SQL errors are printed and swallowed, so a failed read
     * leaves the order fields as they were after reset. The customer code column is read as a
     * string, which is the form setLibraOrderInfoParams parses back to an int.
     */
    public static void loadOrderInfo(Pharmacy aPharmacy, Connection aConn) {
        ResultSet rs = DatabaseConnector.openSQL("select * from libra_order_info where pharm_id = " + aPharmacy.getID(), aConn);
        try {
            if (rs.next()) {
                aPharmacy.setLibraOrderInetAddress(DBAdapter.checkString(rs.getString("inet_order_address")));
                aPharmacy.setLibraOrderInetPass(DBAdapter.checkString(rs.getString("inet_order_pass")));
                aPharmacy.setLibraOrderInetCustCode(DBAdapter.checkString(rs.getString("inet_order_cust_code")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(rs);
        }
    }


    /**
     * Walks every setting row for the pharmacy; names other than the two constants are ignored,
     * and if a name appears twice the row read last wins.
     */
    public static void loadPharmacySettings(Pharmacy aPharmacy, Connection aConn) {
        ResultSet rs = DatabaseConnector.openSQL("select * from pharmacy_settings where pharm_id = " + aPharmacy.getID(), aConn);
        try {
            while (rs.next()) {
                String aSettingName = DBAdapter.checkString(rs.getString("setting_name"));
                if (aSettingName.equals(VIRTUAL_HOST_SETTING_NAME))
                    aPharmacy.setVirtualHost(DBAdapter.checkString(rs.getString("setting_value")));
                if (aSettingName.equals(AXP2_DATABASE_PATH_SETTING_NAME))
                    aPharmacy.setAxp2DataBasePath(DBAdapter.checkString(rs.getString("setting_value")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(rs);
        }
    }
    /**
     * reset runs first, so an unknown id leaves a reset object. In that case the early return
     * skips the side tables and leaves the modified flag untouched.
     */
    public static void load(Pharmacy aPharmacy, int aID, Connection aConn) throws SQLException {
        aPharmacy.reset();
        ResultSet aResultSet = DatabaseConnector.openSQL("select * from pharmacy ph where ph.id = " + Integer.toString(aID), aConn);
        try {
            if (!aResultSet.next()) return;
            loadFromResultSet(aPharmacy, aResultSet);
        } finally {
            aResultSet.close();
        }
        //check existence of table
        checkLibraOrderInfoTableExistence(aConn);
        loadOrderInfo(aPharmacy, aConn);
        checkPharmacySettingsTableExistence(aConn);
        loadPharmacySettings(aPharmacy, aConn);
        // A freshly loaded pharmacy counts as unchanged.
        aPharmacy.setModified(false);
    }

    /**
     * Maps a property name to its setter. A name containing "Pharmacy" loses its first eight
     * characters, the length of that word, so "PharmacyVirtualHost" becomes "VirtualHost". A name
     * that matches none of the cases changes nothing.
     */
    public static void setProperty(Pharmacy aPharmacy, String aName, String aValue) {
        if (aName.indexOf("Pharmacy") > -1) aName = aName.substring(8);
        if (aName.equals("Name")) aPharmacy.setName(aValue);
        if (aName.equals("InetPass")) aPharmacy.setInetPass(aValue);
        if (aName.equals("LibraOrderInetAddress")) aPharmacy.setLibraOrderInetAddress(aValue);
        if (aName.equals("LibraOrderInetCustCode")) aPharmacy.setLibraOrderInetCustCode(aValue);
        if (aName.equals("LibraOrderInetPass")) aPharmacy.setLibraOrderInetPass(aValue);
        if (aName.equals("VirtualHost")) aPharmacy.setVirtualHost(aValue);
        if (aName.equals("Axp2DataBasePath")) aPharmacy.setAxp2DataBasePath(aValue);
    }

    /**
     * Builds light Pharmacy objects with only id and name set, ordered by name, using
     * DatabaseConnector's own connection. On an SQL error the rows read so far are still returned.
     */
    public static ArrayList<Pharmacy> getPharmacyList() {
        ArrayList<Pharmacy> aRes = new ArrayList<>();
        ResultSet rs = DatabaseConnector.openSQL("select id, name from pharmacy order by name");
        try {
            while (rs.next()) {
                Pharmacy aPharmacy = new Pharmacy();
                aPharmacy.setID(rs.getInt("id"));
                aPharmacy.setName(DBAdapter.checkString(rs.getString("name")));
                aRes.add(aPharmacy);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(rs);
        }
        return aRes;
    }

    /**
     * Same as the no-argument overload, but it queries through the caller's connection.
     */
    public static ArrayList<Pharmacy> getPharmacyList(Connection aConn) {
        ArrayList<Pharmacy> aRes = new ArrayList<>();
        ResultSet rs = DatabaseConnector.openSQL("select id, name from pharmacy order by name", aConn);
        try {
            while (rs.next()) {
                Pharmacy aPharmacy = new Pharmacy();
                aPharmacy.setID(rs.getInt("id"));
                aPharmacy.setName(DBAdapter.checkString(rs.getString("name")));
                aRes.add(aPharmacy);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(rs);
        }
        return aRes;
    }

    /**
     * Creates libra_order_info only when it is absent, then seeds one row for each pharmacy with
     * id above zero, with a default address, password and customer code 0. Errors are printed
     * rather than thrown, so save and load carry on.
     */
    private static void checkLibraOrderInfoTableExistence(Connection aConn) {
        final String aTableName = "libra_order_info",
                aCreateInfoTableSQL = "CREATE TABLE `libra_order_info` ( \n" +
                        "`PHARM_ID` int(11) NOT NULL, \n" +
                        "`INET_ORDER_ADDRESS` varchar(100) default NULL, \n" +
                        "`INET_ORDER_PASS` varchar(50) default NULL, \n" +
                        "`INET_ORDER_CUST_CODE` int(11) default NULL, \n" +
                        "PRIMARY KEY  (`PHARM_ID`) \n" +
                        ") ENGINE=MyISAM DEFAULT CHARSET=cp1251;",
                aFillInfoTableDefaults = "insert into libra_order_info \n" +
                        "select p.ID, '127.0.0.1', '123', '0' \n" +
                        "from pharmacy p \n" +
                        "where p.id > 0;";
        try {
            if (!DatabaseConnector.tableExists(aTableName, aConn)) {
                DatabaseConnector.executeSQL(aCreateInfoTableSQL, aConn);
                DatabaseConnector.executeSQL(aFillInfoTableDefaults, aConn);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates pharmacy_settings only when it is absent, then seeds two rows for each pharmacy with
     * id above zero: VirtualHost with a default address and Axp2DBPath with an empty value. Errors
     * are printed rather than thrown.
     */
    private static void checkPharmacySettingsTableExistence(Connection aConn) {
        final String aTableName = "pharmacy_settings",
                aCreatePharmacySettingsTableSQL = "CREATE TABLE `pharmacy_settings` ( \n" +
                        "  `ID` int(11) NOT NULL AUTO_INCREMENT, \n" +
                        "  `SETTING_NAME` varchar(100) DEFAULT NULL, \n" +
                        "  `SETTING_VALUE` varchar(255) DEFAULT NULL, \n" +
                        "  `PHARM_ID` int(11) NOT NULL, \n" +
                        "  PRIMARY KEY (`ID`,`PHARM_ID`), \n" +
                        "  KEY `IDX_SETTING_NAME` (`SETTING_NAME`) \n" +
                        ") ENGINE=MyISAM DEFAULT CHARSET=cp1251; \n",
                aFillPharmacySettingsTableDefaults = "insert into pharmacy_settings (setting_name, setting_value, pharm_id) \n" +
                        "select 'VirtualHost', '0.0.0.0', p.id from pharmacy p where p.id > 0 \n" +
                        "union all \n" +
                        "select 'Axp2DBPath', '', p.id from pharmacy p where p.id > 0 ";
        try {
            if (!DatabaseConnector.tableExists(aTableName, aConn)) {
                DatabaseConnector.executeSQL(aCreatePharmacySettingsTableSQL, aConn);
                DatabaseConnector.executeSQL(aFillPharmacySettingsTableDefaults, aConn);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The separator is added only once the builder holds text, so ids 3, 5, 9 give "3, 5, 9", one
     * id gives just that id, and an empty list gives "".
     */
    public static String getCommaSeparatedPharmIDList(ArrayList<Pharmacy> aPharmList) {
        StringBuilder
                sb = new StringBuilder();
        for (Pharmacy ph : aPharmList) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(ph.getID());
        }
        return sb.toString();
    }

    /**
     * Reads one value through DatabaseConnector.getSQLValue and passes it through
     * DBAdapter.checkString before returning it.
     */
    public static String getPharmacyNameById(int pharmID, Connection conn) {
        return DBAdapter.checkString(
                DatabaseConnector.getSQLValue(
                        "select name from pharmacy where id = " + pharmID,
                        conn));
    }


}
