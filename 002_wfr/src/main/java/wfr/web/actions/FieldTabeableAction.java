/*
 * Adds a form component to, or removes it from, the tabable fields of the current form, chosen by
 * the actionType parameter. "0" saves the component given by componentCode, "1" removes it, and
 * any other value does nothing. Errors are only logged, and nothing is written to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.util.Logger;
import wfr.web.Action;

public class FieldTabeableAction extends Action {
	
	private static final long serialVersionUID = -5152732113714450906L;

	private static final Logger logger = Logger.getLogger(FieldTabeableAction.class);

	
	public FieldTabeableAction(final HttpServletRequest request,
			final HttpServletResponse response, final ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false; 
		isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {		
		
		String actionType = getParameter("actionType");
		
		// A missing actionType ends the request without doing anything.
		if (actionType == null) {
		return;
		}
				
		try{
						
			if (actionType.equals("0")) {
				
			    String componentCode = request.getParameter("componentCode");
				
				WFRTabableField objTabField = new WFRTabableField();
				objTabField.setCodigo(componentCode);
				
				WFRTabable tabableClass = new WFRTabable(htmlInterface);
				tabableClass.saveTabableField(form, objTabField);
								
				return;
			
			}
			else if (actionType.equals("1")) {
				
			    String componentCode = request.getParameter("componentCode");
				
				WFRTabableField objTabField = new WFRTabableField();
				objTabField.setCodigo(componentCode);
				
				WFRTabable tabableClass = new WFRTabable(htmlInterface);
				tabableClass.removeTabableField(form, objTabField);
								
				return;
					
			}
			
		}catch (Exception ge) {
			// The exception is logged with the user and system code rather than rethrown, so the
			// caller gets no error response.
			logger.error(htmlInterface.getUser(), system.getCode(), ge.getMessage(), ge);
		}
		
	}
	
}
