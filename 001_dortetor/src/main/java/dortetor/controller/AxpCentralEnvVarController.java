/*
 * Reads and writes the central environment variables, which are the axp_env_vars rows with
 * pharm_id 0. loadEnvVars fills the holder's map. saveEnvVar resolves an unknown ID (-1) by
 * looking the name up, then updates an existing row or inserts a new one. New IDs come from a
 * separate max-plus-one query over the central rows.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import dortetor.businessobjects.AxpCentralEnvVar;
import dortetor.businessobjects.AxpCentralEnvVariables;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.myutils.DBUtils;

public class AxpCentralEnvVarController {
	
  /**
   * The map is cleared first and keyed by variable name, as AxpCentralEnvVariables reads it. On an
   * SQL error, the rows read so far stay in the map.
   */
  public static void loadEnvVars(AxpCentralEnvVariables aEnvVars) {
  	aEnvVars.getVars().clear();
    ResultSet rs = DatabaseConnector.openSQL("select id, var_name, var_value " +
                                                  "from axp_env_vars where pharm_id=0;",
                                                  aEnvVars.getConn());
    try {
      while (rs.next()) 
      	aEnvVars.getVars().put(rs.getString("var_name"), 
                                    new AxpCentralEnvVar(rs.getInt("id"), rs.getString("var_name"), rs.getString("var_value")));
    }
    catch (SQLException e) {
      e.printStackTrace();
    }
    finally {
      DBUtils.closeResultSet(rs);
    }
  }

  public static void insertEnvVar(AxpCentralEnvVar aEnvVar, Connection aConn) throws SQLException {
  	NamedParameterStatement nps = new NamedParameterStatement(aConn, 
  			       "insert into axp_env_vars(id, var_name, var_value, pharm_id) values (:id, :var_name, :var_value, :pharm_id); ");
  	// The new id is the largest central ID plus 1, or 1 when there are none. For example, existing
  	// IDs 1, 2 and 5 give 6.
  	nps.setInt("id", Integer.parseInt(DatabaseConnector.getSQLValue("select\t\n" +
  	                                                                "  coalesce(max(aev.`ID`), 0) + 1 \n" +
                                                                    "from `axp_env_vars` aev \n" +
  	                                                                "where aev.`PHARM_ID` = 0;", aConn)));
  	nps.setString("var_name", aEnvVar.getName());
  	nps.setString("var_value", aEnvVar.getValue());
  	nps.setInt("pharm_id", 0);
  	nps.executeUpdate();
  	nps.close();
  }
  
  public static void updateEnvVar(AxpCentralEnvVar aEnvVar, Connection aConn) throws SQLException {
  	NamedParameterStatement nps = new NamedParameterStatement(
  		aConn, "update axp_env_vars set var_name=:var_name, var_value=:var_value where (id = :id) and (pharm_id = :pharm_id); ");
  	nps.setInt("id", aEnvVar.getID());
  	nps.setString("var_name", aEnvVar.getName());
  	nps.setString("var_value", aEnvVar.getValue());
  	nps.setInt("pharm_id", 0);
  	nps.executeUpdate();
  	nps.close();
  }

  /**
   * An empty name is skipped. When no row matches, the ID stays as it was. SQL errors are only
   * printed, so saveEnvVar continues with an insert.
   */
  public static void refreshEnvVarID(AxpCentralEnvVar aEnvVar, Connection aConn) {
  	if (aEnvVar.getName().equals(""))
  		return;

  	try {
	  	NamedParameterStatement nps = new NamedParameterStatement(
	  		aConn, "select id from axp_env_vars where (var_name=:var_name) and (pharm_id=0);");
	  	nps.setString("var_name", aEnvVar.getName());
	    ResultSet rs = nps.executeQuery();
	    try {
	      if (rs.next())
	      	aEnvVar.setID(rs.getInt("id"));
	    } finally {
	      DBUtils.closeResultSet(rs);
	    }
		} catch (SQLException e) {
			e.printStackTrace();
		}
  }
  
  /**
   * An ID of -1 marks an unknown row. Looking it up by name first means a variable that already
   * exists is updated rather than inserted a second time.
   */
  public static void saveEnvVar(AxpCentralEnvVar aEnvVar, Connection aConn) throws SQLException {
  	if (aEnvVar.getID() == -1)
  		refreshEnvVarID(aEnvVar, aConn);
  	
  	if (aEnvVar.getID() == -1)
  		insertEnvVar(aEnvVar, aConn);
  	else
  		updateEnvVar(aEnvVar, aConn);
  }
  
}
