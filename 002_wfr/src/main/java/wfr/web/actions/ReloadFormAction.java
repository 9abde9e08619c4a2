/*
 * Reloads a form's definition while the interface is in development mode and writes an info
 * message script. Outside development mode the response stays empty.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class ReloadFormAction extends Action {

	private static final long serialVersionUID = -1479107723389719650L;

	public ReloadFormAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void beforeExecute() throws Exception {
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresAuthentication = true;
	}

	@Override
	protected void execute() throws Exception {
		if(htmlInterface.isDevelopmentMode()){
			// checkManagerUser runs inside the development-mode branch and before reloadForm, so
			// only a manager can trigger the reload.
			checkManagerUser();
			system.reloadForm(form, data.connection());
			// The message text goes through Functions.stringToJs so it can sit inside the
			// single-quoted interactionInfo argument.
			out.println("interactionInfo('"  + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + "');");
		}
	}

}
