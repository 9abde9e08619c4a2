/*
 * Reloads the whole system and redirects the top window. A loading page is written and flushed
 * first. WFRLoader reloads the system by code, and any error message is stored under a key. The
 * user's session copy of the system is dropped. The browser then goes to the configured login form
 * or to the logon page with a logout.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

public class ReloadSystemAction extends Action {
	
	private static final long serialVersionUID = -9030588021489971391L;

	public ReloadSystemAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext, false);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		requiresManagerUser = true;
	}
	
	@Override
	protected void execute() throws Exception {
		Functions.createLoading(out, true, resources);
		// The flush sends the loading markup before reloadSystem runs, so the user sees it while
		// the reload is in progress.
		out.flush();
		String messageError = WFRLoader.reloadSystem(system.getCode());
		// Only the returned key goes into the redirect URL as infoMsgKey; the message text itself
		// stays in errorMessagesManager.
		String infoMsgKey = WFRLoader.errorMessagesManager.put(messageError);
		// Removing the "WFR" + system code attribute drops this session's copy of the system, so
		// it is not used after the reload.
		request.getSession().removeAttribute("WFR" + system.getCode());
		String formName = system.getProperty(ComponentProperty.FORMULARIO_DE_LOGIN);
		// A login form is used only when the property is non-null, non-empty and not "0";
		// otherwise the page logs the user out through logon.
		if(formName != null && formName.length() > 0 && !formName.equals("0")){
			out.println("<script type=\"text/javascript\">");
			out.println("top.parent.location='form" + Settings.PAGES_EXTENSION + "?sys=" + system.getCode() + "&formID=" + formName + "&infoMsgKey=" + infoMsgKey + "';");
			out.println("</script>");
		}else{
			out.println("<script type=\"text/javascript\">");
			out.println("<!--");
			out.println("top.parent.location='logon" + Settings.PAGES_EXTENSION + "?sys=" + system.getCode() + "&action=logout&infoMsgKey=" + infoMsgKey + "';");
			out.println("//-->");
			out.println("</script>");
		}
	}

}
