/*
 * Handles login. It stores a database connection in the session, runs DBAutoPatcher.fixTables,
 * checks the credentials with isUserValid and then requires permission 1 from SecurityUtils. On
 * success it puts the user name and id into the session and redirects to main.jsp. On failure it
 * sets a LAST_ERROR message and redirects back to login.jsp.
 */
package dortetor.action;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.data.DBAutoPatcher;
import dortetor.data.DatabaseConnector;
import dortetor.data.UserUtils;
import dortetor.myutils.SecurityUtils;

public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
																	throws ServletException, IOException {
		aRequest.setCharacterEncoding("cp1251");

		String userName = aRequest.getParameter("username");
		String password = aRequest.getParameter("password");

		HttpSession session = aRequest.getSession();

		// The connection returned by getSessionConnection replaces whatever db_connection the
		// session held before.
		Connection con = DatabaseConnector.getSessionConnection(session);
        session.removeAttribute("db_connection");
        session.setAttribute("db_connection", con);
		
        // A failure while patching tables is only printed; login still goes on with the same
        // connection.
        try {
			DBAutoPatcher.fixTables(con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		int aAppUserId = isUserValid(userName, password, con);
		
		// isUserValid returns -1 for a rejected login; any id of 0 or above counts as valid.
		if (aAppUserId > -1) {
			
			if (!SecurityUtils.getHasPermission(aAppUserId, 
					                            SecurityUtils.getPermissionId(1),
					                            con)) {
                session.setAttribute("LAST_ERROR", "Нямате право да използвате приложението \"Аптека Централ\"!");
 			    aResponse.sendRedirect("login.jsp");
 			    return;
			}
			
			UserUtils.setCurrentUser(session, userName);
			UserUtils.setCurrentUserID(session, aAppUserId);
			// targetURL starts as null, so the redirect always goes to main.jsp.
			String targetURL = null;
			if (targetURL == null) {
				targetURL = "main.jsp";
			}
			aResponse.sendRedirect(targetURL);
		} else 
			  if (userName != null) {
                  // Reached only when a username was sent; a request without one gets neither a
                  // redirect nor any body.
                  session.setAttribute("LAST_ERROR",
                		  			   "Неправилна парола!" 
                		               );
        		  aResponse.sendRedirect("login.jsp");
              }
	}
    
	
	/**
	 * Scans every app_user_central row with a non-null group_id. It compares the trimmed user name
	 * exactly against the name column and the decrypted pwd against the untrimmed password. It
	 * returns the matching row's id, or -1 when no row matches, when the name is null or empty, or
	 * when the query fails.
	 */
	public static int isUserValid(String aUserName, String aPassword, Connection con) { 
		int aRes = -1;
		if (aUserName == null || aUserName.equals(""))
			return aRes;
		
		java.sql.Connection m_dbConn = con;
		try (Statement st = m_dbConn.createStatement();
			 ResultSet rs = st.executeQuery(
					"select id, name, pwd, pwd2 from app_user_central where group_id is not null")) {
			
			while (rs.next()) {
				
				if (rs.getString("name").equals(aUserName.trim())) {
				
					if (SecurityUtils.decryptPassword(rs.getString("pwd")).equals(aPassword)) {
						aRes = rs.getInt("id");
						break;
					}
					
					// A match on the decrypted pwd2 ends the scan without setting an id, so the
					// call returns -1.
					if (SecurityUtils.decryptPassword(rs.getString("pwd2")).equals(aPassword)) {
						break;
					}
				}
				
			}
			
		} catch (SQLException e) {
			aRes = -1;
			e.printStackTrace();
		}
		
		return aRes;
	}
	
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
																throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}	
	
}
