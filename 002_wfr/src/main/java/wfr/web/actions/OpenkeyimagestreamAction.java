/*
 * Streams an image component's content for the record identified by a key value rather than by a
 * row position. It hands the component path and the raw "keyValue" string to designImageStream.
 * Its flags match OpenimagestreamAction except that it does not set the login or cache flags.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class OpenkeyimagestreamAction extends Action {

	private static final long serialVersionUID = 433332413045429489L;

	public OpenkeyimagestreamAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		allowsExternalAccess = true;
		checkFormAuthorization = true;
		outputType = 1;
	}

	@Override
	protected void execute() throws Exception {
		String path = getParameter("componentValue");
		String parameters = getParameter("keyValue");
		htmlInterface.designImageStream(form, path, parameters, response, request, servletContext);
	}

}
