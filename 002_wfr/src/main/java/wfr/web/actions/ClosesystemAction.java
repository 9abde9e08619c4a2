/*
 * Removes the session entry stored under "WFR" plus the sys request parameter, which drops a
 * closed system's session state. The response is marked non-cacheable and this action prints
 * nothing.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class ClosesystemAction extends Action {

	private static final long serialVersionUID = -1009649729120167650L;

	public ClosesystemAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context, false);
	}

	protected void beforeExecute() throws Exception
	{
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	protected void execute() throws Exception
	{
		session.removeAttribute("WFR" + getParameter("sys"));
	}
}
