/*
 * Pastes permissions onto the chosen targets. The source form, component, report and menu
 * identifiers come from session attributes, and the target identifiers come from request
 * parameters. Both sets go to the access object's copyPermTo. A JavaScript callback is then
 * written so the page can react.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class PasteaccessAction extends Action {

	private static final long serialVersionUID = -894763983112536251L;

	public PasteaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	/**
	 * Needs a logged-in manager user. The output is not cached and is written through the inner
	 * print writer.
	 */
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

	@Override
	protected void execute() throws Exception {
		String savedForm = (String) session.getAttribute("permSavedForm");
		String savedCom = (String) session.getAttribute("permSavedCom");
		String savedReport = (String) session.getAttribute("permSavedReport");
		String savedMenu = (String) session.getAttribute("permSavedMenu");
		// Each target parameter goes through checkNull before the copy call.
		String form = htmlInterface.checkNull(getParameter("form"));
		String com = htmlInterface.checkNull(getParameter("com"));
		String report = htmlInterface.checkNull(getParameter("report"));
		String menu = htmlInterface.checkNull(getParameter("menu"));
		// The four source values come first and the four targets follow, in the same form,
		// component, report and menu order.
		system.getAccess().copyPermTo(data, savedForm, savedCom, savedReport, savedMenu, form, com, report, menu);
		out.println("onPermissionsPasted();");
	}

}
