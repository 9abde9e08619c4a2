/*
 * Adds configured headers to every response that passes through. When a non-empty locale parameter
 * is present, it serves a localized copy of the requested file instead of continuing the chain.
 * Each init parameter of the filter becomes a response header of the same name. The localized copy
 * is looked up in a subfolder named after the locale, next to the requested file under
 * WFRConfig.dir(). If that copy is missing, the original file is served.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Filtro que adiciona os cabeçalhos configurados na resposta e encaminha
 * o recurso pedido para a versão do idioma informado em "locale".
 */
public class ImageFilter implements Filter {

	private FilterConfig filterConfig = null;

	public void init(FilterConfig configuration) throws ServletException {
		filterConfig = configuration;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Runs before the locale check, so the headers are added whether or not the request is
		// forwarded.
		Enumeration headerNames = filterConfig.getInitParameterNames();
		
		while(headerNames.hasMoreElements()){
			String headerName = (String) headerNames.nextElement();
			httpResponse.addHeader(headerName, filterConfig.getInitParameter(headerName));			
		}
		
		if (httpRequest.getQueryString() != null && 
				httpRequest.getParameter("locale") != null && httpRequest.getParameter("locale").length() > 0) {			
			// Uses the path info when the servlet path is empty, as with a mapping that matches
			// all paths.
			String path = (httpRequest.getServletPath()==null||httpRequest.getServletPath().length()==0?httpRequest.getPathInfo():httpRequest.getServletPath());
			File filterFile = new File(WFRConfig.dir() + File.separator + path);
			File parentDir = filterFile.getParentFile();

			// On servers whose info starts with Oracle Containers, the file is written through
			// Functions.forwardResource instead of a RequestDispatcher forward.
			boolean server = filterConfig.getServletContext().getServerInfo().startsWith("Oracle Containers");
			String serverPath = "";
		
			String idiom = httpRequest.getParameter("locale");

			// Example: /images/logo.gif?locale=en looks for images/en/logo.gif under the config
			// directory and, if it is a file, forwards to the relative path en/logo.gif?locale=en.
			File locFile = new File(parentDir, idiom);
			if (locFile.exists() && locFile.isDirectory() ) {
				File localeFile = new File(locFile, filterFile.getName());
				if (localeFile.exists() && localeFile.isFile() ) {
					serverPath = idiom + '/' + filterFile.getName();
					
					if (server) {
						try {
							Functions.forwardResource(httpRequest, httpResponse, localeFile);							
						} catch (Exception e) {
							throw new ServletException(e);
						}
					} else {
						httpRequest.getRequestDispatcher(serverPath + "?locale=" + idiom).forward(httpRequest, httpResponse);					
					}
					return;
				}
			}
			
			if (server) {
				try {
					Functions.forwardResource(httpRequest, httpResponse, filterFile);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			} else {
				// Falls back to the original file name, still with the locale parameter, and
				// returns without calling the chain.
				httpRequest.getRequestDispatcher(filterFile.getName() + "?locale=" + idiom).forward(httpRequest, httpResponse);				
			}
			return;
		}
		chain.doFilter(request, response);
	}

	public void destroy() {
		filterConfig = null;
	}
}
