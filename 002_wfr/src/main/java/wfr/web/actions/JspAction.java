package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class JspAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -7052308278819906360L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public JspAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception {
		// Do nothing.
	}

	@Override
	protected void defineOutput() throws Exception {
		if(!this.servletContext.getServerInfo().startsWith("Oracle Containers")) {
			super.defineOutput();	
		}
	}
	

}
