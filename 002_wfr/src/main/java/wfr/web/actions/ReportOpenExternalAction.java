/*
 * Opens a report by id for a request that may come without a logged-in user. It reads the id,
 * loads the report, and connects to the database first only when the report is not yet loaded or
 * when the report says it needs a connection. It then checks that the caller may see the report
 * and renders it through HTMLReport. The finally block always calls disconnectIfNotLogged on the
 * shared interface, so a connection opened just for this request is not left open.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRReport;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLReport;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ReportOpenExternalAction extends Action
{
	private static final long serialVersionUID = -5801715475043664777L;

	public ReportOpenExternalAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute()
	{
		// This is the only flag this action sets; the check on who may see the report is made
		// inside execute instead.
		this.callErrorsOnParent = true;
	}

	@Override
	protected void execute() throws Exception
	{
		String reportId = null;
		// With a UTF-8 charset the raw servlet parameter is read; with any other charset the base
		// Action's getParameter reads it.
		if (Settings.CHARSET.equals("UTF-8"))
			reportId = request.getParameter("reportID");
		else
			reportId = getParameter("reportID");

		try
		{
			// dbc stays null when the report is already loaded, so getReport is handed a
			// connection only when it has to load the report.
			DBConnection dbc = null;
			if (!this.system.reportIsLoaded(reportId))
			{
				this.htmlInterface.connect(dataConnection);
				dbc = this.htmlInterface.getData().connection();
			}

			WFRReport report = this.system.getReport(reportId, dbc);

			if (report.needsConnection())
				this.htmlInterface.connect(dataConnection);

			// A non-blank user name goes through the normal access check. An anonymous caller may
			// open the report only if its id is in the Sessao/RelatoriosExternos config list or
			// its name is in the system's external report list. For example, id "12" missing from
			// the config list and a name missing from the system list throws WFRException.
			if (this.htmlInterface.getUser() != null && this.htmlInterface.getUser().trim().length() > 0)
				this.htmlInterface.checkAccess(true);
			else if (WFRConfig.config().getList("Sessao", "RelatoriosExternos").indexOf(reportId) == -1 && this.system.getExternalReports().indexOf(report.getName()) == -1)
				throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, report.getName());

			HTMLReport hr = new HTMLReport(this.htmlInterface, this.htmlInterface.getData(), report, this.out);
			hr.openReport(request, response);
		}
		finally
		{
			this.htmlInterface.disconnectIfNotLogged();
		}
	}
}
