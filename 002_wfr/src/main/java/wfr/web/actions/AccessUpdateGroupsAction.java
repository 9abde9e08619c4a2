package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class AccessUpdateGroupsAction extends Action {

	private static final long serialVersionUID = -8252667272131840773L;

	public AccessUpdateGroupsAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		requiresManagerUser = true; // User must be a manager user
		isInnerPrintWriter = true;
		isCacheable = false;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception {
		system.getAccess().updateGroups(data.connection());
		out.println("onGroupsUpdated();");
	}
}
