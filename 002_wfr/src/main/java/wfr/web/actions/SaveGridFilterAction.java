/*
 * Saves a JSON grid filter for a form into the current user's settings. If either formID or
 * jsonFilter is empty the request does nothing; no login is needed and the response has no
 * content.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class SaveGridFilterAction extends Action
{
	private static final long serialVersionUID = 1L;

	public SaveGridFilterAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = false;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
		this.allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception
	{
		String formId = getParameter("formID");
		String jsonFilter = getParameter("jsonFilter").toString();
		if (!formId.equals("") && !jsonFilter.equals(""))
			this.htmlInterface.getUserInfo().saveGridAdvancedFilter(formId, jsonFilter);
	}
}
