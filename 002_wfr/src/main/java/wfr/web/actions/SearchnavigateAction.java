/*
 * Renders the same kind of search as SearchAction but passes 1 and 2 to designComSearch. It needs
 * no login, checks form authorization, allows external access and keeps the default writer
 * settings.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Searchnavigate: Action para pesquisa de valor em um campo
 */
public class SearchnavigateAction extends Action
{
	private static final long serialVersionUID = -2823771727448268754L;

	public SearchnavigateAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception
	{
		this.htmlInterface.designComSearch(1, 2, request, response, this.out);
	}
}
