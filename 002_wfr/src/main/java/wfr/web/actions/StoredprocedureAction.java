/*
 * Runs a stored procedure bound to one of a form's actions and answers with a script. An HTMLForm
 * is built over the output writer, and the procedure name is checked against the form's registered
 * procedures before anything runs. When the data layer reports false from the execution, the
 * form's result set is reloaded and an extra "form updated" note is added. The script then shows
 * the success message and sends the parent frame back to the form URL.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.sys.WFRData;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * Operação para execução da Procedure amarrada à uma ação.
 * Parametros: nome da procedure associada a uma acao e, opcionalmente, os
 * parametros da procedure.
 */
public class StoredprocedureAction extends Action {

	private static final long serialVersionUID = 5432674452737633167L;

	public StoredprocedureAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// verifica se o usuario esta autenticado
		this.requiresAuthentication = true;
	}

	@Override
	protected void execute() throws Exception {

		HTMLForm form = this.htmlInterface.createForm(this.form, this.out, null, null, "", true);
		String infoAux = "";

		String procName = this.getParameter("name");
		String params = this.getParameter("params");
		// Any name that is not a procedure of this form is refused with an access-denied error,
		// whatever the "params" value holds.
		if (!WFRData.isFormProcedure(form.getWFRForm(), procName)) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
		}

		// Only a false return triggers the reload, so on true the form data is left as it was and
		// infoAux stays empty.
		if (!this.data.exeStroredProcedure(form.getWFRForm(), procName, params, this.request)) {
			ResultSet resultSet = this.data.getFormResultSet(this.form, this.request);
			this.data.refreshData(this.form, (WFRResultSet) resultSet);
			infoAux = this.resources.getString(ExceptionMessage.INFO_ACTION_EXECUTION_UPDATED_FORM);
		}

		this.out.println("<script type=\"text/javascript\">");
		// The two messages are joined with a space before escaping, so an empty infoAux leaves a
		// trailing space inside the quoted text.
		this.out.println("interactionInfo('" + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_EXECUTED_ACTION) + " " + infoAux) + "');");

		this.out.println("parent.location = '" + form.getURL() + "';");
		this.out.println("</script>");
	}

}
