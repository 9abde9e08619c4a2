package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import wfr.web.Action;

/**
 * Alterar configurações do editor de permissões de Acesso
 *
 */
public class ChangeAccessPageConfigAction extends Action {

	private static final long serialVersionUID = 8619502829098395128L;

	// Construtor do Action
	public ChangeAccessPageConfigAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception	{
		super(request, response, context);
	}

	/**
	 * Invoked by action execute method before executing the action in derived classes
	 * @throws Exception Throws if any error occurs
	 */
	protected void beforeExecute() throws Exception
	{
		requiresAuthentication = true; // User must be authenticated
		isCacheable = false; // Must not cached on browsers
		isInnerPrintWriter = true; // Inner control of print writer
		requiresManagerUser = true;
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception
	{
		String viewMode = getParameter("viewMode");
		String listButtons = getParameter("listButtons");
		JSONObject json = new JSONObject();
		json.put("viewMode", viewMode != null && !viewMode.isEmpty() ? Integer.parseInt(viewMode) : 0);
		json.put("listButtons", listButtons != null && !listButtons.isEmpty() ? Boolean.parseBoolean(listButtons) : true);
		htmlInterface.getUserInfo().saveComAccessEditorConfig(json.toString());
	}
}
