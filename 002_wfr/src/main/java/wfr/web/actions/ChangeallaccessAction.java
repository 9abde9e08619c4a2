package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class ChangeallaccessAction extends Action {

	private static final long serialVersionUID = -8252667272131840773L;

	public ChangeallaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception {
		String form = htmlInterface.checkNull(getParameter("form"));
		String com = htmlInterface.checkNull(getParameter("com"));
		String report = htmlInterface.checkNull(getParameter("report"));
		String menu = htmlInterface.checkNull(getParameter("menu"));

		int type = getIntegerParameter("type");
		boolean value = getBooleanParameter("value");
		boolean invert = getBooleanParameter("invert");

		system.getAccess().setAllPermission(data, form, com, report, menu, type, value, invert);

		out.println("onPermissionsUpdated();");
	}
}
