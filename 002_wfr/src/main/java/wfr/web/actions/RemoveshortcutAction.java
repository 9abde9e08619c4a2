/*
 * Removes one of the user's shortcuts. It builds a shortcut object that carries only the requested
 * id and hands it to the interface's shortcut store.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRShortcut;
import wfr.web.Action;

public class RemoveshortcutAction extends Action {

	private static final long serialVersionUID = -6028409299726030465L;

	public RemoveshortcutAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
		WFRShortcut shortcut = new WFRShortcut();
		shortcut.setId(getParameter("id"));
		// The object passed in has only its id set, so that is what identifies the shortcut to
		// remove; true is the second argument.
		htmlInterface.getShortcut().remove(shortcut, true);
	}

}
