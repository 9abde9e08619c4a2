/*
 * Logs a user on by fingerprint. The "fir" parameter goes to the system's digital capture query,
 * which returns a user ID, or -1 or -2 for the two fingerprint errors. A positive ID is looked up
 * in FR_USUARIO through USR_DIGITAL. The found login is passed to logonSys with a fixed password,
 * and the top window is sent to the system's open page. Each outcome is written as an HTML script
 * block, and a closing script that shuts the frame or window follows.
 */
package wfr.web.actions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class LogondigitalcaptureAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = 4287594881031481148L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public LogondigitalcaptureAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void execute() throws Exception {
		String fir = getParameter("fir");
		// A non-empty dataConnection counts as an external connection, and data is replaced by a
		// WFRData bound to it.
		boolean existsExternalConnection = (dataConnection != null && dataConnection.length() > 0);
		if(existsExternalConnection){
			// Use the given external data connection
			data = new WFRData(system, htmlInterface, dataConnection);
		}
		
		// This query runs outside the try block, so its exceptions are not turned into an on-page
		// message here.
		int userID = system.getDigitalCapture().query(fir);
		
		String userLogin = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		
		try{
			/** 
			 * Search the fingerprint into the reader and in the server. If the user doesn't exist, the procedure returns a specific 
			 * code identifying what occurred, so the correct message can be displayed to the user
			 */
			if(userID == -1){
				// -1 means the fingerprint is not registered. The message is called on the top
				// window.
				out.println("<script type=\"text/javascript\">");
				out.println("top." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
				out.println("</script>");
			}else if(userID == -2){
				out.println("<script type=\"text/javascript\">");
				out.println("top." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
				out.println("</script>");
			}else if(userID > 0){
				// Without an external connection, the current data is closed with the session and
				// replaced by a new default WFRData before the user table is read.
				if(!existsExternalConnection){
					if(data != null){
						data.close(session);						
					}
					
					data = new WFRData(system,htmlInterface);
				}
				
				// The user ID is bound as a parameter of the prepared statement, not concatenated
				// into the SQL.
				stm = data.connection().getConnection().prepareStatement("SELECT * FROM FR_USUARIO WHERE USR_DIGITAL = ?");
				stm.setInt(1, userID);
				rs = stm.executeQuery();
				
				// Only the first matching user is used.
				if(rs.next()){
					userLogin = rs.getString("USR_LOGIN");
					// The login is made with the fixed password "SYSTEM", a null response and both
					// flags false, and then the top window is sent to the open action.
					htmlInterface.logonSys(out, userLogin, "SYSTEM", this.dataConnection, request, null, false, false);
					out.println("<script type=\"text/javascript\">");
					out.println("top.location = 'open.do?sys=" + system.getCode() + "&action=open';");
					out.println("</script>");
				}else{
					out.println("<script type=\"text/javascript\">");
					out.println("top." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
					out.println("</script>");
				}
				
				// Only data on an external connection is closed here. Default-connection data
				// stays open after a successful logon.
				if(existsExternalConnection){
					this.data.close();
				}
			}
			
		}catch(Exception e){
			// On any error the data is closed with the session, and the exception text is shown
			// through the top window.
			if(data != null){
				data.close(session);						
			}
			
			out.println("<script type=\"text/javascript\">");
			out.println("top." + Functions.getInteractionErrorMessage(e, this.resources));
			out.println("</script>");				
		}finally{
			// The statement and result set are closed on every path through the try block.
			DBConnection.close(stm);
			DBConnection.close(rs);
		}
		
		// This closing script runs after each handled outcome. It closes the hosting frame element
		// if it supports close, and otherwise the window.
		out.println("<script type=\"text/javascript\">");
		out.println("if (window.frameElement && window.frameElement.close) {");
		out.println("  window.frameElement.close();");
		out.println("} else if (window.close) {");
		out.println("  window.close();");
		out.println("}");
		out.println("</script>");
	}	
}
