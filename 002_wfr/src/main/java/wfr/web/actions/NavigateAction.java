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
public class NavigateAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -6532641170574227711L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public NavigateAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.showLoadTime = false;
	}

	@Override
	protected void execute() throws Exception {
		this.htmlInterface.designComSearch(2, 1, request, response, out);		
	}

}
