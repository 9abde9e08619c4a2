/*
 * Reads a variable name, a value, a "global" flag and an action ("set", "get" or "remove") from
 * the request. It applies them either to this request's HTTP session or, when global is true, to
 * the global session store through WFRRule. Each branch yields the value the attribute held before
 * the operation or, for "get", its current value. That value goes back to the browser as a
 * JavaScript literal: bare null, or a quoted, escaped string.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.util.Functions;
import wfr.web.Action;

/**
 * Operação que permite modificar variaveis em sessão.
 */
public class SessionManagerAction extends Action {

	private static final long serialVersionUID = 3003960214254188879L;

	public SessionManagerAction(HttpServletRequest request, HttpServletResponse response, ServletContext sc)
			throws Exception {
		super(request, response, sc);
	}

	@Override
	protected void beforeExecute() throws Exception {
		// The request method is looked up first so that only GET requests switch to the inner
		// print writer and turn caching off; other methods keep the base-class defaults.
		this.searchURLMethodType();
		if (this.isGetMethod()) {
			this.isInnerPrintWriter = true;
			this.isCacheable = false;
		}
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
	}

	@Override
	protected void execute() throws Exception {

		// The base class is told not to require authentication, so this check is what rejects
		// anonymous users, and it also rejects every user when the system runs security version 1.
		if (this.system.isSecurityVersion1() || !this.htmlInterface.isAuthenticated()) {
			throw new WFRException(ExceptionMessage.ERROR_SYSTEM_ACCESS_DENIED);
		}

		Variant name = VariantPool.get(this.request.getParameter("nome"));
		Variant value = VariantPool.get(this.request.getParameter("valor"));
		boolean global = this.getBooleanParameter("global");
		String action = this.getTrimParameter("acao");

		Object result = null;

		// An absent or unrecognized action matches no branch, leaves result null and makes the
		// response "null".
		if ("set".equals(action)) {

			if (global)
				result = WFRRule.setGlobalSessionAttribute(name, value);
			else {
				// The old value is read before it is overwritten so the caller gets back what was
				// replaced.
				result = this.request.getSession().getAttribute(name.getString());
				this.request.getSession().setAttribute(name.getString(), value.getObject());
			}

		} else if ("get".equals(action)) {

			if (global)
				result = WFRRule.getGlobalSessionAttribute(name);
			else
				result = this.request.getSession().getAttribute(name.getString());

		} else if ("remove".equals(action)) {

			if (global)
				result = WFRRule.removeGlobalSessionAttribute(name);
			else {
				result = this.request.getSession().getAttribute(name.getString());
				this.request.getSession().removeAttribute(name.getString());
			}
		}

		// The value is printed through toString, so an Integer 5 stored in the session comes back
		// as the quoted string "5", not as a number.
		if (result == null)
			this.out.print("null");
		else
			this.out.print("\"" + Functions.stringToJs(result.toString()) + "\"");
	}

}
