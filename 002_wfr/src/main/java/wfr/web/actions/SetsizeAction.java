package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.web.Action;

/**
 * Action que modifica o tamanho de uma coluna na descrição da grade do usuário
 * após o redimensionamento.
 */
public class SetsizeAction extends Action {

	private static final long serialVersionUID = -758020403244037107L;

	public SetsizeAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {

		// acesso independente de usuario
		this.requiresAuthentication = false;
		// não armazena no buffer
		this.isCacheable = false;
		// escreve direto no out
		this.isInnerPrintWriter = true;
		// acessível externamente
		this.allowsExternalAccess = true;

	}

	@Override
	protected void execute() throws Exception {

		WFRForm form = this.system.getForm(this.form, this.data.connection());
		this.htmlInterface.getUserInfo().setGridSize(form.getGuid(), this.getParameter("field"), this.getIntegerParameter("size"));
	}

}
