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
public class LogonAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -8915519883892684182L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public LogonAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception {
		this.callErrorsOnParent = true;
	}

	@Override
	protected void execute() throws Exception {
		String user = getTrimParameter("user");
		String password = getTrimParameter("password");	
		
		//Fall back to the NTLM returned credentials when none were given
		if(this.request.getAttribute("NTLM_USER") != null && user.length() == 0) {
			user = this.request.getAttribute("NTLM_USER").toString();
		}
		if(this.request.getAttribute("NTLM_PASSWORD") != null && password.length() == 0) {
			password = this.request.getAttribute("NTLM_PASSWORD").toString();
		}	
		
		String back = getTrimParameter("back");
		if(back.length() > 0 && !Functions.stringToBoolean(back)) {
			htmlInterface.logonSys(out, user, password, this.dataConnection, request, response, true, true, false);
		}else {
			htmlInterface.logonSys(out, user, password, this.dataConnection, request, response, true, true);
		}	
	}

}
