/*
 * Returns a form's grid to its default layout for the current user. execute reverts the user info,
 * removes the session attribute keyed by the form id, and finds the grid component from the
 * formCode and comID parameters. It then writes two script lines: a refresh of that component and
 * a reset of its userCustomColumnWidth flag to false. No login is needed, but form authorization
 * is checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRComponent;
import wfr.web.Action;

public class RevertDefaultGridAction extends Action
{
	private static final long serialVersionUID = 2749066932021915158L;

	public RevertDefaultGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}

	@Override
	protected void execute() throws Exception
	{
		this.htmlInterface.getUserInfo().revertDefaultGrid(this.form);
		this.session.removeAttribute(this.form);

		String formCode = this.getParameter("formCode");
		WFRComponent component = this.system.getForm(formCode, this.data.connection()).getComponent(this.getParameter("comID"));

		// The refresh is queued through timeout with a zero delay rather than called inline; the
		// component is addressed by its name.
		this.out.println("timeout(function(){$c('" + component.getName() + "').refresh(true);}, 0);");

		this.out.println("d.c_" + component.getCodeStr() + ".userCustomColumnWidth = " + (false) + ";"); // desmarca a largura de colunas personalizada pelo usuario
	}
}
