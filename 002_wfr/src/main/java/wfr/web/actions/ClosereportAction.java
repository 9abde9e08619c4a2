package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class ClosereportAction extends Action {

	private static final long serialVersionUID = 6091145835243813655L;

	public ClosereportAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context, false);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception
	{
		requiresAuthentication = false;
		isCacheable = false;
		isInnerPrintWriter = true;
		allowsExternalAccess = true;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception
	{
		if (htmlInterface.isDevelopmentMode())
		{
			checkManagerUser();
			system.reloadReport(getParameter("reportID"));
		}
	}
}
