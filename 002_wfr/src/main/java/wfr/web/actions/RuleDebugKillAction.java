/*
 * Stops a running rule chosen by the integer rid parameter, for an authenticated user. It answers
 * with an interactionInfo script carrying the stop-command message, formatted with that rid and
 * escaped for a JavaScript string.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * RuleDebugKill: Mata uma regra
 */
public class RuleDebugKillAction extends Action
{
	private static final long serialVersionUID = -4950552147731566908L;

	public RuleDebugKillAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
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
		int rid = this.getIntegerParameter("rid");
		// The rule is looked up by rid alone; this code makes no other check that the rule exists
		// or belongs to the caller.
		this.system.getRuleManager().getRunningRule(rid).stop();
		this.out.println("interactionInfo('" + Functions.stringToJs(this.resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND, rid)) + "');");
	}
}
