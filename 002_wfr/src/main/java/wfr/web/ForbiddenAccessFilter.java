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

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

/**
 * Filtro que nega o acesso com o erro 403.
 */
public class ForbiddenAccessFilter implements Filter {
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
	    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, 
	            Resources.getInstance((HttpServletRequest) request).getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
	}
	
	/**
	 * Destroy
	 */
	public void destroy() {
	}
	
	/**
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
	}

}
