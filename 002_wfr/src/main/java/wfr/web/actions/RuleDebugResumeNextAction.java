/*
 * Lets a running rule, chosen by the integer rid parameter, go on to its next stop through
 * resumeNext. It needs an authenticated user and writes nothing to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * RuleDebugResumeNext: Resume a proxima stop de uma regra
 */
public class RuleDebugResumeNextAction extends Action
{
	private static final long serialVersionUID = -525425927327840127L;

	public RuleDebugResumeNextAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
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
		this.system.getRuleManager().getRunningRule(rid).resumeNext();
	}
}
