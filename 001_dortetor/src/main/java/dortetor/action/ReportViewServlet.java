/*
 * Renders the report stored in the session by ReportServlet. doGet and doPost both go to
 * genReportHTMLView, which checks permission, builds the page head and hands the table to
 * ObjectHTMLUtils. The newView parameter chooses between the plain table and an extended table
 * with a scrollable, fixed header. A separate PDF path, genJasperReportView, builds a
 * JasperReports print through genJasperPrint. It uses the instance connection field and the
 * session's "print_marker" to alternate between producing output and clearing the marker.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;

import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportType;
import dortetor.controller.PharmacyController;
import dortetor.controller.ReportController;
import dortetor.controller.ReportJasperController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class ReportViewServlet extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Connection used when filling the Jasper report; genJasperReportView sets it from the session
	 * before calling genJasperPrint.
	 */
	private Connection			aConn				= null;

	// Method to generate Jasper report
	private JasperPrint genJasperPrint(Report aReport) throws JRException
	{
		Map parameters = new HashMap();
		parameters.put("Report_Title", "Salesman Details");

		// The design and its SQL query both come from the report object, so its parameters must be
		// set before this runs.
		JasperDesign jasperDesign = ReportJasperController.prepareDesign(aReport);
		jasperDesign.setQuery(ReportJasperController.prepareQuery(aReport));

		// Compile the report
		JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

		// Generate the JasperPrint
		JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, aConn);

		return jasperPrint;
	}

	/**
	 * On a call with no "print_marker" in the session, it sets the marker and streams the report
	 * as PDF. On the next call it finds the marker, only removes it and writes nothing.
	 * ReportServlet clears the marker before redirecting, so the first view after choosing
	 * parameters produces output.
	 */
	private void genJasperReportView(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		aRequest.setCharacterEncoding("cp1251");

		HttpSession session = aRequest.getSession();

		aResponse.setCharacterEncoding("cp1251");

		aConn = (Connection) session.getAttribute("db_connection");
		if (aConn == null)
		{
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		Report aReport = (Report) session.getAttribute("report_object");

		if (aReport == null)
		{
			aResponse.sendRedirect("menu_reports.jsp");
			return;
		}

		HttpSession aSession = aRequest.getSession();

		if (aSession.getAttribute("print_marker") == null)
		{
			aSession.setAttribute("print_marker", "1");

			// Get the output stream for the PDF and write it
			ServletOutputStream servletOutputStream = aResponse.getOutputStream();
			try
			{
				JasperPrint jasperPrint = genJasperPrint(aReport);

				JasperExportManager.exportReportToPdfFile(jasperPrint, "C:/jasperReports/demo123.pdf");
				// Set content type as PDF and export the response
				aResponse.setContentType("application/pdf");

				JasperExportManager.exportReportToPdfStream(jasperPrint, servletOutputStream);
				aResponse.setContentType("application/html");
				aResponse.setHeader("Content-Disposition", "inline; filename=\"report.html\"");

				servletOutputStream.flush();
				servletOutputStream.close();
			}
			catch (JRException e)
			{
				// display stack trace in the browser
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter);
				e.printStackTrace(printWriter);
				aResponse.setContentType("text/plain");
				aResponse.getOutputStream().print(stringWriter.toString());
			}

			return;
		}
		aRequest.getSession().removeAttribute("print_marker");
	}

	/**
	 * Writes script tags that load jQuery and the tablescroll plugin, then apply tableScroll to
	 * the table with the given id once the page is ready. The browser computes the height as
	 * screen.height minus the integer part of screen.height/3.1. For a 1080 px screen that is 1080
	 * - 348 = 732.
	 */
	private void getFreezeHeaderAndFooterJSHandler(PrintWriter out, String tableId)
	{
		out.println("<script type=\"text/javascript\" src=\"rptext/jquery.min.js\"></script>\n");
		out.println("<script type=\"text/javascript\" src=\"rptext/jquery.tablescroll.js\"></script>\n");
		out.println("<script>\n");
		out.println("/*<![CDATA[*/\n");
		out.println("jQuery(document).ready(function($)\n");
		out.println("{\n");
		out.println("\t$('#" + tableId + "').tableScroll({height:'' + screen.height - parseInt(\"\" + (screen.height / 3.1))});\n");
		out.println("});\n");
		out.println("/*]]>*/\n");
		out.println("</script>\n");
	}

	/**
	 * Sends the user to the menu when no report is stored and to the no-permission page when the
	 * check fails. Otherwise it writes a complete HTML page for the stored report.
	 */
	private void genReportHTMLView(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		aRequest.setCharacterEncoding("cp1251");

		HttpSession session = aRequest.getSession();

		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();

		Connection aConn = (Connection) session.getAttribute("db_connection");
		if (aConn == null)
		{
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		Report aReport = (Report) session.getAttribute("report_object");

		if (aReport == null)
		{
			aResponse.sendRedirect("menu_reports.jsp");
			return;
		}

		if (aReport.getReportPermissionId() > 0
				&& !(SecurityUtils.getHasPermission((Integer) session.getAttribute("CURRENT_USER_ID"), aReport.getReportPermissionId(), aConn)))
		{
			aResponse.sendRedirect("no_permission.jsp?msgParam=" + aReport.getReportPermissionId());
			return;
		}

		// check parameter to set new Report HTML View
		String newViewParam = aRequest.getParameter("newView");
		// Only the presence of newView matters, not its value; ReportServlet sends newView=1 for
		// action "3".
		boolean isNewTypeReport = (newViewParam != null);

		out.println("<html>");
		out.println("<head><title>" + aReport.getReportDisplayName() + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");

		if (isNewTypeReport)
		{
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"rptext/jquery.tablescroll.css\"/>");
		}

		out.println("</head>");
		out.println("<body class='rptBodySyle'>");
		// Fills the report's display fields before the ORDER_PREVIEW title change and the table
		// rendering read from it.
		ReportController.populateDisplayFields(aReport);

		if (aReport.getReportType() == ReportType.ORDER_PREVIEW) // special code to add the pharmacy name for ORDER_PREVIEW
		{
			// A missing PharmID parameter throws a NullPointerException on getParamData, and a
			// non-numeric value throws on parseInt. Both are caught and leave -1, so the title
			// gets no pharmacy suffix.
			int pharmID = -1;
			try
			{
				pharmID = Integer.parseInt(aReport.findParamByName("PharmID").getParamData());
			}
			catch (Exception e)
			{
				pharmID = -1;
			}
			if (pharmID > -1)
				aReport.setReportDisplayName(aReport.getReportDisplayName() + " - " + PharmacyController.getPharmacyNameById(pharmID, aReport.getConnection()));
		}

		if (!isNewTypeReport)
		{
			ObjectHTMLUtils.getReportHTML(aReport, out);
		}
		else
		{
			// The same id is written on the table and passed to the scroll script, which locates
			// the table by it.
			String tableId = "rptTableId";
			ObjectHTMLUtils.getReportHTMLExt(aReport, out, tableId);
			getFreezeHeaderAndFooterJSHandler(out, tableId);
		}

		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Every POST, and through doGet every GET, renders the HTML view.
	 */
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		genReportHTMLView(aRequest, aResponse);
	}

	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		doPost(aRequest, aResponse);
	}

}
