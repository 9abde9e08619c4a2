package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.AccessType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class OpenAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = -1409810866943829833L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public OpenAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception {
		//Checks for browser and OS requirements before opening a system
		if (!Functions.checkBroserRequirements(request, response))
			return;
		
		String loginFormCode = this.system.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);		
		String formCode = this.system.getProperty(ComponentProperty.CODIGO_FORM);
				
		if (this.htmlInterface.getUser().length() == 0 || this.htmlInterface.getPassword().length() == 0){	
			if(formCode != null && formCode.length() > 0 && !formCode.equals("0")){				
				if(loginFormCode != null && loginFormCode.length() > 0 && !loginFormCode.equals("0")){					
					
					//Sets system cookie for multi page application usability
					Functions.setWebrunSelectedSystemCookie(response, this.system.getCode());
					String msgKey = request.getParameter("msgKey");
					if (msgKey != null && msgKey.length() > 0){
						forward("form" + Settings.PAGES_EXTENSION + "?sys=" + this.system.getCode() 
								+ "&action=openform&formID=" + loginFormCode + "&firstLoad=true&msgKey=" + msgKey);
						return;
					}
					else{
						forward("form" + Settings.PAGES_EXTENSION + "?sys=" + this.system.getCode() + "&action=openform&formID=" + loginFormCode+ "&firstLoad=true");
						return;						
					}
				}else if(!this.system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("False")){
					
					//Shows an error message of loginFormNotFound.
					throw new WFRException(ExceptionMessage.ERROR_LOGIN_FORM_NOT_FOUND);
				}				
			}else{
				
				//Shows an error message of mainFormNotFound.
				throw new WFRException(ExceptionMessage.ERROR_MAIN_FORM_NOT_FOUND);				
			}
			
			//if this point is reached, then the system does not have logon. Therefore a default user is logged.
			this.htmlInterface.logonSys(out, "WEBRUN_DEFAULT", "WEBRUN_DEFAULT", this.dataConnection, request, response, false, true);
		}		
		
		if(this.htmlInterface.isManager()){
			String mode = this.getParameter("mode");
			if (mode != null && mode.length() > 0)
				this.htmlInterface.setAccess(AccessType.get(mode));
		}

		String systemURL = "system" + Settings.PAGES_EXTENSION + "?";
		
		if (this.getRequest().getQueryString() != null && this.getRequest().getQueryString().length() > 0){
			systemURL = systemURL + this.getRequest().getQueryString();
		}
		else{
			systemURL = systemURL + "sys=" + this.system.getCode();
		}
		
		int elseFeature = 1;
		String back = getTrimParameter("back");
		if(back.length() > 0 && !Functions.stringToBoolean(back)) {
			systemURL += "&back=false";
		}
		
		this.forward(systemURL);
	}

}
