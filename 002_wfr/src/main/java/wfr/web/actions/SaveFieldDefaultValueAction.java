/*
 * Has WFRDefaultValue set the default value of one field, named by the raw fieldName request
 * parameter, on the form this request was authorized for. The form is loaded through the
 * interface's system and data connection. Nothing is written back.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRDefaultValue;
import wfr.com.WFRForm;
import wfr.web.Action;

public class SaveFieldDefaultValueAction extends Action
{
	private static final long serialVersionUID = -3069573140039786544L;

	public SaveFieldDefaultValueAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute()
	{
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception
	{
		WFRForm form = this.htmlInterface.getSystem().getForm(this.form, this.htmlInterface.getData().connection());
		String fieldName = this.request.getParameter("fieldName");

		WFRDefaultValue defaultValue = new WFRDefaultValue(this.htmlInterface, form);
		defaultValue.setFieldDefaultValue(fieldName);
	}
}
