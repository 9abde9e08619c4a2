package wfr.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class GetRTM extends HttpServlet {

    private static final long serialVersionUID = -1597007947583179496L;

    public void init() throws ServletException {}

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	HTMLInterface htmlInterface = null;
		try {
			String sys = request.getParameter("sys");
			htmlInterface = (HTMLInterface) request.getSession().getAttribute("WFR"+sys);
			if(htmlInterface == null) {
				htmlInterface = HTMLInterface.getInstance(request);
			}
			if(Functions.stringToBoolean(htmlInterface.getSystem().getAdvancedProperty("Seguranca:Relatorio:RelatorioLocalExportado"))) {
				htmlInterface.checkReportAuthorization(request.getParameter("idrep"));
				response.getWriter().print(Functions.getFileContent(
						WFRConfig.dir() + request.getRequestURI().replaceFirst(request.getContextPath(), "")));
			}
		} catch (Exception e) {
			e.printStackTrace(response.getWriter());
		}
    }

    public void destroy() {}
}
