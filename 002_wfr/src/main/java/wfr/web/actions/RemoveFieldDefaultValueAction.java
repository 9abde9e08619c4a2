/*
 * Removes a field's stored default value for the current form. It loads the form definition
 * through the interface's system and connection, then passes the posted field name to
 * WFRDefaultValue.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRDefaultValue;
import wfr.com.WFRForm;
import wfr.web.Action;

public class RemoveFieldDefaultValueAction extends Action {

	private static final long serialVersionUID = 2511640178154034449L;

	public RemoveFieldDefaultValueAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	/**
	 * Form authorization is checked, external access is allowed, and output goes through the
	 * uncached inner print writer.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
		WFRForm form = htmlInterface.getSystem().getForm(this.form, htmlInterface.getData().connection());
		// The field name is read straight from the servlet request rather than through the
		// inherited getParameter, so an absent parameter stays null.
		String fieldName = request.getParameter("fieldName"); 
		new WFRDefaultValue(htmlInterface, form).removeFieldDefaultValue(fieldName);
	}
	
}
