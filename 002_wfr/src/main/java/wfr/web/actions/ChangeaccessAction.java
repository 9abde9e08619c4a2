package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRAccessPermission;
import wfr.web.Action;

public class ChangeaccessAction extends Action {

	private static final long serialVersionUID = -3311159155359727413L;

	public ChangeaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true; // User must be authenticated
		requiresManagerUser = true; // User must be a manager user
		callErrorsOnParent = true;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception {
		try 	{
			String form = htmlInterface.checkNull(getParameter("form"));
			String com = htmlInterface.checkNull(getParameter("com"));
			String report = htmlInterface.checkNull(getParameter("report"));
			String menu = htmlInterface.checkNull(getParameter("menu"));

			String groupName = htmlInterface.checkNull(getParameter("group"));
			WFRAccessPermission permission = system.getAccess().getGroupPermission(groupName, form, com, report, menu);
			permission.update(request);
			permission.updatePermission(data.connection(), system.getAccess().getGroup(groupName));
		} catch (Throwable e) {
			throw e;
		} finally {
			out.println("<script type=\"text/javascript\">");
			out.println("parent.onCommandsPosted();");
			out.println("</script>");
		}
	}
}
