package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLReportBuilder;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class OpenReportAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -8014719459391940875L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public OpenReportAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkReportAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {
		String filter = getParameter("filter");
		HTMLReportBuilder rpt = this.htmlInterface.createReport(form, out, request, response, filter, true);
		rpt.setAccess(this.htmlInterface.getAccess());
		rpt.design();
	}

}
