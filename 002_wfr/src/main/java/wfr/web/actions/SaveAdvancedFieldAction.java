/*
 * Saves an advanced field under the "name" parameter for the current user and form. Each advanced
 * field name of the form is paired, by position, with a request parameter type$0, type$1 and so
 * on, and the map is handed to saveAdvancedField. No login is required, form authorization is
 * checked, and nothing is written back.
 */
package wfr.web.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class SaveAdvancedFieldAction extends Action
{
	private static final long serialVersionUID = 6921267350992026222L;

	public SaveAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception
	{

		Map params = new HashMap();

		List advancedFieldNames = this.htmlInterface.getUserInfo().getAdvancedFieldNames(this.form);

		// For example, names [A, B] give {A: value of type$0, B: value of type$1}; an empty name
		// list saves an empty map.
		for (int i = 0; i < advancedFieldNames.size(); i++)
			params.put(advancedFieldNames.get(i), this.getParameter("type$" + i));

		String name = this.getParameter("name");
		this.htmlInterface.getUserInfo().saveAdvancedField(this.form, params, name);
	}
}
