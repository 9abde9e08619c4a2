/*
 * Reads and writes user and group rows of the app_user_central table and keeps the user's rights
 * in licence_central in step. A group is a row whose group_id is null, and a user row points to
 * its group through group_id. save() inserts or updates depending on whether the ID is -1. After
 * an insert it reads back the generated ID and then copies the group's licence rows to the new
 * user. deleteUser() hands the user's requests and deliveries to the group before removing the
 * user and its rights.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dortetor.businessobjects.AppUser;
import dortetor.businessobjects.AppUserGroup;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.myutils.DBUtils;
import dortetor.myutils.SecurityUtils;

public class AppUserController {

	/**
	 * ID is left out, so the database generates it and insertData reads it back with getLastID.
	 */
	private static final String INSERT_STMT = 
		"INSERT INTO `app_user_central` ( \n" +
		"`GROUP_ID`, `NAME`, `PWD`, `PWD2`, \n" +
		"`COMMENT`, `SEC`) values ( \n" +
		":GROUP_ID, :NAME, :PWD, :PWD2, :COMMENT, :SEC); ";
	private static final String UPDATE_STMT = 
		"UPDATE `app_user_central` SET \n" +
		" GROUP_ID = :GROUP_ID, NAME = :NAME, \n" +
		"PWD = :PWD, PWD2 = :PWD2, COMMENT = :COMMENT, \n" +
		"SEC = :SEC WHERE ID = :ID; ";
	
	public static ArrayList<AppUserGroup> getAppUserGroups() {
		ArrayList<AppUserGroup> aRes = new ArrayList<AppUserGroup>();
		// Group rows are the ones with a null group_id; on SQLException the trace is printed and
		// the rows read so far are returned, and the result set is closed in either case.
		ResultSet rs = DatabaseConnector.openSQL("select * from app_user_central where group_id is null;");
		try {
			while (rs.next()) {
				aRes.add(
					new AppUserGroup(
						rs.getInt("id"),
						DBAdapter.checkString(rs.getString("name")),
						DBAdapter.checkString(rs.getString("comment"))));
			}		
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeResultSet(rs);
		}
		
		return aRes;
	}

	/**
	 * Through JDBC getInt, a SQL NULL group_id comes back as 0, so a group row loads with group ID
	 * 0, which setStatementParams writes back as NULL.
	 */
	public static void loadFromResultSet(AppUser aAppUser, ResultSet aResultSet) throws SQLException {
		aAppUser.setID(aResultSet.getInt("id"));
		aAppUser.setName(DBAdapter.checkString(aResultSet.getString("name")));
		aAppUser.setPwd1(DBAdapter.checkString(aResultSet.getString("pwd")));
		aAppUser.setPwd2(DBAdapter.checkString(aResultSet.getString("pwd2")));
		aAppUser.setComment(DBAdapter.checkString(aResultSet.getString("comment")));
		aAppUser.setGroupID(aResultSet.getInt("group_id"));
	}

	public static void loadAppUser(AppUser aAppUser, int aAppUserID, Connection aConn) throws SQLException {
		aAppUser.reset();
		String aSQL = new StringBuilder("select * from app_user_central auc where auc.id = ").append(Integer.toString(aAppUserID)).toString();
		ResultSet aResultSet = null;
		aResultSet = DatabaseConnector.openSQL(aSQL, aConn);

		try {
			// If no row matches, the object stays as reset() left it; when a row is found, the
			// setters' dirty flag is cleared so the loaded state counts as unmodified.
			if (aResultSet.next()) {
				loadFromResultSet(aAppUser, aResultSet);
				aAppUser.setModified(false);
			}
		} finally {
			DBUtils.closeResultSet(aResultSet);
		}
		
	}
	
	public static void setProperty(AppUser aAppUser, String aName, String aValue) {
		// Strips a leading "AppUser" prefix, so "AppUserPwd1" and "Pwd1" both reach the password
		// branch.
		if (aName.indexOf("AppUser") > -1) {
			aName = aName.substring("AppUser".length());
		}
		if (aName.equals("Name")) {
			aAppUser.setName(aValue);
		}
		// The "[$samepwd]" marker, or a value equal to the stored password, leaves the password as
		// it is; any other value goes through SecurityUtils.encryptPassword before it is stored.
		if (aName.equals("Pwd1") && (!(aValue.equals("[$samepwd]")) && (!(aValue.equals(aAppUser.getPwd1()))))) {
			aAppUser.setPwd1(SecurityUtils.encryptPassword(aValue));
		}
		if (aName.equals("Pwd2") && (!(aValue.equals("[$samepwd]")) && (!(aValue.equals(aAppUser.getPwd2()))))) {
			aAppUser.setPwd2(SecurityUtils.encryptPassword(aValue));
		}
		if (aName.equals("Comment")) {
			aAppUser.setComment(aValue);
		}
		if (aName.equals("GroupID")) {
			// A non-numeric value throws NumberFormatException.
			aAppUser.setGroupID(Integer.parseInt(aValue));
		}
	}
	
	private static void setStatementParams(AppUser aAppUser, NamedParameterStatement nps, boolean aSetID) throws SQLException {
		
		if (aSetID) {
			nps.setInt("ID", aAppUser.getID());
		}
		if (aAppUser.getGroupID() == 0) {
			// A group row keeps a null group_id.
			nps.setString("GROUP_ID", null);
		} else {
			nps.setInt("GROUP_ID", aAppUser.getGroupID());
		}
		nps.setString("NAME", aAppUser.getName());
		nps.setString("PWD", aAppUser.getPwd1());
		nps.setString("PWD2", aAppUser.getPwd2());
		nps.setString("COMMENT", aAppUser.getComment());
		// SEC is written as 0 on both insert and update, whatever the object holds.
		nps.setInt("SEC", 0);
	}

	private static void insertData(AppUser aAppUser, Connection aConn) throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(aConn, INSERT_STMT);
		setStatementParams(aAppUser, nps, false);
		nps.executeUpdate();
		// The generated ID is stored on the object before save() calls insertUserRightsFromGroup,
		// which uses it.
		aAppUser.setID(DatabaseConnector.getLastID(aConn));
		nps.close();
	}

	private static void updateData(AppUser aAppUser, Connection aConn) throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(aConn, UPDATE_STMT);
		setStatementParams(aAppUser, nps, true);
		nps.executeUpdate();
		nps.close();
	}

	// Copies the rights of the user's group to the newly inserted user
	private static void insertUserRightsFromGroup(AppUser aAppUser, Connection aConn) {
		// %1$d is the new user's ID and %2$d is its group's ID; for example, user 42 in group 5
		// gets a copy of every licence_central row with user_id 5, re-keyed to 42.
		String aStatement =
			String.format(
	  		  "insert into licence_central ( \n" +
			  "\t\t  user_id, object_id, is_granted, \n" +
			  "\t\t  period_start, period_end, \n" +
			  "\t\t  comment, sec) \n" +
			  "\t\tselect \n" +
			  "\t\t  %1$d user_id, \n" +
			  "\t\t  lc.OBJECT_ID, \n" +
			  "\t\t  lc.IS_GRANTED, \n" +
			  "\t\t  lc.PERIOD_START, \n" +
			  "\t\t  lc.PERIOD_END, \n" +
			  "\t\t  lc.COMMENT, \n" +
			  "\t\t  lc.sec \n" +
			  "\t\tfrom licence_central lc where lc.user_id = %2$d;",
			  aAppUser.getID(), getUserGroupID(aAppUser.getID(), aConn));
		DatabaseConnector.executeSQL(aStatement, aConn);
	}
	
	public static void save(AppUser aAppUser, Connection aConn) throws SQLException {
		// The ID -1 decides between insert and update, the same rule as Supplier.isNew uses.
		boolean isNew = aAppUser.getID() == -1;
		if (isNew) {
			insertData(aAppUser, aConn);
			// This must follow insertData, because the rights copy needs the ID generated by the
			// insert.
			insertUserRightsFromGroup(aAppUser, aConn);
		} else {
			updateData(aAppUser, aConn);
		}
	}
	
	public static int getUserGroupID(int aAppUserID, Connection aConn) {
		int aRes = 0;
		try {
			// A missing row, a null group_id or any other failure in the lookup or the parse falls
			// through to 0.
			aRes = Integer.parseInt(DatabaseConnector.getSQLValue("select group_id from app_user_central where id = " + aAppUserID + ";", aConn));
		}
		catch (Exception e) {
			aRes = 0;
		}
		return aRes;
	}
	
	// Reassigns the user's requests and deliveries to the group, then removes the user and its rights
	public static void deleteUser(int aAppUserID, Connection aConn) {
		// The group is looked up before the user row is deleted, since afterwards the lookup would
		// return 0; a user with no group moves its rows to user_id 0.
		int aGroupID = getUserGroupID(aAppUserID, aConn);
		DatabaseConnector.executeSQL(String.format("update action_request set user_id = %1$d where user_id = %2$d;", aGroupID, aAppUserID), aConn);
		DatabaseConnector.executeSQL(String.format("update delivery_central set user_id = %1$d where user_id = %2$d;", aGroupID, aAppUserID), aConn);
		DatabaseConnector.executeSQL("delete from app_user_central where id = " + aAppUserID + ";", aConn);
		DatabaseConnector.executeSQL("delete from licence_central where user_id = " + aAppUserID, aConn);
	}
	
}
