/*
 * Restores a saved advanced field, named by the "name" parameter, into the current user's settings
 * for the current form, then calls reloadParentOpener with the output writer. No login is
 * required, but form authorization is checked and external access is allowed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class RestoreAdvancedFieldAction extends Action
{
	private static final long serialVersionUID = 5816355270809552549L;

	public RestoreAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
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
		String name = this.getParameter("name");
		this.htmlInterface.getUserInfo().restoreAdvancedField(this.form, name);
		reloadParentOpener(this.out);
	}
}
