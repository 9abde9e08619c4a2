/*
 * Renders a field search through designComSearch with 1 and 1 as its first arguments, writing to
 * this action's output. No login is needed, but form authorization is checked. The inner writer is
 * used when the xml or inner parameter is true, and load time is not shown.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Search: Action para pesquisa de valor em um campo
 */
public class SearchAction extends Action
{
	private static final long serialVersionUID = 1307397560069992304L;

	public SearchAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isInnerPrintWriter = this.getBooleanParameter("xml") || this.getBooleanParameter("inner");
		this.showLoadTime = false;
	}

	@Override
	protected void execute() throws Exception
	{
		this.htmlInterface.designComSearch(1, 1, request, response, this.out);
	}
}
