/*
 * Writes a blank HTML page whose only script calls into the parent window to open the system's
 * groups, users or change-password form, chosen by the function parameter. A missing groups or
 * users form yields an interaction error message instead.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * Gera o javascript html para executar comandos de acordo com o parâmetro function.
 */
public class ExecuteFunctionAction extends Action {

	private static final long serialVersionUID = -2103459262189460200L;

	public ExecuteFunctionAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception {
		String function = request.getParameter("function");
		String sys = request.getParameter("sys");

		out.println("<!DOCTYPE html>");
		out.println("<html>");
		out.println("<head>");
		out.println("<script type=\"text/javascript\">");

		// Switching on a null String throws NullPointerException, and an unmatched function leaves
		// the script block empty.
		switch(function){
			case "ebfFormOpenFormGroup":
				WFRForm formGroups = Functions.getFormGroup(system, data.connection());
				if(formGroups != null){
					out.println("parent."+HTMLForm.getFormOpenCommand(formGroups, "", -1));
				}else{
					out.println("parent." + Functions.getInteractionErrorMessage("Defina o formul\u00e1rio de grupos do sistema!"));
				}
				break;
			case "ebfFormOpenFormUser":	
				WFRForm formUsers = Functions.getFormUsers(system, data.connection());
				if(formUsers != null){
					out.println("parent."+HTMLForm.getFormOpenCommand(formUsers, "", -1));
				}else{
					out.println("parent." + Functions.getInteractionErrorMessage("Defina o formul\u00e1rio de usu\u00e1rios do sistema!"));
				}
				break;
			case "ebfFormOpenFormPassword":
				WFRForm formChangePassword = Functions.getFormChangePassword(system, data.connection());
				if(formChangePassword != null){
					out.println("parent."+HTMLForm.getFormOpenCommand(formChangePassword, "", -1));
				}else{
					// Without a change-password form, the built-in password dialog opens; a null
					// sys is concatenated as the text null inside the quotes.
					out.println("parent.openWFRPassword('"+(sys != null ? Functions.stringToJs(sys) : sys)+"');");
				}
				break;
		}

		out.println("</script>");
		out.println("</head>");
		out.println("<body>");
		out.println("</body>");
		out.println("</html>");

	}

}
