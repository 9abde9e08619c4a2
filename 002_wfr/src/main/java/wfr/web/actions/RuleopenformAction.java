/*
 * Answers with a script that opens the form named by the guid parameter. One fixed guid selects
 * the system check: that case needs an authenticated manager, skips form authorization and emits
 * openSystemCheck with the system code. Any other guid becomes this.form for the form
 * authorization check. The response is then the open command HTMLForm builds from that form and
 * the props parameter.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

public class RuleopenformAction extends Action
{
	private static final long serialVersionUID = 8910709851616436439L;

	public RuleopenformAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception
	{
		super(request, response, context);
	}

	@Override
	protected void beforeExecute()
	{
		this.isInnerPrintWriter = true;
		this.allowsExternalAccess = true;
		if (this.isSystemCheckForm())
		{
			this.requiresAuthentication = true;
			this.requiresManagerUser = true;
			this.checkFormAuthorization = false;
		}
		else
		{
			this.checkFormAuthorization = true;
			this.form = this.getTrimParameter("guid");
		}
	}

	/**
	 * The trimmed guid is compared without regard to case. beforeExecute and execute each call
	 * this method, so the access settings and the output branch follow the same test.
	 */
	protected Boolean isSystemCheckForm()
	{
		return this.getTrimParameter("guid").equalsIgnoreCase("{C37D96E6-BAFD-4A1A-980D-91C7E6C7D85B}");
	}

	@Override
	protected void execute() throws Exception
	{
		if (this.isSystemCheckForm())
			this.out.println("openSystemCheck('" + this.system.getCode() + "');");
		else
			this.out.println(HTMLForm.getFormOpenCommand(this.system.getForm(this.getParameter("guid"), this.data.connection()), null, -1, false, this.getParameter("props")));
	}
}
