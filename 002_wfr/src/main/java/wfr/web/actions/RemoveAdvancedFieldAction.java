/*
 * Deletes one advanced search field from the current user's settings for this form, then reloads
 * the parent page so the change shows.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class RemoveAdvancedFieldAction extends Action {

	private static final long serialVersionUID = -8432239748774854480L;

	public RemoveAdvancedFieldAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception {
		// num picks which advanced field of this form is removed from the user info.
		int num = getIntegerParameter("num");
		htmlInterface.getUserInfo().removeAdvancedField(form, num);
		reloadParent(out);
	}

}
