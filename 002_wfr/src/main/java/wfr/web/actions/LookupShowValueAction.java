/*
 * Returns the display text for one lookup value. It finds the component named by "comID" in the
 * request's form and builds its element through HTMLElementFactory. The cast to HTMLLookup throws
 * ClassCastException for any other element type. The "value" parameter is converted to a key and
 * the matching show value is printed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLLookup;
import wfr.web.Action;

/**
 * <P>
 * Class representing the action.
 * </P>
 */
public class LookupShowValueAction extends Action {

	/**
	 * The class version identifier.
	 */
	private static final long serialVersionUID = 4499596377278128023L;

	/**
	 * Constructor.
	 * @param request  HTTP request.
	 * @param response HTTP response.
	 * @param context  Servlet context.
	 */	 
	public LookupShowValueAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context);
	}
	
	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
		this.isInnerPrintWriter = true;	
		this.isCacheable = false;
	}

	@Override
	protected void execute() throws Exception {
		// The form definition is loaded with the HTML interface's data connection, while the
		// element below gets this action's data and form result set.
		WFRComponent comp = this.system.getForm(this.form, this.htmlInterface.getData().connection()).getComponent(getParameter("comID"));
		HTMLLookup look = (HTMLLookup)HTMLElementFactory.getInstance(this.htmlInterface, this.data, comp, this.system, this.data.getFormResultSet(this.form), out);
		look.setHttpServletRequest(request);
		look.setHttpServletResponse(response);
		// The raw string parameter is first turned into a key by convertKey, and that key is what
		// getShowValue receives.
		Object value = look.convertKey(getParameter("value"));
		out.print(look.getShowValue(value));
	}

}
