/*
 * Reads and writes measure-name records and routes every user edit through an action-request
 * workflow instead of changing the main table directly. `save` decides between insert and update.
 * It may write a new row to `MEASURE_NAME` to obtain an ID, then registers a request with
 * `ActionRequestController`, then stores a copy of the values in `NOM_UPDATE_MEASURE_NAME` linked
 * to that request. `delete` only registers a delete request. The remaining static helpers load one
 * record, map form property names onto the object, and build lists of names and IDs for the user
 * interface.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import dortetor.HtmlUtils;
import dortetor.IConstants;
import dortetor.businessobjects.ErrorState;
import dortetor.businessobjects.MeasureName;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.exception.NomenclatureEditException;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.DBUtils;
import dortetor.myutils.ObjectHTMLUtils;

public class MeasureNameController {

    /**
     * The three `%n$s` slots take the table prefix, extra column names and extra placeholders; all
     * three are empty for the main table and filled for the request copy table.
     */
    private final static String INSERT_MEASURE_NAME_STMT = "INSERT INTO %1$sMEASURE_NAME "
                                                           + "(`NAME`, `SHORT_NAME` %2$s) "
                                                           + "VALUES (:NAME, :SHORT_NAME %3$s);";

    /**
     * The first slot picks the table prefix and the second appends an optional `ACTION_REQUEST_ID`
     * assignment; the row is matched by `:ID`.
     */
    private final static String UPDATE_MEASURE_NAME_STMT = "UPDATE %1$sMEASURE_NAME SET "
                                                           + "NAME = :NAME, "
                                                           + "SHORT_NAME = :SHORT_NAME %2$s "
                                                           + "WHERE ID = :ID;";

    /**
     * Binds only the named parameters that the chosen SQL text contains, so the flags here must
     * match the ones used to format the statement.
     */
    private static void setMeasureNameStatementParams(MeasureName aMeasureName,
                                                      NamedParameterStatement nps,
                                                      boolean aSetID,
                                                      int aActionRequestID) throws SQLException {
        // `ID` is bound only when the statement has an `:ID` placeholder: for every update, and
        // for inserts into the request copy table.
        if (aSetID)
            nps.setInt("ID", aMeasureName.getID());

        nps.setString("NAME", aMeasureName.getName());
        nps.setString("SHORT_NAME", aMeasureName.getShortName());

        // A request ID of 0 or less means the statement targets the main table and has no
        // `:ACTION_REQUEST_ID` placeholder.
        if (aActionRequestID > 0)
            nps.setInt("ACTION_REQUEST_ID", aActionRequestID);
    }

    /**
     * Returns an `ErrorState` rather than throwing; the caller turns a nonzero error code into an
     * exception through `checkErrorState`.
     */
    private static ErrorState insertData(MeasureName aMeasureName, Connection aConn,
                                         int aActionRequestID) {
        ErrorState es = new ErrorState();
        try {
            // With a request ID of 5 the SQL becomes `INSERT INTO NOM_UPDATE_MEASURE_NAME (NAME,
            // SHORT_NAME , ID, ACTION_REQUEST_ID ) VALUES (...)`, keeping the object's existing
            // ID. With 0 it becomes a plain insert into `MEASURE_NAME`.
            NamedParameterStatement nps = new NamedParameterStatement(aConn,
                                                                      String.format(INSERT_MEASURE_NAME_STMT,
                                                                                    aActionRequestID > 0 ? "NOM_UPDATE_" :
                                                                                    "",
                                                                                    aActionRequestID > 0 ?
                                                                                    ", ID, ACTION_REQUEST_ID " :
                                                                                    "",
                                                                                    aActionRequestID > 0 ?
                                                                                    ", :ID, :ACTION_REQUEST_ID " :
                                                                                    ""));
            setMeasureNameStatementParams(aMeasureName, nps, aActionRequestID > 0, aActionRequestID);
            nps.executeUpdate();
            nps.close();
            // After the insert, the object's ID is replaced by the last generated ID reported on
            // this connection.
            aMeasureName.setID(DatabaseConnector.getLastID(aConn));
        } catch (Exception e) {
            // Any failure, SQL or otherwise, is stored in the error state so the caller can report
            // it.
            es.fillData(e);
        }
        return es;
    }

    private static ErrorState updateData(MeasureName aMeasureName, Connection aConn,
                                         int aActionRequestID) {
        ErrorState es = new ErrorState();
        try {
            // With a positive request ID the update targets the request copy table and also sets
            // `ACTION_REQUEST_ID`; otherwise it updates `MEASURE_NAME`.
            NamedParameterStatement nps = new NamedParameterStatement(aConn,
                                                                      String.format(UPDATE_MEASURE_NAME_STMT,
                                                                                    aActionRequestID > 0 ? "NOM_UPDATE_" :
                                                                                    "",
                                                                                    aActionRequestID > 0 ?
                                                                                    ", `ACTION_REQUEST_ID` = :ACTION_REQUEST_ID" :
                                                                                    ""));
            // Updates always bind `ID`, because the `WHERE` clause needs it.
            setMeasureNameStatementParams(aMeasureName, nps, true, aActionRequestID);
            nps.executeUpdate();
            nps.close();
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }

    /**
     * Any nonzero error code is raised as a `NomenclatureEditException` that carries the whole
     * error state.
     */
    public static void checkErrorState(ErrorState es) throws NomenclatureEditException {
        if (es.getErrorCode() != 0)
            throw new NomenclatureEditException(es);
    }

    private static void insertMeasureName(MeasureName aMeasureName, Connection aConn,
                                          int aActionRequestID) throws NomenclatureEditException {
        checkErrorState(insertData(aMeasureName, aConn, aActionRequestID));
    }

    private static void updateMeasureName(MeasureName aMeasureName, Connection aConn,
                                          int aActionRequestID) throws NomenclatureEditException {
        checkErrorState(updateData(aMeasureName, aConn, aActionRequestID));
    }

    /**
     * Writes directly to `MEASURE_NAME` with request ID 0. A new object is inserted and receives
     * its generated ID; an existing one is updated by ID.
     */
    public static void saveToCentralNom(MeasureName aMeasureName,
                                        Connection aConn) throws NomenclatureEditException {
        if (aMeasureName.isNew())
            insertMeasureName(aMeasureName, aConn, 0);
        else
            updateMeasureName(aMeasureName, aConn, 0);
    }

    /**
     * Always inserts, never updates, so each request gets its own copy row keyed by the record ID
     * and the request ID.
     */
    public static void saveToUpdateRequestDataTables(MeasureName aMeasureName, Connection aConn,
                                                     int aActionRequestID) throws NomenclatureEditException {
        insertMeasureName(aMeasureName, aConn, aActionRequestID);
    }

    /**
     * Does nothing unless the object is flagged as modified. Every failure, including edit
     * exceptions, is rethrown as a new `NomenclatureEditException` that keeps only the message.
     */
    public static void save(MeasureName aMeasureName, int aAppUserId,
                            Connection aConn) throws NomenclatureEditException {
        if (!aMeasureName.isModified())
            return;

        int aActionID, aActionRequestId;
        aActionID = aMeasureName.isNew() ? IConstants.ACTION_REQUEST_INSERT : IConstants.ACTION_REQUEST_UPDATE;
        aActionRequestId = 0;
        try {
            // New records go into the main table first, so the action request below can reference
            // a real ID.
            if (aActionID == IConstants.ACTION_REQUEST_INSERT)
                saveToCentralNom(aMeasureName, aConn);
            // The request ID returned here links the copy row written next to the registered
            // request.
            aActionRequestId =
                    ActionRequestController.registerMeasureNameActionRequest(aActionID, aMeasureName.getID(),
                                                                             aAppUserId, aConn,
                                                                             aActionID == IConstants.ACTION_REQUEST_DELETE);
            // Records the edited values for both insert and update requests.
            saveToUpdateRequestDataTables(aMeasureName, aConn, aActionRequestId);
        } catch (Exception e) {
            throw new NomenclatureEditException(e.getMessage());
        }
    }

    /**
     * Passes each string column through `DBAdapter.checkString` before it reaches the object.
     */
    private static void loadFromResultSet(MeasureName aMeasureName,
                                          ResultSet aResultSet) throws SQLException {
        aMeasureName.setID(aResultSet.getInt("id"));
        aMeasureName.setName(DBAdapter.checkString(aResultSet.getString("name")));
        aMeasureName.setShortName(DBAdapter.checkString(aResultSet.getString("short_name")));
    }

    /**
     * Resets the object first, so an unknown ID leaves it in its reset state and not holding a
     * previously loaded record.
     */
    public static void load(MeasureName aMeasureName, int aID,
                            Connection aConn) throws NomenclatureLoadException {
        ResultSet aResultSet = null;
        try {
            aMeasureName.reset();
            aResultSet =
                DatabaseConnector.openSQL(new StringBuilder("select * from measure_name mn where mn.id = ").append(Integer.toString(aID)).toString(),
                                          aConn);

            // No matching row returns silently, without an exception.
            if (!aResultSet.next())
                return;

            loadFromResultSet(aMeasureName, aResultSet);
            // Clears the modified flag so that a freshly loaded object is skipped by `save` until
            // a setter changes it.
            aMeasureName.setModified(false);
        } catch (Exception e) {
            throw new NomenclatureLoadException(e.getMessage());
        } finally {
            DBUtils.closeResultSet(aResultSet);
        }
    }

    /**
     * Property names accepted by `setProperty` after the prefix is stripped. The entries line up
     * by index with the translated labels on the next line.
     */
    public static final String[] MEASURE_NAME_EN_PARAM_NAMES = { "Name", "ShortName" };
    /**
     * Display labels used in error messages, at the same positions as the English names.
     */
    public static final String[] MEASURE_NAME_BG_PARAM_NAMES = {
        "\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435",
        "\u0421\u044a\u043a\u0440\u0430\u0449\u0435\u043d\u0438\u0435" };

    /**
     * Linear search with an exact, case-sensitive match. For example, `ShortName` gives 1 and any
     * unknown name gives -1.
     */
    public static int getParamNameIndex(String aName) {
        int aRes = -1;

        for (int i = 0; i < MEASURE_NAME_EN_PARAM_NAMES.length; i++) {
            if (aName.equals(MEASURE_NAME_EN_PARAM_NAMES[i])) {
                aRes = i;
                break;
            }
        }
        return aRes;
    }

    /**
     * Falls back to the given name when it is not one of the known property names.
     */
    public static String getTranslatedParamName(String aName) {
        String aRes = aName;
        int aParamIndex = getParamNameIndex(aName);
        if (aParamIndex > -1) {
            aRes = MEASURE_NAME_BG_PARAM_NAMES[aParamIndex];
        }
        return aRes;
    }

    /**
     * Returns an empty string on success and `label : message` when validation of the value
     * throws. Names other than `Name` and `ShortName` are ignored without error. A name containing
     * `MeasureName` anywhere loses its first 11 characters, the length of that prefix, so
     * `MeasureNameShortName` becomes `ShortName`.
     */
    public static String setProperty(MeasureName aMeasureName, String aName, String aValue) {
        String aRes = "";

        // strip the "MeasureName" prefix from prefixed property names
        if (aName.indexOf("MeasureName") > -1)
            aName = aName.substring(11);

        try {
            if (aName.equals("Name"))
                aMeasureName.setName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
            if (aName.equals("ShortName"))
                aMeasureName.setShortName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
        } catch (Exception e) {
            // The label comes from the already stripped name, so a prefixed and an unprefixed form
            // give the same message.
            aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
        }
        return aRes;
    }

    /**
     * Returns only the `name` column for the given ID, as a string.
     */
    public static String getMeasureName(int aMeasureNameID, Connection aConn) {
        return DatabaseConnector.getSQLValue("select name from measure_name where id = " +
                                             aMeasureNameID, aConn);
    }

    /**
     * Records a delete request instead of deleting the row. If `checkDeleteRequest` reports that a
     * request cannot be added, it throws with a message naming the record.
     */
    public static void delete(int aMeasureNameID, int aAppUserId,
                              Connection aConn) throws ActionRequestException {
        if (!ActionRequestController.checkDeleteRequest(IConstants.MEASURE_NAME_NOM_ID,
                                                        aMeasureNameID, aConn))
            throw new ActionRequestException(new StringBuilder("Грешка при заявка за промяна на номенклатура:\n").append(String.format("Изтриването на позицията %1$s \n" +
                                                                                                                                    "от номенклатура на %2$s вече е заявено!",
                                                                                                                                    getMeasureName(aMeasureNameID,
                                                                                                                                                   aConn),
                                                                                                                                    "Мерни единици")).toString());
        // The final `true` argument marks this registration as a delete.
        ActionRequestController.registerMeasureNameActionRequest(IConstants.ACTION_REQUEST_DELETE,
                                                                 aMeasureNameID, aAppUserId,
                                                                 aConn, true);
    }

    /**
     * Maps ID to name in the order the rows are returned. On an `SQLException` the trace is
     * printed and whatever was read so far is returned.
     */
    public static LinkedHashMap getMeasureNamesString(Connection aConn) {
        LinkedHashMap map = new LinkedHashMap();
        ResultSet rs = DatabaseConnector.openSQL("select id, name from measure_name", aConn);
        try {
            while (rs.next()) {
                map.put(rs.getInt("id"), rs.getString("name"));
            }
            return map;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return map;
    }

    /**
     * Builds a comma-separated list of quoted, HTML-escaped names sorted by name. For example,
     * rows `kg` and `l` give `"kg","l"`.
     */
    public static StringBuilder getMeasureNamesList(Connection aConn) {
        StringBuilder sb = new StringBuilder();
        ResultSet rs =
            DatabaseConnector.openSQL("select name from measure_name order by name", aConn);
        try {
            while (rs.next()) {
                sb.append("\"");
                sb.append(HtmlUtils.htmlEscape2(rs.getString("name")));
                sb.append("\"");
                sb.append(",");
            }
            // Removes the trailing comma left by the loop; an empty table yields an empty builder.
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            return sb;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return sb;
    }

    /**
     * Sorted by name like `getMeasureNamesList`, so the ID at each position matches the name at
     * the same position, for example `3,1`.
     */
    public static StringBuilder getMeasureNameIDsList(Connection aConn) {
        StringBuilder sb = new StringBuilder();
        ResultSet rs =
            DatabaseConnector.openSQL("select id from measure_name order by name", aConn);
        try {
            while (rs.next()) {
                sb.append(rs.getInt("id"));
                sb.append(",");
            }
            if (sb.length() > 0)
                sb.deleteCharAt(sb.length() - 1);
            return sb;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return sb;
    }

    /**
     * Same sort as the string list, but returns raw names without quoting or HTML escaping.
     */
    public static ArrayList<String> getMeasureNamesArrList(Connection aConn) {
        ArrayList<String> al = new ArrayList<String>();
        ResultSet rs =
            DatabaseConnector.openSQL("select name from measure_name order by name", aConn);
        try {
            while (rs.next()) {
                al.add(rs.getString("name"));
            }
            return al;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return al;
    }

    /**
     * IDs as strings, sorted by name so that they line up with `getMeasureNamesArrList`.
     */
    public static ArrayList<String> getMeasureNameIDsArrList(Connection aConn) {
        ArrayList<String> al = new ArrayList<String>();
        ResultSet rs =
            DatabaseConnector.openSQL("select id from measure_name order by name", aConn);
        try {
            while (rs.next()) {
                al.add(new StringBuilder().append(rs.getInt("id")).toString());
            }
            return al;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return al;
    }


    /**
     * Looks up records whose upper-cased name starts with one of three fixed prefixes, combined
     * with `union all`. Returns 0 when nothing matches.
     */
    public static int getDefaultMeasureNameID(Connection aConn) {
        int aRes = 0;

        ResultSet rs =
            DatabaseConnector.openSQL("select mn.`ID`, mn.`NAME` from `measure_name` mn \n" +
                                      "where upper(mn.`NAME`) like 'ОПАК%' \n" +
                                      "union all \n" +
                                      "select mn.`ID`, mn.`NAME` from `measure_name` mn \n" +
                                      "where upper(mn.`NAME`) like 'БРОЙ%' \n" +
                                      "union all \n" +
                                      "select mn.`ID`, mn.`NAME` from `measure_name` mn \n" +
                                      "where upper(mn.`NAME`) like 'CAPS%'", aConn);
        try {
            // Keeps overwriting the result, so when several rows match, the ID of the last row
            // returned wins.
            while (rs.next()) {
                aRes = rs.getInt("id");
            }
            return aRes;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeResultSet(rs);
        }
        return aRes;
    }


}
