/*
 * Handles a pause request without acting on any rule: for an authenticated user it only writes an
 * interactionInfo script with the not-implemented message. No rid parameter is read, so any rule
 * id sent with the request is ignored.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * RuleDebugPause: Pausa uma regra
 */
public class RuleDebugPauseAction extends Action
{
	private static final long serialVersionUID = 5861097849367872507L;

	public RuleDebugPauseAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
	{
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute()
	{
		this.requiresAuthentication = true;
		this.isInnerPrintWriter = true;
	}

	@Override
	protected void execute() throws Exception
	{
		this.out.println("interactionInfo('" + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_NOT_IMPLEMENTED)) + "');");
	}
}
