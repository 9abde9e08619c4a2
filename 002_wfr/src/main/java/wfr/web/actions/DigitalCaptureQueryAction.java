/*
 * Sends the fir request parameter to the system's digital capture query and writes the resulting
 * integer as the entire response body, with load-time output turned off.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class DigitalCaptureQueryAction extends Action {

	private static final long serialVersionUID = -7681341932152500721L;

	public DigitalCaptureQueryAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context)
			throws Exception {
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception {
		allowsExternalAccess = true;
	    checkFormAuthorization = true;
	    showLoadTime = false;
	}

	@Override
	protected void execute() throws Exception {
		String fir = getParameter("fir");
		int result = system.getDigitalCapture().query(fir);
		out.println(result);
	}

}
