/*
 * Streams a gallery image chosen by GUID. Form authorization is switched off in beforeExecute and
 * run inside execute instead, so a failed check sends HTTP 403 rather than going through the
 * normal error path. The "guid" parameter, with ".gif" removed, must pass Functions.isGUID,
 * otherwise 403 is sent.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.util.Functions;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class OpenImageStreamFromGaleryAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -2369515242714898041L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public OpenImageStreamFromGaleryAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = false;
		// outputType is set to 1 before execute runs, and no other flag changes it here.
		this.outputType = 1;
	}

	@Override
	protected void execute() throws Exception {
		try {
			// Authorization is turned on and checked here. Any exception gives 403 and ends the
			// request with no image written.
			this.checkFormAuthorization = true;
			this.checkAuthorization();			
		}
		catch(Exception e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN); 
			return;
		}		
		

		String guid = this.getParameter("guid");
		// replace removes every ".gif" in the value. For example, "abc.gif" becomes "abc" before
		// the GUID check.
		guid = guid.replace(".gif", "");
		// Only a value that passes the GUID check reaches designImageStream.
		if(Functions.isGUID(guid)) {
			this.htmlInterface.designImageStream(guid, this.response, this.servletContext);
		}
		else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);	
		}
	}

}
