/*
 * Checks permissions and names protected objects through DatabaseConnector queries on the caller's
 * connection: licence_central holds grants per user or group and object, and object_central holds
 * object names. getPermissionId maps an index into IConstants.POLICY_OBJECTS to the numeric id in
 * that entry's first column. The two password methods return their argument unchanged.
 */
package dortetor.myutils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import dortetor.HtmlUtils;
import dortetor.IConstants;
import dortetor.controller.DBAdapter;
import dortetor.data.DatabaseConnector;

public class SecurityUtils {
	
	 
		
		public static String decryptPassword(String aPwd){
			String aRes = aPwd;
	    	return aRes;
		}

		public static String encryptPassword(String aPwd){
			String aRes = aPwd;
	    	return aRes;
		}
		
		
 
		
		
	/**
	 * Only the first matching row counts. The result is false when no row exists, when is_granted
	 * is not "T", or when reading fails.
	 */
	public static boolean getHasPermission(int aUserOrGroupID, int aObjectID, Connection aConn){
		boolean aRes = false;
		
		ResultSet rs = DatabaseConnector.openSQL(String.format("select is_granted from licence_central where (user_id = %1$d) and (object_id = %2$d);", aUserOrGroupID, aObjectID), aConn);
		try {
			if (rs.next()){
				aRes = DBAdapter.checkString(rs.getString("is_granted")).equals("T");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeResultSet(rs);
		}

		return aRes;
	}

	public static int getPermissionId(int aPermissionIndex){
		int aRes;

		aRes = Integer.parseInt(IConstants.POLICY_OBJECTS[aPermissionIndex][0]);
		
		return aRes;
	}
	
	
	
	/**
	 * aMsgParam is parsed as an int, so a non-numeric value throws NumberFormatException; the
	 * looked-up name is escaped before being appended.
	 */
	public static String getPermissionName(String aMsgParam, Connection aConn){
		String aRes = "Нямате право да използвате: <br>";
		
		aRes += HtmlUtils.htmlEscape(DBAdapter.checkString(DatabaseConnector.getSQLValue("select name from object_central where id = " + Integer.parseInt(aMsgParam), aConn)));
		
		return  aRes;
	}
}
