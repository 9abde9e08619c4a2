/*
 * Streams a stored field value, such as an image, for the row of the data source named by src.
 * That row is identified by the pkeys and values parameters, both split on ';'. Access is checked
 * before HTMLInterface.writeStream writes the response.
 */
package wfr.web;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.WebrunException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Resources;

public class GetImage extends HttpServlet {

    private static final long serialVersionUID = -1597007947583179496L;

    public void init() throws ServletException {}

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	List pKeys = Functions.stringToList(Functions.fromISOtoBASE(request.getParameter("pkeys")), ";");
    	List values = Functions.stringToList(Functions.fromISOtoBASE(request.getParameter("values")), ";");

    	String dataSource = Functions.fromISOtoBASE(request.getParameter("src"));
    	String field = request.getParameter("field");

    	HTMLInterface htmlInterface = null;
		try {
			htmlInterface = HTMLInterface.getInstance(request); 
			htmlInterface.checkAccess(true);
			
			htmlInterface.writeStream(dataSource, field, pKeys, values, response, this.getServletContext());
		} catch (Exception e) {
			if(Functions.isDebugMode()) {
				e.printStackTrace(response.getWriter());
			} else if (e instanceof WebrunException) {
				response.getWriter().println(((WebrunException)e).getShowMessage(Resources.getThreadResources()));
			} else {
				throw new ServletException(e);
			}
		}
    }

    public void destroy() {}
}
