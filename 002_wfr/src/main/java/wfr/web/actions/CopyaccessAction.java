/*
 * Keeps the form, com, report and menu request values in the session and replies with a script
 * call that signals the client the copy is done. The values stay there for a later request to
 * read. Only authenticated manager users may call it.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class CopyaccessAction extends Action {

	private static final long serialVersionUID = 4365553066476704902L;

	public CopyaccessAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
			throws Exception {
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

	@Override
	protected void execute() throws Exception {
		// checkNull normalizes each value before storing, so the session keys are set on every
		// call.
		String form = htmlInterface.checkNull(getParameter("form"));
		String com =htmlInterface.checkNull(getParameter("com"));
		String report =htmlInterface.checkNull(getParameter("report"));
		String menu =htmlInterface.checkNull(getParameter("menu"));

		session.setAttribute("permSavedForm",form);
		session.setAttribute("permSavedCom",com);
		session.setAttribute("permSavedReport",report);
		session.setAttribute("permSavedMenu",menu);

		out.println("onPermissionsCopied();");
	}
}
