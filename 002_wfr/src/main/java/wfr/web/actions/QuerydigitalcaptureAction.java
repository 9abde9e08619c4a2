/*
 * Looks up a fingerprint capture through the system's digital capture service and writes a script
 * back to the window that opened the lookup. A result of -1 or -2 shows the matching error. A
 * positive key is put into the named field and the query form is submitted. In every case the
 * script then closes its own frame or window.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class QuerydigitalcaptureAction extends Action {

	private static final long serialVersionUID = 663701729984198156L;

	public QuerydigitalcaptureAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
	}

	@Override
	protected void execute() throws Exception {
		String fir = getParameter("fir");
		String field = getParameter("field");
		// transportKey: -1 means the fingerprint is not registered, -2 means the fingerprint
		// server was not found, and any value above zero is the key to submit. Zero and other
		// negative values write no message and no submit, only the closing script.
		int transportKey = system.getDigitalCapture().query(fir);
		out.println("<script type=\"text/javascript\">");
		// The script's context is the opener window if there is one, otherwise the frame's
		// targetContextOpener, otherwise the parent.
		out.println("var context = opener ? opener : window.frameElement && window.frameElement.targetContextOpener ? window.frameElement && window.frameElement.targetContextOpener : parent;");
		if (transportKey == -1) {
			// The error call is wrapped in try/catch so a context without the message function
			// does not stop the close logic below.
			out.println("try {");
			out.println("  context." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
			out.println("} catch (e) { }");
		} else if (transportKey == -2) {
			out.println("try {");
			out.println("  context." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
			out.println("} catch (e) { }");
		} else if (transportKey > 0) {
			// field is escaped with escapeJavaScript so it stays inside the single-quoted literal.
			// transportKey is an int and needs no escaping.
			out.println("context.MM_findObj('" + StringEscapeUtils.escapeJavaScript(field) + "').value = '" + transportKey + "';");
			out.println("context.MM_findObj('WFRQueryForm').submit();");
		}
		out.println("if (window.frameElement && window.frameElement.close) {");
		out.println("  window.frameElement.close();");
		out.println("} else if (window.close) {");
		out.println("  window.close();");
		out.println("}");
		out.println("</script>");
	}

}
