/*
 * Answers a manager's permission-redo request by writing only the script call end_perm(). No
 * server state is changed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class RedoaccessAction extends Action {

	private static final long serialVersionUID = -199923373354034482L;

	public RedoaccessAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	/**
	 * Needs a logged-in manager user, with no caching and the inner print writer.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

	@Override
	protected void execute() throws Exception {
		out.println("end_perm();");
	}

}
