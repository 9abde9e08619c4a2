/*
 * Wraps every request in a per-request context. It sets the charset, publishes the request and
 * response in HTMLInterface thread-locals, loads locale resources, and attaches the session's
 * HTMLInterface for the "sys" parameter. It then passes the request on, either as is or wrapped in
 * WebrunXSSRequestWrapper, according to the security settings and the system's reloadable flag.
 * Its finally block ends the interface's work, closes any WFRData that was registered in a request
 * attribute, and invalidates the session on logout or unload unless sessions are shared.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class ContextFilter implements Filter {

   private static final Logger logger = Logger.getLogger(ContextFilter.class);
   /**
    * Static, so once any request has loaded the context and locale, later requests only call
    * Resources.getInstance(request).
    */
   private static boolean contextLoaded = false;

   public void destroy() {
   }

   public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest)req;
      HttpServletResponse resp = (HttpServletResponse) response;
      // Must run before any getParameter call, since the encoding only affects parameters parsed
      // after it is set.
      req.setCharacterEncoding(Settings.CHARSET);
      String sys = req.getParameter("sys");
      // Logout is action=logout in any case; onunload must be "true" in any case.
      Boolean logout = req.getParameter("action") != null && req.getParameter("action").equalsIgnoreCase("logout");
      Boolean onUnload = req.getParameter("onunload") != null && req.getParameter("onunload").equalsIgnoreCase("true");
      Boolean sessaoCompartilhada = WFRConfig.config().getBoolean("Legado", "SessaoCompartilhada");
      boolean reloadable = true;

      HTMLInterface.CURRENT_REQUEST.set(request);
      HTMLInterface.CURRENT_RESPONSE.set(resp);

		if (Functions.stringToBoolean(WFRConfig.config().get("Sessao", "MostrarRequisicoes"))) {
			try {
				System.out.println(Functions.getURLTotal(request));
			} catch (Exception e) {
				logger.error(e);
			}
		}

      HTMLInterface htmli = null;      

      try {
     		if (!contextLoaded) {
     			wfr.util.WFRConfig.setContext( request.getSession().getServletContext(), request );
     			// Locale comes from the WebrunLocale cookie, or from Sessao/DefaultLocale when the
     			// cookie is absent or blank.
     			String localeStr = Functions.getCookie(request, "WebrunLocale");
     			if (localeStr == null || localeStr.trim().length() == 0) {
     				localeStr = WFRConfig.config().get("Sessao", "DefaultLocale");
     			}
     			Resources.getInstance(request, localeStr);
     			contextLoaded = true;
     		} else {
     			Resources.getInstance(request);
     		}

         String securityVersion = WFRConfig.config().get("PropriedadesAvancadas", "VersaoSeguranca");
         boolean disableScriptInResponse = WFRConfig.config().getBoolean("PropriedadesAvancadas", "DesabilitarScriptNaResposta");
			boolean callerIsSystem = false;
			boolean callerIsSystemInMakeRide = Boolean.valueOf(request.getHeader("frommakeride"));

         // Starts as reloadable only when the security version is not "1" and scripts in responses
         // are not disabled.
         if (!securityVersion.equals("1") && !disableScriptInResponse) {
         	reloadable = true;
         } else {
         	reloadable = false;
         }

         if (sys != null && sys.length() > 0) {
            // The session key is "WFR" plus sys, e.g. sys=ABC reads "WFRABC"; a found interface
            // with a system overrides reloadable with that system's own flag.
            htmli = (HTMLInterface)request.getSession().getAttribute("WFR" + sys);
            if (htmli != null) {
               reloadable = htmli.getSystem() != null ? htmli.getSystem().isReloadable() : reloadable;
               req.setAttribute("Interface", htmli);
               // Paired with endWork in the finally block, which runs even if the chain throws.
               htmli.beginWork(request);
            } else{
            	// With no bound interface, or with no sys parameter, the caller counts as the
            	// system itself, and the wrapper is told so.
            	callerIsSystem = true;
            }
         } else {
         	callerIsSystem = true;
         }

         if (securityVersion.equals("1")) {
         	// Under security version 1, any servlet path starting with /Upload/ gets 403 and never
         	// reaches the chain.
         	if (request.getServletPath().matches("^/Upload/.*")) {
         		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
         	} else {
         		// só proteger com o filtro a página se:
         		// - não puder ser recarregável
         		// - não ter sido chamada do makeride e ter sido feito por outro sistema
         		if (!reloadable && !callerIsSystemInMakeRide) {
         			chain.doFilter(new WebrunXSSRequestWrapper((HttpServletRequest) req, callerIsSystem), resp);
         		} else {
         			chain.doFilter(req, response);
         		}
         	}
         } else {
         	// só proteger com o filtro a página se:
         	// - não puder ser recarregável
         	// - não ter sido chamada do makeride e ter sido feito por outro sistema
         	if (!reloadable && !callerIsSystemInMakeRide) {
         		chain.doFilter(new WebrunXSSRequestWrapper((HttpServletRequest) req, callerIsSystem), resp);
         	} else {
         		chain.doFilter(req, response);
         	}
         }

      } finally {
         try {
            if (htmli != null) {
               // Errors from endWork are logged only, so the connection close and session
               // invalidation below still run.
               htmli.endWork(request);
            }
         } catch (Exception e) {
            logger.error(e);
         }
     
         // Code further down may store a WFRData under this attribute, and it is closed once the
         // response is done.
         if (req.getAttribute("WEBRUN_CLOSE_DATA_CONNECTION") != null) {
            ((WFRData)req.getAttribute("WEBRUN_CLOSE_DATA_CONNECTION")).close();
         }
         
         // A shared session (Legado/SessaoCompartilhada) is never invalidated here, even on
         // logout.
         if (!sessaoCompartilhada && (logout || onUnload)) {
        	 request.getSession().invalidate();
         }
      }
   }

   public void init(FilterConfig config) throws ServletException {
   }
}
