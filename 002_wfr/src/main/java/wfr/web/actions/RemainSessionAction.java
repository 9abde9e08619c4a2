/*
 * Keeps a session alive by answering a periodic request with the current server time and the
 * session id. It needs no login.
 */
package wfr.web.actions;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class RemainSessionAction extends Action {

	private static final long serialVersionUID = 8498843247484043682L;

	public RemainSessionAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		isInnerPrintWriter = true;
		isCacheable = false;
	}

	@Override
	protected void execute() throws Exception {
		// request.getSession() creates a session when none exists, so even a first call gets an id
		// back.
		out.println(new Date() + " : " + request.getSession().getId());
	}

}
