package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Action que modifica o tamanho de uma coluna na descrição da grade do usuário
 * após o redimensionamento.
 * Parametros: nome do campo cuja descricao da grade deve ser alterada e novo
 * tamanho em pixel da grade.
 */
public class SizeGridAction extends Action {

	private static final long serialVersionUID = -1648029733138339817L;

	public SizeGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc) throws Exception {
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
	}

	@Override
	protected void execute() throws Exception {

		this.htmlInterface.getUserInfo().setGridSize(this.form, this.getParameter("field"), this.getIntegerParameter("size"));
	}

}
