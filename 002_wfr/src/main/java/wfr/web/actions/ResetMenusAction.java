/*
 * Reloads the system menus for an authenticated manager user and answers with a script that
 * reloads the browser page.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * ResetMenus: Action para recarregar os menus
 */
public class ResetMenusAction extends Action
{
	private static final long serialVersionUID = 3720996012459374952L;

	public ResetMenusAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
		this.requiresManagerUser = true;
	}

	@Override
	protected void execute() throws Exception
	{
		// The menus are rebuilt from the data connection before the reload script is written, so
		// the page that reloads is served the new menus.
		this.system.reloadMenus(this.data.connection());
		this.out.println("window.location.reload();");
	}
}
