/*
 * Opens a form. It cleans up an optional ad hoc filter, reads a target record and an opening mode,
 * and may issue a session CSRF token. It then builds the HTML form, moves it to the record,
 * switches it into edit or include mode if asked, and draws it.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.web.Action;

public class OpenformAction extends Action {

	private static final long serialVersionUID = 8779612949889271570L;

	public OpenformAction(HttpServletRequest request,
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
		String filter = getParameter("filter");
		// A null or empty filter is passed on as it is. A non-empty one is HTML-unescaped first,
		// so an entity-encoded value is checked in its plain form, and it becomes empty when
		// Functions.validateFilterInForm rejects it.
		if (filter != null && filter.length() > 0) {
			filter = StringEscapeUtils.unescapeHtml(filter);
			boolean isValidAdHocFilter = Functions.validateFilterInForm(filter);
			filter = isValidAdHocFilter ? filter : "";
		}
		int goTo = getIntegerParameter("goto");
		// A missing or non-numeric "mode" makes parseInt throw; the empty catch keeps -1, which
		// opens the form in neither edit nor include mode.
		int mode = -1;
		try {
			mode = Integer.parseInt(getParameter("mode"));
		} catch (Exception e) { }
		if(Functions.isTokenByRequest(htmlInterface)){
			Functions.generatedSessionCSRFToken(request);
		}
		HTMLForm form = htmlInterface.createForm(this.form, out, request, response, filter, true);
		// The record position is set before the mode is chosen and before design, so edit or
		// include starts from that record.
		form.absolute(goTo);
		// Mode 2 means edit and mode 1 means include; any other value just draws the form.
		if (mode == 2)
			form.edit();
		if (mode == 1)
			form.include();
		form.design();
	}

}
