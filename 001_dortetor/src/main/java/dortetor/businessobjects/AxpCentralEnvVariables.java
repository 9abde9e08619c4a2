/*
 * Keeps named configuration values in memory, loaded from the database through
 * AxpCentralEnvVarController when the object is built. Each typed getter looks the name up in the
 * map. If the name is absent, it creates an entry holding the caller's default as text, saves it,
 * and caches it only if the save succeeds. Values are kept as strings and parsed on every read, so
 * an entry written by one typed getter is read back by parsing its stored text.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import dortetor.controller.AxpCentralEnvVarController;
import dortetor.controller.DBAdapter;
import dortetor.myutils.ObjectHTMLUtils;

public class AxpCentralEnvVariables {
	
	private Connection conn;
	/**
	 * LinkedHashMap keeps the names in the order they were loaded or added; getVars hands out this
	 * live map, not a copy.
	 */
	private LinkedHashMap<String, AxpCentralEnvVar> vars = new LinkedHashMap<String, AxpCentralEnvVar>();
	
	public Connection getConn() {
		return conn;
	}
	public void setConn(Connection conn) {
		this.conn = conn;
	}
	
	
	public LinkedHashMap<String, AxpCentralEnvVar> getVars() {
		return vars;
	}

	/**
	 * The connection is stored before loadEnvVars runs because the loader receives this object,
	 * with the connection on it, as its only argument.
	 */
	public AxpCentralEnvVariables (Connection aConn){
		super();
		this.conn = aConn;
		//Load all vars from db
		AxpCentralEnvVarController.loadEnvVars(this);
	}
	
	public String getStringVarValue (String aVarName, String aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			// The -1 id marks an entry not yet stored in the database when it is passed to
			// saveEnvVar.
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, aDefValue);
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				// Caching happens only after a successful save. If the save throws, the default is
				// still returned, and the next call with the same name tries to save it again.
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return aEnvVar.getValue();
	}
	
	public float getFloatVarValue (String aVarName, float aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			// The default is turned into text with ObjectHTMLUtils.getFormattedFloat, and that
			// text is what parseFloat reads back on return.
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, ObjectHTMLUtils.getFormattedFloat(aDefValue));
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Float.parseFloat(aEnvVar.getValue());
	}
	
	public double getDoubleVarValue (String aVarName, double aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, ObjectHTMLUtils.getFormattedDouble(aDefValue));
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Double.parseDouble(aEnvVar.getValue());
	}
	
	
	public int getIntVarValue (String aVarName, int aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			// For example, a missing name with default 5 is stored as "5", and parseInt then
			// returns 5.
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, ""+aDefValue);
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return Integer.parseInt(aEnvVar.getValue());
	}
	
	public boolean getBoolVarValue (String aVarName, boolean aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			// Booleans are stored as the single character DBAdapter.boolChar gives and decoded
			// with DBAdapter.boolValue.
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, Character.toString(DBAdapter.boolChar(aDefValue)));
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return DBAdapter.boolValue(aEnvVar.getValue());
	}
	
	public Date getDateVarValue (String aVarName, Date aDefValue){
		AxpCentralEnvVar aEnvVar = vars.get(aVarName);
		if (aEnvVar == null){
			// Dates are stored as dd.MM.yyyy, so any time of day in the default is dropped before
			// it is saved and read back.
			aEnvVar = new AxpCentralEnvVar(-1, aVarName, ObjectHTMLUtils.getFormattedDate(aDefValue, "dd.MM.yyyy"));
			try {
				AxpCentralEnvVarController.saveEnvVar(aEnvVar, this.conn);
				vars.put(aVarName, aEnvVar);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		Date aRes = new Date();
		try {
			aRes = new SimpleDateFormat("dd.MM.yyyy").parse(aEnvVar.getValue());
		} catch (Exception e){
			// an unparsable value falls back to the current date
		}
		return aRes;
	}
	
	
	
}
