/*
 * Releases a form's session state when the form closes: its cached query, its open result set, its
 * stored sort order and the component attributes listed for it. All of these are keyed by the form
 * code. In development mode it then reloads the form definition and prints a script line that
 * confirms the reload.
 */
package wfr.web.actions;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class CloseformAction extends Action {

	private static final long serialVersionUID = -1479107723389719650L;
	public CloseformAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception{
		super(request, response, context, false);
	}

	@SuppressWarnings("unchecked")
	public void cleanSession()throws Exception {
		Object compNamesObj = session.getAttribute(getSystem().getForm(Functions.fromISOtoBASE(request.getParameter("formID")),data.connection()) + "_componente_propriedade");
		if(compNamesObj!=null){
			List<String> names = (List<String>)compNamesObj;
			for(int i = 0; i < names.size(); i++){
				session.removeAttribute(names.get(i).toString());
			}

			session.setAttribute(getSystem().getForm(Functions.fromISOtoBASE(request.getParameter("formID")),data.connection()) + "_componente_propriedade", null);
		}
	}

	protected void beforeExecute() throws Exception
	{
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	protected void execute() throws Exception
	{
		response.setHeader("Cache-Control","no-cache, no-store, must-revalidate");
		response.setHeader("Expires","0");

		String queryKey = "Query" + this.form;

		if(session.getAttribute(queryKey) != null) {
			session.removeAttribute(queryKey);
		}

		if(this.data != null) {
			WFRForm pageForm = system.getForm(this.form, this.data.connection());
			this.data.closeFormResultSet(pageForm, this.session);
		}

		// Order entries are keyed by system code then form code, so system 5 with form 12 gives
		// "order512".
		if(this.htmlInterface.getOrders() != null && !this.htmlInterface.getOrders().isEmpty()) {
			this.htmlInterface.getOrders().remove("order" + this.system.getCode() + this.form);
		}

		cleanSession();

		if (htmlInterface.isDevelopmentMode())
		{
			// Only a manager user may reload the form definition from here.
			checkManagerUser();
			system.reloadForm(this.form, this.data.connection());
			out.println("interactionInfo('" + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + "');");
		}
	}
}
