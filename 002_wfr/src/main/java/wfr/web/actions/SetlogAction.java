package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Acao que seta o log dos formularios.
 * Parametros: nome do formulario, valor do log e se a operacao se expande aos
 * bancos relacionados.
 */

public class SetlogAction extends Action {

	private static final long serialVersionUID = -554839959491021540L;

	public SetlogAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// usuario autenticado
		this.requiresAuthentication = true;
		// não armazena no buffer
		this.isCacheable = false;
		// escreve direto no out
		this.isInnerPrintWriter = true;
		// usuario do gerenciador
		this.requiresManagerUser = true;
	}

	@Override
	protected void execute() throws Exception {

		boolean recursiveApply = this.getBooleanParameter("recursiveApply");
		boolean value = this.getBooleanParameter("value");

		this.system.getAccess().logForm(this.data.connection(), this.getParameter("form"), value, recursiveApply);
		this.out.println("onPermissionsUpdated();");
	}

}
