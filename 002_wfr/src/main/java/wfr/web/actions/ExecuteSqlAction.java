/*
 * Executes a SQL script posted by an authenticated manager user and returns the outcome as JSON.
 * The database driver name picks a script executor and the statement separator it splits on. The
 * response holds the success flag, the executor's text output, and each returned result set with
 * its query, column names and rows as strings.
 */
package wfr.web.actions;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLExecuteScript;
import wfr.sys.HTMLInterface.HTMLExecuteScriptFireBird;
import wfr.sys.HTMLInterface.HTMLExecuteScriptOracle;
import wfr.sys.HTMLInterface.HTMLExecuteScriptOthers;
import wfr.sys.HTMLInterface.HTMLExecuteScriptPostgre;
import wfr.sys.HTMLInterface.HTMLExecuteScriptResult;
import wfr.sys.HTMLInterface.HTMLExecuteScriptSQLServer;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

public class ExecuteSqlAction extends Action {

	private static final long serialVersionUID = -5333148726095948107L;

	public ExecuteSqlAction(final HttpServletRequest request,
			final HttpServletResponse response,
			final ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		requiresManagerUser = true;
		allowsExternalAccess = false;
		isCacheable = false;
		// A normal writer is used because the response is raw JSON rather than script commands for
		// an inner frame.
		isInnerPrintWriter = false;		
		this.outputType = 0;
		super.beforeExecute();
	}

	@Override
	protected void execute() throws Exception {

		String sql = request.getParameter("script");
		// The script text is re-encoded from the application charset to UTF-8 before execution; an
		// empty script returns without writing anything.
		sql = Functions.changeStringCharset(sql, Settings.CHARSET,"UTF-8");
		
		if (sql == null || sql.isEmpty())
			return;

		DBConnection conn = htmlInterface.getData().connection();
		HTMLExecuteScript executeScript = null;
		
		if (conn.getDriverName().equalsIgnoreCase("interbase")){
			executeScript = new HTMLExecuteScriptFireBird(conn, null);
		}else if (conn.getDriverName().equalsIgnoreCase("mssql")){
			// SQL Server scripts are split on a GO line, Oracle and other drivers on semicolons,
			// and Firebird and PostgreSQL executors get no separator argument.
			executeScript = new HTMLExecuteScriptSQLServer(conn, null, "\r\nGO\r\n");
		}else if (conn.getDriverName().equalsIgnoreCase("postgresql")){
			executeScript = new HTMLExecuteScriptPostgre(conn, null);
		}else if (conn.getDriverName().equalsIgnoreCase("oracle")){
			executeScript = new HTMLExecuteScriptOracle(conn, null, ";");
		}else{
			executeScript = new HTMLExecuteScriptOthers(conn, null, ";");			
		}

		HTMLExecuteScriptResult result = executeScript.executeScript(sql);

		JSONObject json = new JSONObject();
		json.put("success", result.successful());
		json.put("output", result.getOutput());
		
		JSONArray results = new JSONArray();
		
		List<?> resultSets = result.getResultSets();
		List<?> resultSetsQuery = result.getResultSetsQueries();
		
		if (resultSets.size() > 0){
			for(int i=0; i<resultSets.size(); i++){
							
				JSONObject jsonRS = new JSONObject();
				
				ResultSet rs = (ResultSet)resultSets.get(i);
				
				try{
					// If the executor recorded fewer query texts than result sets, the lookup
					// throws and an empty sql string is stored instead.
					jsonRS.put("sql", resultSetsQuery.get(i));
				}catch(Exception e){
					jsonRS.put("sql", "");
				}
				
				ResultSetMetaData md = rs.getMetaData();
				int columns = md.getColumnCount();
				
				for (int x=0; x<columns; x++){
					// JDBC columns are 1-based, hence x+1; append builds the "columns" key as an
					// array.
					jsonRS.append("columns", md.getColumnName(x+1));
				}
				        		
				while (rs.next()){
					
					JSONArray rowArray = new JSONArray();
					
					for (int x=0; x<columns; x++){
						// Every value is read as a string, so a null database value becomes JSON
						// null in the row.
						String value = rs.getString(x+1);
						rowArray.put(value);
					}
					
					jsonRS.append("rows", rowArray);
				}
									
				results.put(jsonRS);
			}
		}
		
		json.put("results", results);
		
		response.setContentType("application/json");
	    out.write(json.toString());
		
	}

}
