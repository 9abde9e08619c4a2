/*
 * Adds every init parameter of this filter as a response header before passing the request on. The
 * literal value $CHARSET$ is replaced by Settings.CHARSET, which also becomes the response
 * character encoding. Headers are added rather than set, so the same name from elsewhere is kept
 * alongside.
 */
package wfr.web;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import wfr.util.Settings;

public class ResponseHeaderFilter implements Filter {
	private FilterConfig fc;
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletResponse hrs = (HttpServletResponse)response;
		// The headers are added before the chain runs, so they are in place before any output
		// commits the response.
		Enumeration initParamNames = fc.getInitParameterNames();
		while(initParamNames.hasMoreElements()) {
			String name = (String)initParamNames.nextElement();
			if("$CHARSET$".equals(fc.getInitParameter(name))) {
				hrs.addHeader(name, Settings.CHARSET);
				hrs.setCharacterEncoding(Settings.CHARSET);
			} else {
				hrs.addHeader(name,fc.getInitParameter(name));
			}
		}
		chain.doFilter(request, hrs);
	}

	public void init(FilterConfig filterConfig) {
		// The config is kept for doFilter to read the init parameters on each request.
		fc = filterConfig;
	}

	public void destroy() {
		fc = null;
	}
}
