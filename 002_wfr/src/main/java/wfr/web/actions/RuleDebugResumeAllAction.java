/*
 * Resumes a running rule, chosen by the integer rid parameter, past all its stops by calling
 * resumeAll on it. Only authenticated users reach it, and it writes nothing to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * RuleDebugResumeAll: Resume todas as stops de uma regra
 */
public class RuleDebugResumeAllAction extends Action
{
	private static final long serialVersionUID = 883141196636167080L;

	public RuleDebugResumeAllAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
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
		this.system.getRuleManager().getRunningRule(rid).resumeAll();
	}
}
