package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Base for request handlers. doAction reads the protected flags, so a subclass must set them
 * before doAction runs. The subclass supplies execute.
 */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = -5230064406637868652L;

	/** use the print writer for output */
	public static final int PRINT_WRITER = 0;

	/** use the output stream for output */
	public static final int OUTPUT_STREAM = 1;

	/** post method type id */
	public static final int POST_METHOD = 1;

	/** get method type id */
	public static final int GET_METHOD = 2;

	/**
	 * The data connection requested.
	 */
	protected String dataConnection;

	/**
	 * The print writer used for output.
	 */
	protected PrintWriter out;

	/** The form of the system the action will use to execute. */
	protected String form;

	/**
	 * @see wfr.web.Action#PRINT_WRITER the print writer be used for
	 *      output;
	 * @see wfr.web.Action#OUTPUT_STREAM the output stream be used for
	 *      output.
	 */
	protected int outputType = PRINT_WRITER;

	/** the method type in the request */
	protected int methodType = GET_METHOD;

	/** the requested data object. */
	protected WFRData data;

	/** the request object. */
	protected HttpServletRequest request;

	/** the response object. */
	protected HttpServletResponse response;

	/** the session in the request. */
	protected HttpSession session;

	/** localized messages resources */
	protected Resources resources;

	/** the context in the app. */
	protected ServletContext servletContext;

	/**
	 * the output stream used for output.
	 */
	protected OutputStream outputStream;

	/** HTMLInterface object with user informations. */
	protected HTMLInterface htmlInterface;

	/** current system the usuario is loaded */
	protected WFRSystem system;

	/**
	 * the answer to the browser is cacheable.
	 */
	protected boolean isCacheable = true;

	/**
	 * flag to verify if action needs authentication. The default is false.
	 */
	protected boolean requiresAuthentication = false;

	/** the out object is inner print writer. The default is false */
	protected boolean isInnerPrintWriter = false;

	/**
	 * indicate if this action requires the user manager. The default is false.
	 */
	protected boolean requiresManagerUser = false;

	/** Flag to show the load time of the page */
	protected boolean showLoadTime = true;

	/**
	 * Indicate if this action allows logon with user anonymous. The default is
	 * false.
	 */
	protected boolean allowsExternalAccess = false;

	/**
	 * Indicate if this action needs to check if the usuario is authorized to
	 * the requested form. The default is false.
	 */
	protected boolean checkFormAuthorization = false;

	/**
	 * Indicate if this action needs to check if the usuario is authorized to
	 * execute the requested rule. The default is false.
	 */
	protected boolean checkRuleAuthorization = false;

	/**
	 * Indicate if this action needs to check if the usuario is authorized to
	 * the requested report. The default is false.
	 */
	protected boolean checkReportAuthorization = false;

	/**
	 * indicate if execption erros call on parent frame
	 */
	protected boolean callErrorsOnParent = false;

	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		this(request, response, servletContext, true);
	}

	/**
	 * Precondition: request is non-null. When createNewSystem is false and no loaded system is
	 * found, this throws instead of building a new one.
	 */
	public Action(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, boolean createNewSystem) throws Exception {
		this.request = request;
		this.response = response;
		this.session = request.getSession();
		this.servletContext = servletContext;
		// getParameter never returns null, so form and dataConnection are "" when the parameter is
		// absent.
		this.form = getParameter("formID");
		this.dataConnection = getParameter("dataConnection");
		String sys = getParameter("sys");
		// The session key is "WFR" plus the sys parameter. For example, sys=ABC gives "WFRABC",
		// and a missing sys gives "WFR".
		htmlInterface = (HTMLInterface) request.getSession().getAttribute("WFR" + sys);
		if (htmlInterface == null || htmlInterface.getSystem() == null) {
			if (!createNewSystem) {
				throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
			}
			// This constructor builds the new instance but does not store it under the session
			// key.
			htmlInterface = HTMLInterface.getInstance(request);
			htmlInterface.setRemoteAddress(request.getRemoteAddr());
			htmlInterface.setRemoteHost(request.getRemoteHost());
		}
		// The attribute is removed before throwing, so a retry finds no entry and builds a new
		// instance at line 165 when createNewSystem allows it.
		if (htmlInterface.getSystem().isClosed()) {
			request.getSession().removeAttribute("WFR" + sys);
			throw new WFRException(ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}
		// Exposed as a request attribute so that forwarded pages can reach the same instance.
		request.setAttribute("htmlInterface", htmlInterface);
		this.system = htmlInterface.getSystem();
		this.data = htmlInterface.getData();
		this.resources = htmlInterface.getResources();
		// Only an exact "POST" switches the type. Every other HTTP method keeps GET_METHOD.
		if (request.getMethod().equals("POST")) {
			methodType = POST_METHOD;
		}
	}

	/**
	 * execute the action to produce the answer.
	 * 
	 * @throws Exception
	 */
	protected abstract void execute() throws Exception;

	/**
	 * checks the execute the accionments based on the defined the flags.
	 * 
	 * @throws Exception
	 */
	public void doAction() throws Exception {
		// beforeExecute runs before the output is defined and before any check. An override
		// therefore sees out still unset unless setOut was called, and cannot assume a logged-on
		// user.
		beforeExecute();
		_beforeExecute();
		long t1 = 0L;
		if (showLoadTime) {
			t1 = System.currentTimeMillis();
		}
		execute();
		// afterExecute is skipped when execute throws, because nothing here catches or uses
		// finally.
		afterExecute();
	}

	/**
	 * before everything is executed
	 * 
	 * @throws Exception
	 */
	private void _beforeExecute() throws Exception {
		// The output is defined first so that the logon and rule calls in checkAuthorization get a
		// writer. With OUTPUT_STREAM they receive a null out. The cache and CSP headers take
		// effect only while the response is uncommitted.
		defineOutput();
		defineCache();
		defineCSP();
		// Authentication is checked before checkAuthorization, so a forceLogon in the same request
		// cannot satisfy requiresAuthentication.
		checkAuthentication();
		checkAuthorization();
		checkManagerUser();
	}

	/**
	 * execute before all verifications
	 * 
	 * @throws Exception
	 */
	protected void beforeExecute() throws Exception {

	}

	/**
	 * execute after the execute method
	 * 
	 * @throws Exception
	 */
	protected void afterExecute() throws Exception {

	}

	/**
	 * check if the user has permission to access the manager (only the users
	 * with permission manager) must throw the WFRAccessDenied.
	 */
	protected void checkManagerUser() throws WFRAccessDenied {
		if (requiresManagerUser) {
			// This check runs after authorization, so it sees any logon made there.
			checkManager();
		}
	}

	/**
	 * throws WFRAccessDenied if the user is not a manager.
	 * 
	 * @throws WFRAccessDenied
	 */
	protected void checkManager() throws WFRAccessDenied {
		if (!htmlInterface.isManager()) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
		}
	}

	/**
	 * check if there is a logged user to the system.
	 * 
	 * @throws Exception
	 */
	protected void checkAuthentication() throws Exception {
		if (requiresAuthentication) {
			// checkAccess is called only for actions that set requiresAuthentication.
			htmlInterface.checkAccess(true);
		}
	}

	/**
	 * Steps run in this order: forced logon, default logon, form check, rule check, report check,
	 * anonymous access, then a data refresh.
	 */
	protected void checkAuthorization() throws Exception {
		try {
			// forceLogon must be exactly "true", which is case-sensitive. The forced logon happens
			// only when nobody is authenticated, and the rule "Ao Entrar" then runs with empty
			// form data.
			if ("true".equals(getParameter("forceLogon")) && !htmlInterface.isAuthenticated()) {
				htmlInterface.logonSys(this.out, getParameter("user"), getParameter("password"), dataConnection, this.request, this.response, true, false);
				htmlInterface.executeRule(htmlInterface.getSystem(), "Ao Entrar", new WFRFormData(), this.out, this.request, this.response, true);
			}
		} catch (WFRUserNotLogged f) {
			// WFRUserNotLogged from either call is turned into this error. Other exceptions
			// propagate unchanged.
			throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
		}

		/**
		 * authenticate using default login
		 */
		if (htmlInterface.getData() == null && system.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase("False")) {
			// Runs only while no data is loaded and the system property equals "False" in any
			// case. Logs on with the fixed default credentials and no data connection. The
			// property must be non-null, since it is dereferenced.
			htmlInterface.logonSys(this.out, "WEBRUN_DEFAULT", "WEBRUN_DEFAULT", null, this.request, this.response, false, false);
		}

		/** check form authorization */
		if (checkFormAuthorization) {
			// Only the prefix before the first '_' is checked. For example, "ABC_2" gives "ABC",
			// and "ABC" stays unchanged. The field this.form is left unchanged.
			String form = this.form;
			int index = form.indexOf('_');
			if (index != -1) {
				form = form.substring(0, index);
			}
			htmlInterface.checkFormAuthorization(form);
		}

		/** check rule authorization, taking the rule from ruleName, ruleID or rule, in that order. */
		if (checkRuleAuthorization) {
			// If all three parameters are empty, "" is checked. The rule check receives the full
			// form ID, not the prefix.
			String rule = getParameter("ruleName");
			if (rule.length() == 0) {
				rule = getParameter("ruleID");
			}
			if (rule.length() == 0) {
				rule = getParameter("rule");
			}
			htmlInterface.checkRuleAuthorization(rule, this.form);
		}

		/** check report authorization */
		if (checkReportAuthorization) {
			// A missing reportID is checked as "".
			htmlInterface.checkReportAuthorization(getParameter("reportID"));
		}

		/** the action allows external access and the user is not authenticated */
		if (allowsExternalAccess && !htmlInterface.isAuthenticated()) {
			// Reached only when the user is still unauthenticated after the forced and default
			// logons above.
			allowsAnonymousAccess();
		}

		// Re-read because the logons above may have replaced the data captured in the constructor.
		data = htmlInterface.getData();
	}

	/**
	 * search the method type in the url.
	 */
	protected void searchURLMethodType() {
		String pType = getParameter("pType");
		if (Functions.isNumeric(pType)) {
			int pTypeValue = Integer.parseInt(pType.trim());
			// Values other than 1 or 2 leave methodType unchanged.
			if (pTypeValue == GET_METHOD || pTypeValue == POST_METHOD) {
				this.methodType = pTypeValue;
			}
		}
	}

	/**
	 * define the cache of the page
	 */
	protected void defineCache() {
		// With the default isCacheable=true, no cache headers are sent.
		if (!isCacheable) {
			if (Functions.getNoStore()) {
				response.setHeader("Cache-Control", "no-cache, no-store");
			} else {
				response.setHeader("Cache-Control", "no-cache");
			}
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
		}
	}

	/**
	 * define the output (print writer or output stream)
	 */
	protected void defineOutput() throws Exception {
		// A servlet response allows only one of getWriter and getOutputStream; taking one here
		// makes a later call to the other throw IllegalStateException. Any other outputType leaves
		// both out and outputStream unset.
		switch (outputType) {
		case PRINT_WRITER:
			if (isInnerPrintWriter) {
				out = new InnerPrintWriter(response.getWriter());
			} else {
				out = response.getWriter();
			}
			break;
		case OUTPUT_STREAM:
			outputStream = response.getOutputStream();
			break;
		}
	}

	/**
	 * sets the Content-Security-Policy header
	 */
	protected void defineCSP() {
		if (Functions.isCSPEnabled(htmlInterface)) {
			// frame-ancestors 'self' allows the page to be framed only by the same origin.
			response.setHeader("Content-Security-Policy", "frame-ancestors 'self'");
		}
	}

	/**
	 * allows the anonymous access: adjusts the session timeout, connects to the
	 * requested data connection and marks the request as external access.
	 * 
	 * @throws Exception if any error.
	 */
	protected void allowsAnonymousAccess() throws Exception {
		if (session.getMaxInactiveInterval() != htmlInterface.getSessionTime()) {
			// The timeout is written only when it differs from the configured session time.
			session.setMaxInactiveInterval(htmlInterface.getSessionTime());
		}

		htmlInterface.connect(dataConnection);
		// Boolean request attribute that downstream code can read to detect anonymous access.
		request.setAttribute("externalAccess", true);
	}

	/**
	 * reload the parent window.
	 */
	protected void reloadParent(PrintWriter out) {
		out.println("<script type=\"text/javascript\">");
		out.println("parent.location.reload(true);");
		out.println("</script>");
	}

	/**
	 * reload the opener of the parent window and close the parent window.
	 */
	protected void reloadParentOpener(PrintWriter out) {
		reloadParentOpener(out, true);
	}

	/**
	 * reload the opener of the parent window, optionally closing the parent
	 * window.
	 */
	protected void reloadParentOpener(PrintWriter out, boolean close) {
		out.println("<script type=\"text/javascript\">");
		// Requires parent.opener to exist and to define $mainform. In the IE modal case the href
		// is reassigned instead of calling reload().
		out.println("var mainform = parent.opener.$mainform();");
		out.println("if (mainform.IE && mainform.d.n.isModal) {");
		out.println("  parent.opener.location.href = parent.opener.location.href;");
		out.println("} else {");
		out.println("  parent.opener.location.reload();");
		out.println("}");
		if (close) {
			out.println("parent.close();");
		}
		out.println("</script>");
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name.
	 * @return the String value of the parameter.
	 */
	public String getParameter(String parameter) {
		// Never returns null: a missing parameter yields "".
		return request.getParameter(parameter) == null ? "" : request.getParameter(parameter);
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name
	 * @return the String value of the parameter.
	 */
	protected String getTrimParameter(String parameter) {
		return getParameter(parameter).trim();
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name
	 * @return the int value of the parameter.
	 */
	protected int getIntegerParameter(String parameter) {
		String value = getParameter(parameter);
		// A blank value gives 0, and " 42 " gives 42. A non-integer such as "4.5" throws
		// NumberFormatException.
		return (value == null || value.trim().length() == 0) ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name
	 * @return the float value of the parameter.
	 */
	protected float getFloatParameter(String parameter) {
		String value = getParameter(parameter);
		// A blank value gives 0. An unparsable value throws NumberFormatException.
		return (value == null || value.trim().length() == 0) ? 0F : Float.parseFloat(value.trim());
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name
	 * @return the double value of the parameter.
	 */
	protected double getDoubleParameter(String parameter) {
		String value = getParameter(parameter);
		// A blank value gives 0. An unparsable value throws NumberFormatException.
		return (value == null || value.trim().length() == 0) ? 0D : Double.parseDouble(value.trim());
	}

	/**
	 * get the parameter of the request.
	 * 
	 * @param parameter the parameter name
	 * @return the boolean value of the parameter.
	 */
	protected boolean getBooleanParameter(String parameter) {
		String value = getParameter(parameter);
		return Functions.stringToBoolean(value);
	}

	/**
	 * do the service (forward) to the pageRequisitada.
	 * 
	 * @param pageRequisitada the path of the pageRequisitada.
	 * @throws ServletException if the was any error processing the servlet
	 *                          (dispacher)
	 * @throws IOException      if any other error occours.
	 */
	protected void forward(String pageRequisitada) throws ServletException, IOException {
		RequestDispatcher rd = request.getRequestDispatcher(pageRequisitada);
		// Forwarding a committed response throws IllegalStateException. After this returns, the
		// caller should not write further output.
		rd.forward(request, response);
	}

	/**
	 * redirect the response to the pageRequisitada.
	 * 
	 * @param pageRequisitada the path of the pageRequisitada.
	 * @throws IOException if any other error occours.
	 */
	protected void sendRedirect(String pageRequisitada) throws IOException {
		response.sendRedirect(pageRequisitada);
	}

	/**
	 * returns true if the servlet is handling a GET method type request.
	 */
	protected boolean isGetMethod() {
		boolean forceGetResponse = false;
		// getParameter never returns null, so this always parses. Only "true", in any case, forces
		// GET.
		if (getParameter("forceGetResponse") != null) {
			forceGetResponse = Boolean.parseBoolean(getParameter("forceGetResponse"));
		}
		// With forceGetResponse, a POST request makes both isGetMethod and isPostMethod return
		// true.
		return methodType == GET_METHOD || forceGetResponse;
	}

	/**
	 * returns true if the servlet is handling a POST method type request.
	 */
	protected boolean isPostMethod() {
		return methodType == POST_METHOD;
	}

	public PrintWriter getOut() {
		return out;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	public void setHtmlInterface(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}

	public WFRData getData() {
		return data;
	}

	public void setData(WFRData data) {
		this.data = data;
	}

	public WFRSystem getSystem() {
		return system;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public int getMethodType() {
		return methodType;
	}

	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresAuthentication(boolean requresAuthentication) {
		this.requiresAuthentication = requresAuthentication;
	}

	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}

	public void setInnerPrintWriter(boolean pIsInnerPrintWriter) {
		isInnerPrintWriter = pIsInnerPrintWriter;
	}

	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;
	}

	public int getOutputType() {
		return outputType;
	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}

	public boolean isShowLoadTime() {
		return showLoadTime;
	}

	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}

	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	public void setAllowsExternalAccess(boolean allowsExternalAccess) {
		this.allowsExternalAccess = allowsExternalAccess;
	}

	public boolean isCheckFormAuthorization() {
		return checkFormAuthorization;
	}

	public void setCheckFormAuthorization(boolean checkFormAuthorization) {
		this.checkFormAuthorization = checkFormAuthorization;
	}

	public boolean isCheckRuleAuthorization() {
		return checkRuleAuthorization;
	}

	public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
		this.checkRuleAuthorization = checkRuleAuthorization;
	}

	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}

	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}

	public boolean shouldCallErrorsOnParent() {
		return callErrorsOnParent;
	}

	public boolean setCallErrorsOnParent(boolean callErrorsOnParent) {
		// Returns the value just assigned.
		return this.callErrorsOnParent = callErrorsOnParent;
	}

	public void setOut(PrintWriter out) {
		this.out = out;
	}

}
