/*
 * Builds the search screen of a report. It reads the optional "filter" parameter and passes it
 * with the form and output writer to the interface's report builder. It copies the interface's
 * access object onto the builder before drawing the search components.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLReportBuilder;
import wfr.web.Action;

public class OpenReportFilterAction extends Action {

	private static final long serialVersionUID = -2225818339465887666L;

	public OpenReportFilterAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	/**
	 * Sets the inherited flags: no login is required, external access is allowed, and report
	 * authorization is checked.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkReportAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {
		String filter = getParameter("filter");
		HTMLReportBuilder report = htmlInterface.createReport(form, out, request, response, filter, true);
		// The access is set before designComponentsSearch so the search components are drawn with
		// the interface's current access.
		report.setAccess(htmlInterface.getAccess());
		report.designComponentsSearch();
	}

}
