package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class AddAdvancedFieldAction extends Action {

	private static final long serialVersionUID = 7146333790746897658L;

	public AddAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception	{
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception
	{
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception
	{
		String fullComponentName = getParameter("field");
		String propertyName = getParameter("type");
		htmlInterface.getUserInfo().addAdvancedField(form, fullComponentName, propertyName);
		reloadParentOpener(out);
	}
}
