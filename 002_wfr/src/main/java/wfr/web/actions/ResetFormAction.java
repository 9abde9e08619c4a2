/*
 * Reloads one form's definition for a manager user, and only when the interface is in development
 * mode. beforeExecute requires an authenticated manager and an uncached inner writer. execute
 * reloads the form from the data connection and prints a JavaScript interactionInfo call with the
 * success message; outside development mode it prints nothing.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * ResetForm: Action para recarregar as funcoes de um formulario
 */
public class ResetFormAction extends Action
{
	private static final long serialVersionUID = 1116359542417718988L;

	public ResetFormAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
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
		if (this.htmlInterface.isDevelopmentMode())
		{
			this.system.reloadForm(this.form, this.data.connection());
			// The message is escaped with stringToJs because it is placed inside a single-quoted
			// JavaScript literal.
			this.out.println("interactionInfo('" + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + "');");
		}
	}
}
