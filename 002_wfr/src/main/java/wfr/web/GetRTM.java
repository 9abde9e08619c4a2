/*
 * Returns the text of an exported report file, but only when the system's advanced property for
 * locally exported reports is on; otherwise the response stays empty. The report id is authorized
 * first. It is then checked to be a bare file name whose expected path equals the request URI
 * without the context path.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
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
			// Prefers the HTMLInterface stored in the session under "WFR" plus sys, and falls back
			// to HTMLInterface.getInstance.
			htmlInterface = (HTMLInterface) request.getSession().getAttribute("WFR"+sys);
			if(htmlInterface == null) {
				htmlInterface = HTMLInterface.getInstance(request);
			}
			if(Functions.stringToBoolean(htmlInterface.getSystem().getAdvancedProperty("Seguranca:Relatorio:RelatorioLocalExportado"))) {
				String idrep = request.getParameter("idrep");
				htmlInterface.checkReportAuthorization(idrep);
				// Only the authorized report's exported file: reports/system_<code>/<idrep>.rtm (WFRReport.getFilesRTMFolder, getFilenameRTM)
				String rtm = "/reports/system_" + htmlInterface.getSystem().getRealCode().toLowerCase() + "/" + idrep + ".rtm";
				// Example: with context /app, idrep r1 and real code ABC, only the URI
				// /app/reports/system_abc/r1.rtm passes; an idrep of ../r1 fails because
				// File.getName gives r1.
				if (idrep == null || !idrep.equals(new File(idrep).getName()) || !rtm.equals(request.getRequestURI().replaceFirst(request.getContextPath(), ""))) {
					throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, idrep);
				}
				response.getWriter().print(Functions.getFileContent(WFRConfig.dir() + rtm));
			}
		} catch (Exception e) {
			// Every failure, including the rejection above, is written to the response as a stack
			// trace.
			e.printStackTrace(response.getWriter());
		}
    }

    public void destroy() {}
}
