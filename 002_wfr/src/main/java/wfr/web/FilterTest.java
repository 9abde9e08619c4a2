package wfr.web;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.util.WFRConfig;

/**
 * Servlet Filter implementation class FilterTest
 */
public class FilterTest implements Filter {

	private FilterConfig fc;
	
    /**
     * Default constructor. 
     */
    public FilterTest() {
    }

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		fc = null;
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse res = (HttpServletResponse) response;
		HttpServletRequest req = (HttpServletRequest) request;

		// Cada parametro de inicializacao do filtro vira um cabecalho da resposta
		Enumeration<?> headerNames = fc.getInitParameterNames();
		while( headerNames.hasMoreElements() ){
			
			String headerName = (String) headerNames.nextElement();
			res.addHeader(headerName,fc.getInitParameter(headerName));
		}

		URL url = new URL(URLDecoder.decode(req.getRequestURL().toString(),"UTF-8"));
		String cacheDir = WFRConfig.dir()+File.separatorChar+"cacheCompressed";
		File f = new File(cacheDir+File.separatorChar+url.getPath());
		File d = new File(f.getParent());
		d.mkdirs();

		chain.doFilter(request, res);
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig fConfig) {
		fc = fConfig;
	}
	
	
}
