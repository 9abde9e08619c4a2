/*
 * Logs the user out on both GET and POST: doPost invalidates the whole session, so every attribute
 * stored in it is dropped, then redirects the browser to IConstants.LOGIN_FORM.
 */
package dortetor.action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dortetor.IConstants;

public class LogoutServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// Ends the session (user, connection and edited objects) and returns to the login form
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		aRequest.getSession().invalidate();
		aResponse.sendRedirect(IConstants.LOGIN_FORM);
	}

	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		// GET is routed to doPost, so a plain link can log out too.
		doPost(aRequest, aResponse);
	}
}
