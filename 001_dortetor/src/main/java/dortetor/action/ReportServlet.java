/*
 * Serves the report workflow for a single session, from picking a report to setting its parameters
 * and handing off to the viewer. Requests with getAjaxCmdKey and getAjaxCmdValue get a plain-text
 * article name looked up by id. Requests with ArticleIDSearchTxt get an article list. Any other
 * request resolves the session's "report_object", creating a new one when the requested rptName
 * differs, and checks the report's permission. It then either carries out an rptActionParam code
 * or renders the parameter page. The session attributes "db_connection", "report_object" and
 * "print_marker" are shared with ReportViewServlet, which reads the report this servlet stores.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParameter;
import dortetor.controller.ReportController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class ReportServlet extends HttpServlet
{
	private static final long	serialVersionUID			= 1L;
	/**
	 * Connection read by the two article lookup helpers; doPost assigns it inside
	 * synchronized(this) just before calling them.
	 */
	private Connection			aConn						= null;

	/**
	 * A non-numeric id makes parseInt throw, which yields -1. Then no query runs and "" is
	 * returned, so "abc" gives "". Negative numbers are skipped the same way.
	 */
	private String getArticleCyrNameById(String aArticleIdStr)
	{
		String aRes = "";
		int aArticleID;
		try
		{
			aArticleID = Integer.parseInt(aArticleIdStr);
		}
		catch (Exception e)
		{
			aArticleID = -1;
		}
		if (aArticleID > -1)
		{
			aRes = DatabaseConnector.getSQLValue("select cyr_name from article where id = " + aArticleID, aConn);
		}
		return aRes;
	}

	/**
	 * Same lookup as above but on the name column. A result over 30 chars is cut to its first 26
	 * plus "...", so a 40-char name comes back as 29 chars.
	 */
	private String getArticleNameById(String aArticleIdStr)
	{
		String aRes = "";
		int aArticleID;
		try
		{
			aArticleID = Integer.parseInt(aArticleIdStr);
		}
		catch (Exception e)
		{
			aArticleID = -1;
		}
		if (aArticleID > -1)
		{
			aRes = DatabaseConnector.getSQLValue("select name from article where id = " + aArticleID, aConn);
		}
		if (aRes.length() > 30)
		{
			aRes = aRes.substring(0, 26) + "...";
		}
		return aRes;
	}

	/**
	 * The key picks the helper. An unrecognised key returns "".
	 */
	private String getAjaxResponse(String aAjaxRequestKeyParam, String aAjaxRequestValueParam)
	{
		String aRes = "";
		if (aAjaxRequestKeyParam.equals("getArticleCyrNameById"))
		{
			aRes = getArticleCyrNameById(aAjaxRequestValueParam);
		}

		if (aAjaxRequestKeyParam.equals("getArticleNameById"))
		{
			aRes = getArticleNameById(aAjaxRequestValueParam);
		}

		return aRes;
	}

	/**
	 * These request names drive the servlet itself and must not be taken as report parameters.
	 */
	private static boolean isServiceParam(String aName)
	{
		if (aName.equals("rptActionParam") || aName.equals("rptName") || aName.equals("setRptParams"))
			return true;

		return false;
	}

	/**
	 * Each request parameter whose name contains "Param" has its last five characters removed to
	 * get the report parameter name, so "DateFromParam" looks up "DateFrom". Names the report does
	 * not know are ignored. Multi-select parameters take every submitted value, and others take
	 * the first.
	 */
	private void setReportParameters(Report aReport, HttpServletRequest aRequest)
	{
		Enumeration<String> aEnum = aRequest.getParameterNames();
		while (aEnum.hasMoreElements())
		{
			String aParamName = aEnum.nextElement();
			// Needed because "rptActionParam" and "setRptParams" both contain "Param" and would
			// otherwise be looked up as report parameters.
			if (isServiceParam(aParamName))
				continue;
			if (aParamName.contains("Param"))
			{
				ReportParameter aReportParam = aReport.findParamByName(aParamName.substring(0, aParamName.length() - 5));
				if (aReportParam != null)
				{
					if (aReportParam.getDescriptor().isMultiSelect())
					{
						aReportParam.setParamData(ReportController.getMultiParamValues(aRequest.getParameterValues(aParamName)));
					}
					else
					{
						aReportParam.setParamData(aRequest.getParameter(aParamName));
					}
				}
			}
		}
	}

	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		// Must run before any getParameter call, or parameters are decoded with the default
		// charset.
		aRequest.setCharacterEncoding("cp1251");

		HttpSession session = aRequest.getSession();

		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();

		// One connection per session, created lazily on the first request and reused by the other
		// servlets through the same attribute.
		Connection aConn = (Connection) session.getAttribute("db_connection");
		if (aConn == null)
		{
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		String aAjaxRequestKeyParam = aRequest.getParameter("getAjaxCmdKey");
		String aAjaxRequestValueParam = aRequest.getParameter("getAjaxCmdValue");

		// The AJAX branch needs both key and value to be present. It writes only the lookup result
		// and returns before any page markup.
		if ((aAjaxRequestKeyParam != null) & (aAjaxRequestValueParam != null))
		{
			String aAjaxResponseStr;
			// The servlet instance is shared across requests, so setting the field and using it
			// must happen under one lock.
			synchronized (this)
			{
				this.aConn = aConn;
				aAjaxResponseStr = getAjaxResponse(aAjaxRequestKeyParam, aAjaxRequestValueParam);
			}

			aResponse.setHeader("Cache-Control", "no-cache");
			aResponse.setHeader("Content-Type", "application/x-javascript;charset=windows-1251");

			out.println(aAjaxResponseStr);

			return;
		}

		String aRptAction = aRequest.getParameter("rptActionParam");

		String aAjaxRequestParam = aRequest.getParameter("ArticleIDSearchTxt");
		// An article search is answered only when no report action is present, so a parameter form
		// that also carries ArticleIDSearchTxt still reaches the action handling.
		if (aAjaxRequestParam != null && aRptAction == null)
		{
			aResponse.setHeader("Cache-Control", "no-cache");
			aResponse.setHeader("Content-Type", "application/x-javascript;charset=windows-1251");
			// Re-decodes the text as UTF-8 from the bytes produced by the platform default
			// charset.
			String aConvString = new String(aAjaxRequestParam.getBytes(), "UTF-8");
			out.println(ObjectHTMLUtils.getArticleAjaxResponseList(aConvString, aConn));
			return;
		}

		String aReportName = aRequest.getParameter("rptName");

		Report aReport = (Report) session.getAttribute("report_object");

		// With neither a requested name nor a stored report there is nothing to show, so the user
		// is sent to the report menu.
		if (aReportName == null && aReport == null)
		{
			aResponse.sendRedirect("menu_reports.jsp");
			return;
		}

		// A request for a different report discards the stored one, so a fresh instance is built
		// below and kept in the session.
		if (aReport != null && aReportName != null)
		{
			if (!aReport.getReportName().equals(aReportName))
			{
				session.removeAttribute("report_object");
				aReport = null;
			}
		}
		if (aReport == null)
		{
			aReport = ReportController.newReportInstance(aReportName, aConn);
			session.setAttribute("report_object", aReport);
		}

		boolean aIsSetParametersRequest = (aRequest.getParameter("setRptParams") != null);

		// A permission id of 0 or less means the report needs no permission check.
		if (aReport.getReportPermissionId() > 0
				&& !(SecurityUtils.getHasPermission((Integer) session.getAttribute("CURRENT_USER_ID"), aReport.getReportPermissionId(), aConn)))
		{
			aResponse.sendRedirect("no_permission.jsp?msgParam=" + aReport.getReportPermissionId());
			return;
		}

		out.println("<html>");
		out.println("<head><title>Справки</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");

		// "2" drops the stored report and returns to the menu. "1" and "3" copy the request values
		// into the report and redirect to the viewer, with "3" adding newView=1 to select its
		// extended table layout. Other values fall through to the page render.
		if (aRptAction != null)
		{
			if (aRptAction.equals("2"))
			{
				session.removeAttribute("report_object");
				aResponse.sendRedirect("menu_reports.jsp");
				return;
			}

			if (aRptAction.equals("1"))
			{
				setReportParameters(aReport, aRequest);

				// Cleared so the viewer's print_marker toggle starts from its first state for this
				// report.
				session.removeAttribute("print_marker");
				aResponse.sendRedirect("doViewReport");
				return;
			}

			if (aRptAction.equals("3"))
			{
				setReportParameters(aReport, aRequest);
				session.removeAttribute("print_marker");
				aResponse.sendRedirect("doViewReport?newView=1");
				return;
			}
		}

		// Without setRptParams the page holds only the header, menu and footer, with no parameter
		// controls or their script.
		if (aIsSetParametersRequest)
			out.println(ObjectHTMLUtils.getReportParamJSSupportHTML(aReport));

		out.println("</head>");
		out.println("<body>");
		getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		out.println("<center>");
		if (aIsSetParametersRequest)
			out.println(ObjectHTMLUtils.getReportParamControlsHTML(aReport));
		out.println("</center>");
		getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * GET is handled exactly like POST, so links and form posts reach the same logic.
	 */
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
	{
		doPost(aRequest, aResponse);
	}

}
