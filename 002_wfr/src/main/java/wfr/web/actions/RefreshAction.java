/*
 * Redraws one component of the open form. It loads the form definition and the form's current
 * result set, picks the component named by "comID", and builds its HTML element through the
 * element factory. It then refreshes that element.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.web.Action;

public class RefreshAction extends Action {

	private static final long serialVersionUID = -6841048146351839753L;

	public RefreshAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
		String comId = getParameter("comID");
		WFRForm form = system.getForm(this.form, data.connection());
		ResultSet formResultSet = data.getFormResultSet(this.form, request);
		WFRComponent component = form.getComponent(comId);
		HTMLElement element = HTMLElementFactory.getInstance(htmlInterface, data, component, system, formResultSet, out);
		// Request and response are attached before setValue and refresh so the element has them
		// while it works.
		element.setHttpServletRequest(request);
		element.setHttpServletResponse(response);
		// Only database-aware components take the posted "value"; any other component is refreshed
		// without it.
		if (component.isDBAware()) {
			element.setValue(getParameter("value"));
		}
			element.refresh();
	}
}
