package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class ClearAdvancedFieldAction extends Action {

	private static final long serialVersionUID = -3373062478526486672L;

	public ClearAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception	{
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
		htmlInterface.getUserInfo().clearAdvancedField(form);
	}
}
