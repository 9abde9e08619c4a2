package wfr.web.actions;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.web.Action;

/**
 * Action que modifica o estado de uma coluna na descrição da grade.
 */
public class SetGridAction extends Action {

	private static final long serialVersionUID = -3808387053411070397L;

	public SetGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc)
			throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// acesso independente de usuario
		this.requiresAuthentication = false;
		// verifica autorização do formulário
		this.checkFormAuthorization = true;
		// acessível externamente
		this.allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception {
		int num = this.getIntegerParameter("num");
		String value = this.getParameter("value");
		String comp = this.getParameter("comp");
		this.htmlInterface.getUserInfo().setGrid(this.form, num, value);
		String formCode = this.getParameter("formCode");

		List gridFields;
		if (this.form.indexOf("_") == -1) {
			// busca os campos da grade no formulário
			WFRForm formSys = this.htmlInterface.getSystem().getForm(formCode, this.htmlInterface.getData().connection());
			gridFields = formSys.getGridFields();
		} else {
			// busca os campos da grade na sessão
			String idGrid = this.form;
			gridFields = (List)this.request.getSession().getAttribute(idGrid);
		}

		List userGridFields = this.htmlInterface.getUserInfo().getGridFields(this.form, gridFields);

		for (int i = 0, size = userGridFields.size(); i < size; i++) {
			WFRGridShowInterface gridShow = (WFRGridShowInterface) userGridFields.get(i);
			if (gridShow.getGridField().equalsIgnoreCase(comp)) {
				gridShow.setGridShow(Boolean.valueOf(value));
				break;
			}
		}
	}

}
