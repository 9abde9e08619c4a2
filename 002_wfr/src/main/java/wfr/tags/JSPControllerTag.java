package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import wfr.util.Settings;
import wfr.web.actions.JspAction;

/**
 * Crea el controlador que funcionará en todas las páginas HTML incorporando esta etiqueta.
 */
public class JSPControllerTag extends BodyTagSupport {

	// =====================================================================================================
	// JSPCONTROLLERTAG FIELDS
	// =====================================================================================================

	private static final long serialVersionUID	= 6400667157861808478L;

	/**
	 * Indica si la salida de caché es permitida, o no.
	 */
	protected boolean isCacheable						= true;

	/**
	 * Indica si requiere autenticación de un usuario.
	 */
	protected boolean requiresAuthentication			= false;

	/**
	 * Indica si usa un <code>PrintWriter</code> interno : en este caso la salida es la devuelta por el gestor de la p&aacute;gina.
	 */
	protected boolean isInnerPrintWriter				= false;

	/**
	 * Indica si necesita un usuario con permiso de manager, o no.
	 */
	protected boolean requiresManagerUser				= false;

	/**
	 * Indica si ha de mostrar el tiempo de cargue.
	 */
	protected boolean showLoadTime						= true;

	/**
	 * Indica si permite el acceso externo a la aplicaci&oacute;n.
	 */
	protected boolean allowsExternalAccess				= false;

	/**
	 * Permite comprobar la autorizaci&oacute;n del usuario por el formulario, o no.
	 */
	protected boolean checkFormAuthorization			= false;

	/**
	 * Permite comprobar la autorizaci&oacute;n del usuario por la regla, o no.
	 */
	protected boolean checkRuleAuthorization			= false;

	/**
	 * Permite comprobar la autorizaci&oacute;n del usuario por el informe.
	 */
	protected boolean checkReportAuthorization			= false;

	// =====================================================================================================
	// STATIC FIELDS
	// =====================================================================================================

	private static final String CONTENT_TYPE			= "text/html; charset=" + Settings.CHARSET;

	// =====================================================================================================
	// MÉTODOS HEREDADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// Runs on every page carrying this tag. With no attributes set, caching and load time stay
		// on, and authentication and every authorization check stay off.
		HttpServletRequest req		= (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res		= (HttpServletResponse)pageContext.getResponse();

		// The content type is set before the action runs, so it already applies if the action or
		// the exception handler writes the response.
		res.setContentType(CONTENT_TYPE);

		JspAction action			= null;
		try {
			// Every tag attribute is copied onto the action before doAction, so the action sees
			// exactly what the page declared.
			action = new JspAction(req, res, this.pageContext.getServletContext());
			action.setCacheable(isCacheable);
			action.setRequiresAuthentication(requiresAuthentication);
			action.setInnerPrintWriter(isInnerPrintWriter);
			action.setRequiresManagerUser(requiresManagerUser);
			action.setShowLoadTime(showLoadTime);
			action.setAllowsExternalAccess(allowsExternalAccess);
			action.setCheckFormAuthorization(checkFormAuthorization);
			action.setCheckRuleAuthorization(checkRuleAuthorization);
			action.setCheckReportAuthorization(checkReportAuthorization);
			action.doAction();

			// The body is included directly in the page output, without buffering.
			return EVAL_BODY_INCLUDE;
		} catch (Exception ex) {
			// Any failure, including one from the JspAction constructor (when action is still
			// null), goes to the shared controller handler, and the body is skipped.
			try {
				wfr.web.Controller.handleException(req, res, action, ex);
			} catch (Exception logEx) {
				// Only a failure of the handler itself aborts the page as a JspException.
				throw new JspException(logEx);
			}
			return SKIP_BODY;
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doInitBody()
	 */
	public void doInitBody() throws JspException {
		// Only delegates. With EVAL_BODY_INCLUDE returned from doStartTag, the container does not
		// call it.
		super.doInitBody();
	}

	// =====================================================================================================
	// ACCESOR METHODS
	// =====================================================================================================

	/**
	 * @return El atributo.
	 */
	public boolean isCacheable() { return this.isCacheable; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setCacheable(boolean value) { this.isCacheable = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isRequiresAuthentication() { return this.requiresAuthentication; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setRequiresAuthentication(boolean value) { this.requiresAuthentication = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isInnerPrintWriter() { return this.isInnerPrintWriter; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setInnerPrintWriter(boolean value) { this.isInnerPrintWriter = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isRequiresManagerUser() { return this.requiresManagerUser; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setRequiresManagerUser(boolean value) { this.requiresManagerUser = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isShowLoadTime() { return this.showLoadTime; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setShowLoadTime(boolean value) { this.showLoadTime = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isAllowsExternalAccess() { return this.allowsExternalAccess; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setAllowsExternalAccess(boolean value) { this.allowsExternalAccess = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isCheckFormAuthorization() { return this.checkFormAuthorization; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setCheckFormAuthorization(boolean value) { this.checkFormAuthorization = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isCheckRuleAuthorization() { return this.checkRuleAuthorization; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setCheckRuleAuthorization(boolean value) { this.checkRuleAuthorization = value; }

	/**
	 * @return El atributo.
	 */
	public boolean isCheckReportAuthorization() { return this.checkReportAuthorization; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setCheckReportAuthorization(boolean value) { this.checkReportAuthorization = value; }

}
