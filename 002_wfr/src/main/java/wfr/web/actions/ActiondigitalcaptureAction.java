package wfr.web.actions;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.web.Action;

public class ActiondigitalcaptureAction extends Action {

	private static final long serialVersionUID = 1391436036228506629L;
	private static final Logger logger = Logger.getLogger(ActiondigitalcaptureAction.class);

	public ActiondigitalcaptureAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	/**
	 * Derived classes must implements this method to perform the action code
	 * @throws Exception Throws if any error occurs
	 */
	protected void execute() throws Exception
	{
		String keyPrint = getParameter("fir");
		String procedure = getParameter("procedure");
		String message = getParameter("message");
		int type = getIntegerParameter("type");
		int timeout = getIntegerParameter("timeout");
		String showWindow = getParameter("showwindow");

		int code = system.getDigitalCapture().query(keyPrint);

		// Mensagem e tratamento para erros ao realizar biométria
		out.println("<script type=\"text/javascript\">");
		out.println("var context = opener ? opener : window.frameElement && window.frameElement.targetContextOpener ? window.frameElement && window.frameElement.targetContextOpener : parent;");
		if (code == -1) { // Biômetro não cadastrado
			out.println("try {");
			out.println("  context." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
			out.println("} catch (e) { }");
		}
		else if (code == -2) { // Servidor de biometria não encontrado
			out.println("try {");
			out.println("  context." + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
			out.println("} catch (e) { }");
		}
		// Biômetro cadastrado
		// Deve ser chamada uma procedure no banco
		// Com o código de usuário por parâmetro
		else if (code > 0) {
			if (!isCaptureProcedure(procedure)) {
				throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
			}
			logger.info(htmlInterface.getUser(), system.getCode(), "Executando " + procedure + "(" + code + ")...");
			data.exeStoredProcedure(procedure, String.valueOf(code));

			if (message.length() > 0) {
				out.println("context.interactionInfo('" + Functions.stringToJs(message) + "');");
			}
		}

		if (type == 2) {
			out.println("window.location = 'digitalcapture" + Settings.PAGES_EXTENSION + "?sys=" + system.getCode() + "&for=action&procedure=" + Functions.stringToJs(procedure) + "&type=" + type + "&timeout=" + timeout + "&showwindow=" + Functions.stringToJs(showWindow) + "&message=" + Functions.stringToJs(message) + "';");
		}
		else {
			out.println("if (window.frameElement && window.frameElement.close) {");
			out.println("  window.frameElement.close();");
			out.println("} else if (window.close) {");
			out.println("  window.close();");
			out.println("}");
		}

		out.println("</script>");
	}

	/**
	 * The page sends no form, so the procedure must be one that a capture action of the system, of
	 * a loaded form or of one of its components names.
	 */
	private boolean isCaptureProcedure(String procedure) {
		List<ComponentInterface> owners = new ArrayList<ComponentInterface>();
		owners.add(system);
		for (WFRForm f : system.getFormsClone().values()) {
			owners.add(f);
			owners.addAll(f.getComponents().values());
		}
		return WFRData.namesProcedure(owners, ActionType.OPEN_DIGITAL_CAPTURE, procedure);
	}
}
