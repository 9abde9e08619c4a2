/*
 * Generates a report by code or by name. A non-numeric reportID is resolved to a report code
 * through a lookup by name and system when the system has no embedded reports. The report is then
 * drawn alone or with the data of the form named in the request. Errors are flagged to go to the
 * parent.
 */
package wfr.web.actions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLReport;
import wfr.util.Functions;
import wfr.web.Action;

public class ReportAction extends Action {

	private static final long serialVersionUID = 7185171217271951347L;

	public ReportAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkReportAuthorization = true;
		callErrorsOnParent = true;
	}

	@Override
	protected void execute() throws Exception {
		String reportId = getParameter("reportID");
		// With embedded reports the identifier is passed on unchanged even when it is not numeric.
		if(!Functions.isNumeric(reportId) && !system.hasEmbeddedReports()) {
			ResultSet rs = null;
			// The name and the system code are bound as parameters. For example, reportID "Sales"
			// in system "ABC" becomes the REL_CODIGO of the first row named "Sales" in that
			// system.
			PreparedStatement ps = data.connection().getPreparedStatement("SELECT REL_CODIGO FROM FR_RELATORIO WHERE REL_NOME = ? AND SIS_CODIGO = ?");
			ps.setString(1, reportId);
			ps.setString(2, system.getCode());
			rs = ps.executeQuery();
			if(rs.next()){
				reportId = rs.getString("REL_CODIGO");
			}else{
				// No matching row stops the request with ERROR_REPORT_NOT_FOUND instead of trying
				// to load an unknown report.
				throw new WFRException(ExceptionMessage.ERROR_REPORT_NOT_FOUND);
			}
		}
		HTMLReport report = new HTMLReport(htmlInterface, data, system.getReport(reportId, data.connection()), out);
		// An empty form identifier draws the report without form data; otherwise the form's
		// current result set is passed as its data source.
		if (form.length() == 0) {
			report.design(request);
		} else {
			report.design(data.getFormResultSet(form, request), request);
		}
	}

}
