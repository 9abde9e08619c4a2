/*
 * Front controller servlet for the actions. GET and POST both go to process, which turns the
 * servlet path into an action key and validates that key. It then lets an "action" parameter
 * replace the key before building the action through ActionFactory and running it. Any Throwable
 * goes to handleException, which picks a writer and handles SQL errors first. It then rethrows so
 * that typed catch clauses write the fitting script or HTML response and log the error. TRACE and
 * OPTIONS requests can be turned off through Sessao settings, in which case they fail with a
 * localized ServletException.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRRuleStopException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.Variant;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRLoader;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class Controller extends HttpServlet {

	private static final long serialVersionUID = 3956319911221254389L;
	private static final Logger logger = Logger.getLogger(Controller.class);

	/**
	 * Static, so the configured buffer size is applied only to the first response this servlet
	 * handles; a value of -1 leaves the container default.
	 */
	private static boolean first = true;
	private static final String CONTENT_TYPE = "text/html; charset=" + Settings.CHARSET;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		process(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		process(req, resp);
	}
	
	@Override
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String disableTrace = WFRConfig.config().get("Sessao", "DesabilitarRequisicoesTrace");
		if (Functions.stringToBoolean(disableTrace)) {
			// Disable TRACE method.
			String message = Resources.getInstance( req ).getString( ExceptionMessage.ERROR_TRACE_REQUEST_NOT_ALLOWED );
			throw new ServletException(message);
		}
		super.doTrace(req, resp);
	}

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String disableOption = WFRConfig.config().get("Sessao", "DesabilitarRequisicoesOptions");
		if (Functions.stringToBoolean(disableOption)) {
			// Disable OPTIONS method.
			String message = Resources.getInstance( req ).getString( ExceptionMessage.ERROR_OPTIONS_REQUEST_NOT_ALLOWED );
			throw new ServletException(message);
		}
		super.doOptions(req, resp);
	}

	public void process( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
		resp.setContentType( CONTENT_TYPE );
		WFRConfig.setContext( getServletContext(), req );

		if (first){
			if (WFRConfig.config().getInt("Sessao", "BufferSize") != -1) { 
				resp.setBufferSize( WFRConfig.config().getInt("Sessao", "BufferSize") );
			}		
			first = false;
		}

		Action action=null;

		try {
			// Every ".do" and "Action.aspx" is removed after the leading slash, e.g.
			// "/saveAction.aspx" gives "save" and "/list.do" gives "list".
			String key = req.getServletPath().substring(1).replace( ".do", "" ).replace("Action.aspx", "");
			ActionFactory.validateAction(req, resp, getServletContext(), key);
			// Validation above always uses the path key; a non-empty action parameter then
			// replaces it for the lookup only.
			key = req.getParameter("action");
			if (key==null || key.length() == 0) {
				key = req.getServletPath().substring(1).replace(".do", "").replace("Action.aspx", "");
			}
			action = ActionFactory.getAction( req, resp, getServletContext(), key );
			action.doAction();	
		} catch (Throwable e) {
			Throwable causeOuThrowable = e;
			if ( !( Functions.isDotNetPlatform() && causeOuThrowable instanceof ThreadDeath ) ) { 
				// Se não for o método super.stop() no .net 
				if (causeOuThrowable instanceof InvocationTargetException) {
					InvocationTargetException invocationTargetException = (InvocationTargetException) causeOuThrowable;
					Throwable cause = invocationTargetException.getCause();
					if (causeOuThrowable != null && cause instanceof Exception) {
						causeOuThrowable = cause;
					}
				}
				try {
					handleException(req, resp, action, causeOuThrowable);
				} catch (Exception e2) {
					// A failure while writing the error response is only printed, and nothing more
					// is sent.
					e2.printStackTrace();
				}
			}
		} 
	}

	/**
	 * Usado para dizer para o usuário que uma exception SQLException não tratada ocorreu no sistema.
	 */
	private static SQLException checkSQLException(SQLException e, WFRSystem system) {
		// A non-blank GeneralSQLExceptionMessage replaces the database message shown to the user;
		// a blank one keeps the original exception.
		String message = system.getAdvancedProperty("GeneralSQLExceptionMessage");
		if (message.trim().length() > 0) {
			return new SQLException( message );	
		} else {
			return e;
		}
	}

	/**
	 * Runs the rule named in Fluxo:TratarErroSQL on the action's own system and connection, with
	 * out as the output, so the rule writes the response.
	 */
	private static void callRuleSQLException(HttpServletRequest req, HttpServletResponse resp, Action action, PrintWriter out, Throwable ex) throws Exception {
		WFRSystem system = action.getSystem();
		String ruleName = system.getAdvancedProperty("Fluxo:TratarErroSQL");
		WFRData data = action.getData();
		WFRRuleClient ruleClient = new WFRRuleClient( system, data, out, req );
		system.getRuleManager().getRuleClass( ruleName, ruleClient, data.connection(), null, action.getHtmlInterface().isDevelopmentMode() )
				.execute( new Variant(ex.getMessage()) ); // argumento é a mensagem de erro detalhada
	}

	public static void handleException( HttpServletRequest req, HttpServletResponse response, Action action, Throwable ex ) throws Exception {
		// With no action, both are null and only request-level resources are available.
		HTMLInterface htmlInterface = action != null ? action.getHtmlInterface() : null;
		ApplicationResources applicationResources = htmlInterface != null ? htmlInterface.getSystem().getApplicationResources() : null;
		Resources resources = Resources.getInstance( req );
		String sys = req.getParameter("sys");

		PrintWriter out = null;

		// The action's writer is preferred so that error output follows whatever the action
		// already wrote; if getWriter fails, the failure is logged and out stays null.
		if (action != null && action.getOut() != null) {
			out = action.getOut();
		} else {
			try {
				out = response.getWriter();
			}
			catch ( Exception ex1 ) {
				logger.error("SYSTEM", "GER", ex1);
			}
		}

		// Apart from an SQLException handled by the configured rule, this block always throws, so
		// the catch clauses below choose the response by exception type.
		try {
			if (ex instanceof SQLException) {
				if (action != null && action.getSystem() != null) {
					if (action.getSystem().getAdvancedProperty("Fluxo:TratarErroSQL").trim().length() > 0) {
						callRuleSQLException(req, response, action, out, ex);
					} else {
						throw checkSQLException( (SQLException)ex, action.getSystem() );
					}
				} else {
					throw ex;
				}
			} else {
				throw ex;
			}
		} catch (WFRMustChangePassword e) {
			// The message is stored under a key that is sent to the client, so the opened page can
			// fetch it.
			String key = WFRLoader.errorMessagesManager.put( e.getShowMessage(resources) );
			String formCode = null;
			// The password form comes from the FORMULARIO_DE_SENHA property, otherwise from the
			// FormularioDeSenha advanced property; an empty value or "0" means none, and
			// openWFRPassword2 is used instead.
			String tempPasswordForm = action.getSystem().getProperty( ComponentProperty.FORMULARIO_DE_SENHA );
			if (tempPasswordForm.length() > 0 && !tempPasswordForm.equals("0")) {
				formCode = action.getSystem().getProperty( ComponentProperty.FORMULARIO_DE_SENHA );
			} else {
				tempPasswordForm = action.getSystem().getAdvancedProperty("FormularioDeSenha");
				if (tempPasswordForm.length() > 0 && !tempPasswordForm.equals("0")) {
					formCode = action.getSystem().getAdvancedProperty("FormularioDeSenha");
				}
			}

			out.println( "<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>" );
			out.println( "<script type=\"text/javascript\">" );
			if (formCode == null) {
				out.println( "openWFRPassword2('" + Functions.stringToJs(sys) + "', '" + key + "')" );
			} else {
				try {
					out.println( HTMLForm.getFormOpenCommand( action.getSystem().getForm(formCode, action.getHtmlInterface().getData().connection() ), "" ) );
				} catch (Exception e2) { 
					logger.error(action.getHtmlInterface().getUser(), action.getSystem().getCode(), e2);
				}
			}
			out.println( "</script>" );

			if ( action != null ) { logger.error(htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e ); }

		} catch (WFRSystemExpired e) {
			// For an expired system, writes the legacy message and the message scripts; when a
			// serial form exists, the user gets an alert and the top frame is sent to that form.
			out.println( Functions.legacyMessage() );
			out.println(Functions.showMessageConfig(action != null ? action.getSystem() : null));
			out.println( "<script type=\"text/javascript\" src=\"" + JS.getPath("wfr.js") + "\"></script>" );
			out.println( "<script type=\"text/javascript\" src=\"" + JS.getPath("components/sweetalert/sweetalert.min.js") + "\"></script>" );
			out.println("<script type=\"text/javascript\" src=\"" + JS.getPath("components/HTMLMessage.js") + "\"></script>");
			if (action.getSystem().getSerialForm() != null){                           
				String key = WFRLoader.errorMessagesManager.put( e.getShowMessage(resources) );        
				try {
					if (action.dataConnection != null && action.dataConnection.length() > 0){
						htmlInterface.connect(action.dataConnection);
					}
					HTMLForm htmlForm = new HTMLForm(htmlInterface, htmlInterface.getSystem(), htmlInterface.getSystem().getSerialForm().getCodeStr(), htmlInterface.getData(), out, true, true, req);
					out.println( "<script type=\"text/javascript\">" ); 				
					out.println( "alert('" + Functions.stringToJs(e.getShowMessage(resources)) + "');" );
					// E.g. "form" + PAGES_EXTENSION +
					// "?sys=X&action=openform&formID=N&msgKey=K&entityName=E", with sys and the
					// entity name escaped for JavaScript.
					out.println( "top.location = 'form" + Settings.PAGES_EXTENSION + "?sys=" + Functions.stringToJs(sys) + "&action=openform&formID=" + htmlForm.getWFRForm().getCode() + "&msgKey=" + key + "&entityName=" + Functions.stringToJs(e.getEntityName()) + "';" );
					out.println( "</script>" );
				} catch (Exception eh) {
					logger.error(action.getHtmlInterface().getUser(), action.getSystem().getCode(), e);
				}        
			}

			if ( action != null ) {
				logger.error( htmlInterface == null ? "SYSTEM" : htmlInterface.getUser(), sys, e.getMessage() == null ? "Erro não especificado" : e.getMessage(), e );
			}

		} catch (WFRUserNotLogged e) {
			if ( action != null ) {
				// With the manager in use, the error is sent as an interactionError call, prefixed
				// with "parent." when errors belong to the parent frame; otherwise the logon page
				// is drawn.
				if ( WFRConfig.config().getBoolean("WebrunManager", "UseWebrunManager") ) {
					// The stack trace is included only in debug mode, and is otherwise an empty
					// string.
					String debugStack = Functions.isDebugMode() ? Functions.stringToJs(Functions.getStackTrace(e, resources)) : "";
					if ( action.shouldCallErrorsOnParent() ) {
						out.print( "parent." );
					}

					out.println("interactionError('" + Functions.stringToJs(e.getShowMessage(resources)) +"', null, null, null, '" + debugStack + "');");
				} else {
					htmlInterface.designLogon( out, req, e, resources );
				}
			}
		} catch (WFRRuleStopException e) {
			// A rule stop is only logged, and nothing is written to the client.
			if ( action != null ) {
				logger.error( htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e );
			}

		} catch (WFRCompileException e) {
			if ( action != null ) {
				logger.error( htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e );
				// The logon page is redrawn only for users who are not authenticated.
				if ( !htmlInterface.isAuthenticated() ) {
					htmlInterface.designLogon( out, req, e, resources, htmlInterface.getUser() );
				}
			} else {
				Functions.formatFinalException( e, out, response, resources, null, applicationResources );
			}
		} catch (Throwable e) {
			if ( action != null ) {
				WFRForm form = null;

				try {
					// If the form lookup fails, form stays null and the error is formatted without
					// form context.
					form = action.htmlInterface.getSystem().getForm( action.getForm(), action.getData().connection() );
				} catch (Exception e2) { }
				Functions.formatFinalException( e, out, response, resources, form, applicationResources, action.shouldCallErrorsOnParent() );
				logger.error( htmlInterface == null ? "SYSTEM" : htmlInterface.getUser(), sys, e.getMessage() == null ? "Erro não especificado" : e.getMessage(), e );
			} else {
				// With no action there is no form and no parent-frame call, so only the exception
				// and resources are used.
				Functions.formatFinalException( e, out, response, resources, null, applicationResources );
			}
		}
	}
}
