/*
 * Guards admin pages. It keeps one HTMLAdminInterface per session under the attribute "WFRAdmin"
 * and exposes it to the page as the page attribute "interface". When requiresAuthentication is
 * true (the default), it asks the interface to check access. On any failure it logs against the
 * system named by the "sys" parameter. A not-logged-in failure draws a logon form through the
 * interface; any other failure forwards to the 403 error page.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Crea el controlador que funcionará en todas las páginas HTML incorporando esta etiqueta.
 */
public class JSPAdminControllerTag extends SimpleTagSupport {

	// =====================================================================================================
	// STATIC FIELDS
	// =====================================================================================================

	private static final Logger logger = Logger.getLogger(JSPAdminControllerTag.class);

	// =====================================================================================================
	// JSPCONTROLLERTAG FIELDS
	// =====================================================================================================

	/**
	 * Indica si requiere autenticación de un usuario.
	 */
	private Boolean requiresAuthentication	= true;

	// =====================================================================================================
	// MÉTODOS HEREDADOS
	// =====================================================================================================

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
	 */
	public void doTag() throws JspException, IOException {

		PageContext context						= (PageContext)getJspContext();
		HttpServletRequest req					= (HttpServletRequest)context.getRequest();
		HttpServletResponse res					= (HttpServletResponse)context.getResponse();
		// The response writer is taken up front because the logon form in the failure path writes
		// to it, not to the JSP out.
		java.io.PrintWriter pw					= res.getWriter();
		Resources resources						= Resources.getInstance(req);
		// The configuration is set from this request before the admin interface is looked up or
		// created.
		wfr.util.WFRConfig.setContext(context.getServletContext(), req);
		HTMLAdminInterface htmlAdminInterface	= null;
		try {
			// The first request in a session creates and stores the interface, and later requests
			// reuse it. An attribute of another type throws ClassCastException and ends in the 403
			// forward.
			htmlAdminInterface = (HTMLAdminInterface) req.getSession().getAttribute("WFRAdmin");
			if (htmlAdminInterface == null) {
				htmlAdminInterface = new HTMLAdminInterface(resources);
				req.getSession().setAttribute("WFRAdmin", htmlAdminInterface);
			}

			// Page scope lets the rest of this page reach the same interface instance.
			context.setAttribute("interface", htmlAdminInterface);

			if (requiresAuthentication)
				htmlAdminInterface.checkJSPAccess(context.getOut());

		} catch (Exception ex) {
			// "GER" is used only when the parameter is absent; an empty value is kept as it is.
			String system		= req.getParameter("sys");
			if (system == null)
				system = "GER";
			logger.error("SYSTEM", system, ex);
			try {
				try {
					// The exception is rethrown only so the catches below can branch on its type.
					throw ex;
				} catch (wfr.exceptions.WFRUserNotLogged ue) {
					logger.error("SYSTEM", system, ue);
					try {
						// If the failure happened before the interface existed, no logon is
						// written.
						if (htmlAdminInterface != null)
							htmlAdminInterface.designLogon(pw, system, ue);
					} catch (Exception rdi) {
						logger.error("SYSTEM", system, rdi);
					}
				} catch (Exception logEx) {
					// The forward target is /errors/403 plus the configured page extension. A
					// ServletException from the forward is logged by the outer catch, while an
					// IOException leaves doTag.
					req.getRequestDispatcher("/errors/403" + wfr.util.Settings.PAGES_EXTENSION).forward(req, res);
					logger.error("SYSTEM", system, logEx);
				}
			} catch (ServletException se) {
				logger.error("SYSTEM", system, se);
			}
		}
	}

	// =====================================================================================================
	// ACCESOR METHODS
	// =====================================================================================================

	/**
	 * @return El atributo.
	 */
	public Boolean getRequiresAuthentication() { return this.requiresAuthentication; }

	/**
	 * @param value El atributo a establecer.
	 */
	public void setRequiresAuthentication(Boolean value) { this.requiresAuthentication = value; }

}
