package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.AccessType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.web.Action;

public class ChangeModeAction extends Action {

	private static final long serialVersionUID = -1409810866943829833L;

	public ChangeModeAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception	{
		super(request, response, context);
	}

	protected void execute() throws Exception
	{
		// Somente usuário Gerente do sistema pode alterar o modo de acesso, abaixo é atualizado o modo
		if (htmlInterface.isManager()) {
			String mode = getParameter("mode");

			// Atualiza o modo de acesso do sistema para o usuário
			if (mode != null && mode.length() > 0) {
				htmlInterface.setAccess(AccessType.get(mode));
			}
		}

		// Ao alterar o modo de acesso redireciona para a home do sistema, exceto quando estiver em um formulário
		String formCode = system.getProperty(ComponentProperty.CODIGO_FORM);
		if (formCode != null && formCode.length() > 0 && !formCode.equals("0")) {
			return;
		}

		String mainPage = "main" + Settings.PAGES_EXTENSION;

		if (getTrimParameter("back").length() > 0 && !Functions.stringToBoolean(getTrimParameter("back"))) {
			mainPage += "?back=false";
		}

		forward(mainPage);
	}
}
