/*
 * Records requests for changes to nomenclature objects in the action_request table, gives each
 * pharmacy a status row for every new request, loads stored requests with their display names, and
 * builds HTML descriptions of what an update request changed. The register methods all funnel into
 * registerActionRequest or registerPharmCmdSQLActionRequest, which insert the row, read its new ID
 * and then seed the statuses. For update requests, getNomChangeDescription finds the previous
 * update of the same object, compareNomVersions diffs the NOM_UPDATE_ snapshot row against that
 * earlier snapshot or the live table, and getNomFieldDescription turns each differing column into
 * a labelled box. Every method takes the caller's Connection and none commits or closes it.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import dortetor.HtmlUtils;
import dortetor.IConstants;
import dortetor.businessobjects.ActionRequest;
import dortetor.businessobjects.DeliveryPayments;
import dortetor.businessobjects.NomObjectType;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.myutils.ObjectHTMLUtils;

public class ActionRequestController {

	/**
	 * Seeds statuses with one INSERT ... SELECT: each pharmacy with ID above 0 gets a row with
	 * REQUEST_STATUS 0 and the current time. With pharmacies 1, 2 and 3 and request 57, this gives
	 * three rows, (57,1,0,now), (57,2,0,now) and (57,3,0,now).
	 */
	private static void registerActionRequestInitialStatuses(int aActionRequestID, Connection aConn) throws SQLException {
		PreparedStatement ps = aConn.prepareStatement(
			String.format("INSERT INTO `ACTION_REQUEST_STATUS` \n" + 
					"SELECT \n" + 
					"  %1$d as ACTION_REQUEST_ID, \n" + 
					"  P.ID as PHARM_ID, \n" + 
					"  0 as REQUEST_STATUS, \n" + 
					"  CURRENT_TIMESTAMP as MODIFY_DATE \n" + 
					"FROM PHARMACY P \n" + 
					"WHERE (P.`ID` > 0); ", aActionRequestID)
		);
		// The finally closes the statement even when the insert fails, and the SQLException still
		// reaches the caller.
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	/**
	 * Inserts the request with the central pharmacy as sender, IS_PROCESSED false and an empty
	 * remark. It then reads the new row's ID through getLastID on the same connection, before the
	 * status insert, because that insert needs the ID. The returned value is that ID.
	 */
	private static int registerActionRequest(int aNomID, int aActionID, int aNomKey, int aAppUserId, Connection aConn, boolean aSyncRequired) throws SQLException {
		int aRes = 0;
		NamedParameterStatement nps = new NamedParameterStatement(aConn, "insert into `action_request` \n" + 
				"(`NOM_ID`, `ACTION_ID`, `ACTION_DATE`, `SYNC_REQUIRED`, `IS_PROCESSED`, `REMARK`, `PHARM_ID`, `NOM_KEY`, `USER_ID`) values (\n" + 
				":NOM_ID, :ACTION_ID, current_timestamp, :SYNC_REQUIRED, :IS_PROCESSED, :REMARK, :PHARM_ID, :NOM_KEY, :USER_ID);");
		nps.setInt("NOM_ID", aNomID);
		nps.setInt("ACTION_ID", aActionID);
		nps.setInt("NOM_KEY", aNomKey);
		// Booleans are stored as one-character strings made by DBAdapter.boolChar, and
		// loadFromResultSet reads them back with DBAdapter.boolValue.
		nps.setString("SYNC_REQUIRED", Character.toString(DBAdapter.boolChar(aSyncRequired)));
		nps.setString("IS_PROCESSED", Character.toString(DBAdapter.boolChar(false)));
		nps.setString("REMARK", "");
		nps.setInt("PHARM_ID", IConstants.CENTRAL_PHARM_ID);
		nps.setInt("USER_ID", aAppUserId);
		nps.executeUpdate();
		nps.close();
		aRes = DatabaseConnector.getLastID(aConn);
		registerActionRequestInitialStatuses(aRes, aConn);
		return aRes;
	}
	
	/**
	 * Returns true only when the lookup for an unprocessed ('F') delete request on this NOM_ID and
	 * NOM_KEY comes back as an empty string. Any id that is found makes it false.
	 */
	public static boolean checkDeleteRequest(int aNomID, int aNomKey, Connection aConn) {
		return DatabaseConnector.getSQLValue(String.format("select id from `ACTION_REQUEST` where (`NOM_ID` = %d) and (`NOM_KEY` = %d) and (`IS_PROCESSED` = 'F') and (`ACTION_ID` = %d);", 
				aNomID, aNomKey, IConstants.ACTION_REQUEST_DELETE), aConn).equals("");
	}
	
	/**
	 * Each typed register method below fixes NOM_ID to one nomenclature constant and passes the
	 * object ID as NOM_KEY. Each one wraps SQLException in ActionRequestException.
	 */
	public static int registerArticleActionRequest(int aActionID, int aArticleID, int aAppUser, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(IConstants.ARTICLE_NOM_ID, aActionID, aArticleID, aAppUser, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	public static int registerArticleGroupActionRequest(int aActionID, int aArticleGroupID, int aAppUserId, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(IConstants.ARTICLE_GROUP_NOM_ID, aActionID, aArticleGroupID, aAppUserId, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	public static int registerSupplierActionRequest(int aActionID, int aSupplierID, int aAppUserId, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(IConstants.SUPPLIER_NOM_ID, aActionID, aSupplierID, aAppUserId, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	public static int registerProducerActionRequest(int aActionID, int aProducerID, int aAppUserId, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(IConstants.PRODUCER_NOM_ID, aActionID, aProducerID, aAppUserId, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	public static int registerMeasureNameActionRequest(int aActionID, int aMeasureNameID, int aAppUserId, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(IConstants.MEASURE_NAME_NOM_ID, aActionID, aMeasureNameID, aAppUserId, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	/**
	 * Unlike the typed methods, this one takes NOM_ID from the caller and fixes ACTION_ID to the
	 * delete action.
	 */
	public static int registerNomDeleteActionRequest(int aNomID, int aNomKey, int aAppUserId, Connection aConn, boolean aSyncRequired) throws ActionRequestException {
		try {
			return registerActionRequest(aNomID, IConstants.ACTION_REQUEST_DELETE, aNomKey, aAppUserId, aConn, aSyncRequired);
		} catch (SQLException e) {
			throw new ActionRequestException(e);
		}
	}
	
	/**
	 * Copies one action_request row into the object. The flag columns go through checkString and
	 * then boolValue, and the display fields are left for loadAdditionalInfo.
	 */
	private static void loadFromResultSet(ActionRequest aActionRequest, ResultSet aResultSet) throws SQLException {
		aActionRequest.setActionDate(aResultSet.getTimestamp("action_date"));
		aActionRequest.setActionID(aResultSet.getInt("action_id"));
		aActionRequest.setNomID(aResultSet.getInt("nom_id"));
		aActionRequest.setNomKey(aResultSet.getInt("nom_key"));
		aActionRequest.setProcessDate(aResultSet.getTimestamp("process_date"));
		aActionRequest.setProcessed(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_processed"))));
		aActionRequest.setRemark(DBAdapter.checkString(aResultSet.getString("remark")));
		aActionRequest.setSyncRequired(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("sync_required"))));
		aActionRequest.setUserID(aResultSet.getInt("user_id"));
		aActionRequest.setPharmID(aResultSet.getInt("pharm_id"));
		aActionRequest.setID(aResultSet.getInt("id"));
	}
	
	/**
	 * Fills each display field with its own single-value query. The object's own name comes from
	 * the table named in nomenclature.name. For example, name "producer" with key 12 runs "select
	 * name from producer where id=12", while ARTICLE reads cyr_name instead. No object name is
	 * looked up when the name is empty or sql_data.
	 */
	public static void loadAdditionalInfo(ActionRequest aActionRequest, Connection aConn) {
		aActionRequest.setNomName(DBAdapter.checkString(DatabaseConnector.getSQLValue("select name from nomenclature where id="+aActionRequest.getNomID(), aConn)));
		aActionRequest.setNomDisplayName(DBAdapter.checkString(DatabaseConnector.getSQLValue("select display_name from nomenclature where id="+aActionRequest.getNomID(), aConn)));
		if (!(aActionRequest.getNomName().equals("") || aActionRequest.getNomName().equalsIgnoreCase("sql_data"))) {
			aActionRequest.setNomObjName(DBAdapter.checkString(
				DatabaseConnector.getSQLValue(String.format("select %1$s from %2$s where id=%3$d;", 
				(aActionRequest.getNomName().toUpperCase().equals("ARTICLE")?"cyr_name":"name"), aActionRequest.getNomName(), aActionRequest.getNomKey()), aConn))
			);
		}
		aActionRequest.setActionName(DBAdapter.checkString(DatabaseConnector.getSQLValue("select display_name from nom_action where id = "+aActionRequest.getActionID(), aConn)));
		// The central pharmacy ID as sender, or any user ID of 0 or less, shows the fixed central
		// label instead of running a lookup.
		if (aActionRequest.getPharmID() == IConstants.CENTRAL_PHARM_ID) {
			aActionRequest.setRequestSenderName("Централ");
		} else {
			aActionRequest.setRequestSenderName(DBAdapter.checkString(DatabaseConnector.getSQLValue("select name from pharmacy where id = "+aActionRequest.getPharmID(), aConn)));
		}
		if (aActionRequest.getUserID() <= 0) {
			aActionRequest.setUserName("Централ");
		} else {
			aActionRequest.setUserName(DBAdapter.checkString(DatabaseConnector.getSQLValue("select name from app_user_central where id = "+aActionRequest.getUserID(), aConn)));
		}
	}
	
	/**
	 * The reset comes first, so an ID with no row leaves the object in its reset state with no
	 * additional info. The result set is closed before loadAdditionalInfo runs its own queries.
	 */
	public static void loadById(ActionRequest aActionRequest, int aID, Connection aConn) throws SQLException {
		aActionRequest.reset();
		ResultSet rs = DatabaseConnector.openSQL(String.format("select * from action_request ar where ar.id = %1$d", aID));
		try {
			if (!rs.next()) return;
			loadFromResultSet(aActionRequest, rs);
		} finally {
			closeResultSet(rs);
		}
		loadAdditionalInfo(aActionRequest, aConn);
	}
	
	/**
	 * Finds the latest earlier update request for the same object, which is the highest ID below
	 * the given one with ACTION_ID 2. Suppose article 7 has update requests 10, 15 and 22. Given
	 * 22 it returns 15, and given 10 it returns -1. It also returns -1 when the query fails.
	 */
	public static int getPrevNomPosUpdRequestID(int aActionRequestID, int aNomID, int aNomKey, Connection aConn) {
		int aRes = -1;
		ResultSet rs = DatabaseConnector.openSQL(String.format("select \n" + 
				"  ar.`ID` \n" + 
				"from `action_request` ar \n" + 
				"where \n" + 
				"  (ar.`ID` < %1$d) and \n" + 
				"  (ar.`NOM_ID` = %2$d) and \n" + 
				"  (ar.`NOM_KEY` = %3$d) and \n" + 
				"  (ar.`ACTION_ID` = 2) \n" + 
				"order by ar.`ID` desc \n" + 
				"limit 0, 1", aActionRequestID, aNomID, aNomKey), aConn);
		try {
			if (rs.next()) {
				aRes = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeResultSet(rs);
		}
		return aRes;
	}
	
	/**
	 * Runs the same query, taking the upper bound, NOM_ID and NOM_KEY from the request itself.
	 */
	public static int getPrevNomPosUpdRequestID(ActionRequest aActionRequest, Connection aConn) {
		int aRes = -1;
		ResultSet rs = DatabaseConnector.openSQL(String.format("select \n" + 
				"  ar.`ID` \n" + 
				"from `action_request` ar \n" + 
				"where \n" + 
				"  (ar.`ID` < %1$d) and \n" + 
				"  (ar.`NOM_ID` = %2$d) and \n" + 
				"  (ar.`NOM_KEY` = %3$d) and \n" + 
				"  (ar.`ACTION_ID` = 2) \n" + 
				"order by ar.`ID` desc \n" + 
				"limit 0, 1", aActionRequest.getID(), aActionRequest.getNomID(), aActionRequest.getNomKey()), aConn);
		try {
			if (rs.next()) {
				aRes = rs.getInt("id");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeResultSet(rs);
		}
		return aRes;
	}
	
	/**
	 * Accepts null, and a failed close is printed instead of thrown, so cleanup in a finally block
	 * cannot replace an earlier exception.
	 */
	private static void closeResultSet(ResultSet aRs) {
		try {
			if (aRs != null) aRs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an open result set of descriptor rows for one table column. The caller must close
	 * its statement, as getNomFieldDescription does through rs.getStatement().close().
	 */
	public static ResultSet getNomDescTableData(String aNomTableName, String aFieldName, Connection aConn) throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(aConn, "select * from nom_descriptor where (table_name=:table_name) and (field_name=:field_name);");
		nps.setString("table_name", aNomTableName);
		nps.setString("field_name", aFieldName);
		return nps.executeQuery();
	}
	
	/**
	 * Turns a foreign-key value into its lookup text. If the referenced table maps to a
	 * NomObjectType and that object had an update request earlier than aActionRequestID, it reads
	 * from that snapshot. Take field "name", table PRODUCER, column ID and key "5". With earlier
	 * request 40 it runs "select name from NOM_UPDATE_PRODUCER where ACTION_REQUEST_ID = 40", and
	 * with none it runs "select name from PRODUCER where ID = 5".
	 */
	public static String getNomLookupData(String aLookupFieldName, String aRefTableName, String aRefColumnName, String aKeyData, int aActionRequestID, Connection aConn) {
		int aLookupDataActionRequestID = -1;
		NomObjectType aRefTableNomType = NomObjectType.fromString(aRefTableName);
		// A non-empty aKeyData must be numeric here, because this parse is outside the try. Failures inside
		// the try give "".
		if (aRefTableNomType != null && !aKeyData.equals("")) {
			aLookupDataActionRequestID = ActionRequestController.getPrevNomPosUpdRequestID(aActionRequestID, aRefTableNomType.getId(), Integer.parseInt(aKeyData), aConn);
		}
		String aRes;
		try {
			aRes = DatabaseConnector.getSQLValue(String.format(
				"select %1$s from %2$s where %3$s = %4$d", aLookupFieldName, 
				String.format("%1$s%2$s", (aLookupDataActionRequestID > -1)?"NOM_UPDATE_":"", aRefTableName), 
				String.format("%1$s%2$s", (aLookupDataActionRequestID > -1)?"ACTION_REQUEST_":"", aRefColumnName), (aLookupDataActionRequestID > -1)?aLookupDataActionRequestID:Integer.parseInt(aKeyData)
			), aConn);
		} catch(Exception e) {
			aRes = "";
		}
		return aRes;
	}
	
	/**
	 * Builds the HTML box for one changed field. A nom_descriptor row supplies the label and
	 * chooses the conversion: boolean fields show Да/Не, and referenced fields are resolved
	 * through getNomLookupData. Without a descriptor row, the raw field name and values are shown.
	 * The title and both values are HTML-escaped.
	 */
	public static String getNomFieldDescription(String aNomTableDisplayName, String aNomTableName, String aFieldName, String aPrevData, String aNewData, int aActionRequestID, Connection aConn) throws SQLException {
		StringBuilder sb = new StringBuilder();
		String aFieldDisplayName = aFieldName;
		String aPrevDisplayData = aPrevData;
		String aNewDisplayData = aNewData;
		ResultSet rs = ActionRequestController.getNomDescTableData(aNomTableName, aFieldName, aConn);
		if (rs.next()) {
			aFieldDisplayName = rs.getString("field_display_name");
			if (DBAdapter.boolValue(DBAdapter.checkString(rs.getString("is_boolean")))) {
				aPrevDisplayData = DBAdapter.boolValue(aPrevData)?"Да":"Не";
				aNewDisplayData = DBAdapter.boolValue(aNewData)?"Да":"Не";
			} else if (!aNewData.equals("")) {
				String aRefTableName = rs.getString("referenced_table_name");
				if (aRefTableName != null) {
					String aRefColumnName = rs.getString("referenced_column_name");
					String aLookupFieldName = rs.getString("lookup_field_name");
					String aLookedUpData = "";
					aLookedUpData = ActionRequestController.getNomLookupData(aLookupFieldName, aRefTableName, aRefColumnName, aNewData, aActionRequestID, aConn);
					aNewDisplayData = aLookedUpData;
					aLookedUpData = ActionRequestController.getNomLookupData(aLookupFieldName, aRefTableName, aRefColumnName, aPrevData, aActionRequestID, aConn);
					aPrevDisplayData = aLookedUpData;
				}
			} 
		}
		// Closing the statement also closes rs, because JDBC closes a statement's current result
		// set along with it.
		rs.getStatement().close();
		String aStr = 
				"<table border='0' cellpadding='0' cellspacing='2'>\n" + 
				ObjectHTMLUtils.getCategoryTableLabelInfoRow("Предишна стойност :", HtmlUtils.htmlEscape(aPrevDisplayData)) + 
				ObjectHTMLUtils.getCategoryTableSeparatorRow() + 
				ObjectHTMLUtils.getCategoryTableLabelInfoRow("Нова стойност :", HtmlUtils.htmlEscape(aNewDisplayData)) + 
				"</table>\n";
		sb.append(ObjectHTMLUtils.getCategoryViewHTML(HtmlUtils.htmlEscape(String.format("%1$s - %2$s", aNomTableDisplayName, aFieldDisplayName)), aStr, "", "450px"));
		return sb.toString();
	}
	
	/**
	 * Counts the NZOK rows saved with this request, and also the previous ones. The previous rows
	 * come from the earlier snapshot by action_request_id, or from the live article_nzok by id =
	 * NOM_KEY when there is no earlier request. Rows only in the new set report an addition, rows
	 * only in the previous set report a deletion, rows in both are compared field by field, and no
	 * rows on either side give "".
	 */
	public static String checkArticleNZOKChanges(ActionRequest aActionRequest, int aPrevRequestID, Connection aConn) {
		StringBuilder sb = new StringBuilder();
		boolean aHasNewNZOKData = Integer.parseInt(DatabaseConnector.getSQLValue("select count(*) from nom_update_article_nzok where action_request_id = " + aActionRequest.getID(), aConn)) > 0;
		boolean aHasPrevNZOKData = Integer.parseInt(DatabaseConnector.getSQLValue(String.format("select count(*) from %1$sarticle_nzok where %2$sid = %3$d;", 
			(aPrevRequestID > -1)?"nom_update_":"", 
			(aPrevRequestID > -1)?"action_request_":"", (aPrevRequestID > -1)?aPrevRequestID:aActionRequest.getNomKey()
		), aConn)) > 0;
		if (!aHasNewNZOKData && aHasPrevNZOKData) {
			sb.append("Изтрити данни за НЗОК.");
		}
		if (aHasNewNZOKData && !aHasPrevNZOKData) {
			sb.append("Добавени данни за НЗОК.");
		}
		if (aHasNewNZOKData && aHasPrevNZOKData) {
			sb.append(compareNomVersions(aActionRequest, aPrevRequestID, "ARTICLE_NZOK", "Стока - данни НЗОК", aConn));
		}
		return sb.toString();
	}
	
	/**
	 * Only reports that measure rows were saved with this request; it does not compare them with
	 * any earlier state.
	 */
	public static String checkArticleMeasuresChanges(ActionRequest aActionRequest, int aPrevRequestID, Connection aConn) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.parseInt(DatabaseConnector.getSQLValue("select count(*) from nom_update_measure where action_request_id = " + aActionRequest.getID(), aConn)) > 0?"Променени мерни единици":"");
		return sb.toString();
	}
	
	public static boolean checkIsLocalProperty(String aNomTableName, String aFieldName) {
		boolean aRes = false;
		if (aNomTableName.equalsIgnoreCase("ARTICLE") && aNomTableName.equalsIgnoreCase("ARTICLE_NZOK")) { 
			
		} else {
			return false;
		}
		return aRes;
	}
	
	/**
	 * Diffs the request's snapshot row against the previous state, column by column. For ARTICLE
	 * with request 22 and previous update 15, it compares NOM_UPDATE_ARTICLE rows with
	 * action_request_id 22 and 15. When the previous request is -1, it compares against ARTICLE
	 * where id = NOM_KEY. An empty aTablName takes the table from the request's NomObjectType.
	 */
	public static String compareNomVersions(ActionRequest aActionRequest, int aPrevRequestID, String aTablName, String aTablDisplayName, Connection aConn) {
		StringBuilder sb = new StringBuilder();
		String aNomTableName = aTablName.equals("")?NomObjectType.fromId(aActionRequest.getNomID()).toString():aTablName;
		String aNewDataTableName = "NOM_UPDATE_" + aNomTableName;
		String aPrevDataTableName = (aPrevRequestID > -1 ? "NOM_UPDATE_" : "") + aNomTableName;
		String aSQL = "select * from %1$s where %2$sid = %3$d;";
		ResultSet rsPrevData = null;
		ResultSet rsNewData = null;
		try {
			rsPrevData = DatabaseConnector.openSQL(String.format(aSQL, aPrevDataTableName, (aPrevRequestID > -1)?"action_request_":"", (aPrevRequestID > -1)?aPrevRequestID:aActionRequest.getNomKey()), aConn);
			rsNewData = DatabaseConnector.openSQL(String.format(aSQL, aNewDataTableName, "action_request_", aActionRequest.getID()), aConn);
			String aNewData = "";
			String aPrevData = "";
			// The column list comes from the new snapshot and each column is read by label from
			// both rows, so the previous source must have the same column names. action_request_id
			// is skipped because only snapshots have it.
			ResultSetMetaData rsmd = rsNewData.getMetaData();
			// Only the first row of each set is compared. A missing row throws, and the catch
			// below turns that into error text appended to the output, so nothing is thrown to the
			// caller.
			if (!rsNewData.next()) {
				throw new Exception("Няма данни за промяна!");
			}
			if (!rsPrevData.next()) {
				throw new Exception("Не са намерени предишни данни!");
			}
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				if (!(rsmd.getColumnLabel(i).equalsIgnoreCase("action_request_id") || checkIsLocalProperty(aNomTableName, rsmd.getColumnLabel(i)))) {
					aNewData = DBAdapter.checkString(rsNewData.getString(rsmd.getColumnLabel(i)));
					aPrevData = DBAdapter.checkString(rsPrevData.getString(rsmd.getColumnLabel(i)));
					// Values are compared as strings after checkString, and only columns whose
					// text differs produce a field box.
					if (!aNewData.equals(aPrevData)) {
						sb.append(getNomFieldDescription(aTablDisplayName.equals("") ? NomObjectType.fromId(aActionRequest.getNomID()).getDisplayName() : aTablDisplayName, aNomTableName, rsmd.getColumnLabel(i), aPrevData, aNewData, aActionRequest.getID(), aConn));
					}
				}
			}
		} catch (Exception e) {
			sb.append("Грешка при извличането на данни:\n" + e.getMessage() + "<br>");
		} finally {
			closeResultSet(rsPrevData);
			closeResultSet(rsNewData);
		}
		return sb.toString();
	}
	
	/**
	 * Only update requests get a description; any other action gives "". The previous request ID
	 * is found once and shared by the general diff and by the article-only NZOK and measure
	 * checks.
	 */
	public static String getNomChangeDescription(ActionRequest aActionRequest, Connection aConn) {
		StringBuilder sb = new StringBuilder();
		try {
			if (aActionRequest.getActionID() == IConstants.ACTION_REQUEST_UPDATE) {
				int aPrevRequestID = getPrevNomPosUpdRequestID(aActionRequest, aConn);
				sb.append(compareNomVersions(aActionRequest, aPrevRequestID, "", "", aConn));
				if (NomObjectType.fromId(aActionRequest.getNomID()) == NomObjectType.ARTICLE) {
					sb.append(checkArticleNZOKChanges(aActionRequest, aPrevRequestID, aConn));	
					sb.append(checkArticleMeasuresChanges(aActionRequest, aPrevRequestID, aConn));
				}
			}
		} catch (Exception e){	
			
		}
		return sb.toString();
	}
	
	/**
	 * Works like registerActionRequest, with the same ID read and status seeding, but also stores
	 * the destination pharmacy and the command text in SYS_CMD.
	 */
	private static int registerPharmCmdSQLActionRequest(int aNomID, int aActionID, int aNomKey, int aAppUserId, Connection aConn, boolean aSyncRequired, String aSQL, int aDestPharmId) throws SQLException {
		int aRes = 0;
		NamedParameterStatement nps = new NamedParameterStatement(aConn, "insert into `action_request` \n" + 
				"(`NOM_ID`, `ACTION_ID`, `ACTION_DATE`, `SYNC_REQUIRED`, `IS_PROCESSED`, `REMARK`, `PHARM_ID`, `NOM_KEY`, `USER_ID`, `DEST_PHARM_ID`, `SYS_CMD`) values (\n" + 
				":NOM_ID, :ACTION_ID, current_timestamp, :SYNC_REQUIRED, :IS_PROCESSED, :REMARK, :PHARM_ID, :NOM_KEY, :USER_ID, :DEST_PHARM_ID, :SYS_CMD);");
		nps.setInt("NOM_ID", aNomID);
		nps.setInt("ACTION_ID", aActionID);
		nps.setInt("NOM_KEY", aNomKey);
		nps.setString("SYNC_REQUIRED", Character.toString(DBAdapter.boolChar(aSyncRequired)));
		nps.setString("IS_PROCESSED", Character.toString(DBAdapter.boolChar(false)));
		nps.setString("REMARK", "");
		nps.setInt("PHARM_ID", IConstants.CENTRAL_PHARM_ID);
		nps.setInt("USER_ID", aAppUserId);
		nps.setInt("DEST_PHARM_ID", aDestPharmId);
		nps.setString("SYS_CMD", aSQL);
		nps.executeUpdate();
		nps.close();
		aRes = DatabaseConnector.getLastID(aConn);
		registerActionRequestInitialStatuses(aRes, aConn);
		return aRes;
	}
	
	/**
	 * Encodes a payment edit as PAY:action:delivery:payment:type:date:amount. Action 1, 2 or 3
	 * becomes I, U or D, and any other value leaves that segment empty. A central payment uses its
	 * payment ID, otherwise the local ID is used. For example, an update to central payment 8 of
	 * type 1 on delivery 31 gives "PAY:U:31:8:1:" followed by the dd.MM.yyyy date and the trimmed
	 * amount.
	 */
	public static String getDelPaymentCmdString(DeliveryPayments aDelPayments) {
		String aPayAction = "";
		switch (aDelPayments.getEditPayment().getPaymentAction()) {
		case 1:
			aPayAction = "I";
			break;
		case 2:
			aPayAction = "U";
			break;
		case 3:
			aPayAction = "D";
			break;
		default:
			break;
		}
		return new StringBuilder()
			.append("PAY")
			.append(":")
			.append(aPayAction)
			.append(":")
			.append(aDelPayments.getDeliveryID())
			.append(":")
			.append(aDelPayments.getEditPayment().isCentralPayment()?aDelPayments.getEditPayment().getPaymentID():aDelPayments.getEditPayment().getLocalID())
			.append(":")
			.append(aDelPayments.getEditPayment().getPaymentTypeID())
			.append(":")
			.append(ObjectHTMLUtils.getFormattedDate(aDelPayments.getEditPayment().getPaymentDate(), "dd.MM.yyyy"))
			.append(":")
			.append(ObjectHTMLUtils.getFormattedDouble(aDelPayments.getEditPayment().getPaymentAmount()).trim())
			.toString();
	}
	
	/**
	 * Queues the payment command for the payment's own pharmacy, with NOM_KEY 0, sync off and user
	 * 0, which loadAdditionalInfo shows as the central label.
	 */
	public static int registerCentralPaymentActReq(DeliveryPayments aDelPayments, Connection aConn) throws SQLException {
		int aActReqID = 0;
		aActReqID = registerPharmCmdSQLActionRequest(IConstants.SQL_OR_OTHER_CMD_NOM_ID, IConstants.ACTION_REQUEST_INSERT, 0, 0, aConn, false, getDelPaymentCmdString(aDelPayments), aDelPayments.getEditPayment().getPharmID());
		return aActReqID;
	}
}
