/*
 * Prints the client command that opens the request's form, built by HTMLForm.getFormOpenCommand
 * from the form, the "filter" parameter and a mode number, with true as the last argument.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class GridOpenFormAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = 8910709851616436439L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public GridOpenFormAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.isInnerPrintWriter = true;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {
		WFRForm wfrForm = this.system.getForm(this.form, data.connection());
		
		String filter = getParameter("filter");
		String mode = getTrimParameter("mode");
		// An empty trimmed "mode" leaves -1. Otherwise it is parsed, so " 2 " gives 2, and a
		// non-numeric value throws NumberFormatException.
		int modeInt = -1;
		if (mode.length() > 0)
			modeInt = Integer.parseInt(mode);
		out.print(HTMLForm.getFormOpenCommand(wfrForm, filter, modeInt, true));		
	}

}
