/*
 * Shows the pharmacy list as a paged grid filtered by the session's NomFilter, the same way the
 * order list servlet does. doPost gets or opens the session connection and drops any
 * "edit_pharmacy_object" left in the session. It then checks permission 28 for CURRENT_USER_ID and
 * redirects to no_permission.jsp when the check fails. Otherwise it writes the page around the
 * grid from ObjectHTMLUtils.getNomViewHTML, using the offset, the filter string and count from
 * getFilterStr, and the sortfld parameter.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.IConstants;
import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterType;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class PharmacyNomServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Connection aConn = null;

	private static final String NOM_CAPTION = "Аптеки";

	private static final NomFilterType NOM_TYPE = NomFilterType.PHARMACY;

	private static final String ADDITIONAL_FILTER = "";

	/**
	 * getFilterStr writes this field and doPost reads it back. As an instance field it is shared
	 * by all requests, so doPost does both inside one synchronized block.
	 */
	private int aSelectedFilterFieldsCount = 0;

	/**
	 * Joins ADDITIONAL_FILTER with "where " onto an empty string or " and " onto a non-empty one,
	 * so "x=1" and "where a=2" give "where a=2 and x=1". While the constant is empty the input is
	 * returned as is.
	 */
	private String getAddFilterAdded(String aFilterStr) {
		String aRes = aFilterStr;

		if (!ADDITIONAL_FILTER.equals("")) {
			if (aRes.equals(""))
				aRes += "where ";
			else
				aRes += " and ";

			aRes += ADDITIONAL_FILTER;
		}

		return aRes;
	}

	/**
	 * A session filter of another type is retyped to PHARMACY before its string and selected-field
	 * count are read. With no filter, the string is empty and the count is 0.
	 */
	private String getFilterStr(HttpSession aSession) {
		NomFilter aNomFilter = (NomFilter) aSession
				.getAttribute("nom_filter");

		String aNomFilterStr = "";
		aSelectedFilterFieldsCount = 0;
		if (aNomFilter != null) {
			if (aNomFilter.getNomType() != NOM_TYPE)
				aNomFilter.setNomType(NOM_TYPE);
			aNomFilterStr = aNomFilter.getFilterStr();
			aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields()
					.size();
		}

		aNomFilterStr = getAddFilterAdded(aNomFilterStr);

		return aNomFilterStr;
	}

	private String getSortFieldName(HttpServletRequest aRequest) {
		String aRes = aRequest.getParameter("sortfld");

		if (aRes == null)
			aRes = "";

		return aRes;
	}

	protected void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {

		aRequest.setCharacterEncoding("cp1251");

		HttpSession session = aRequest.getSession();

		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();

		Connection aConn = (Connection) session
				.getAttribute("db_connection");

		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		// The removal comes before the permission check, so it happens even when the user is then
		// redirected away.
		session.removeAttribute("edit_pharmacy_object");

		if (!(SecurityUtils.getHasPermission((Integer) session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(28), aConn))) {
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}

		out.println("<html>");
		out.println("<head><title>" + NOM_CAPTION + "</title>");
		out
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\""
				+ "style1.css" + "\">");
		out.println(ObjectHTMLUtils.getGridJSHandler());
		out.println("</head>");
		out.println("<body>");

		// Print header
		getServletConfig().getServletContext().getRequestDispatcher(
				"/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher(
				"/menu.jsp").include(aRequest, aResponse);

		out.println("<center>");

		out.println("<br>" + NOM_CAPTION + "<br><br>");

		String aOffsetParam = aRequest.getParameter("offset");

		int aOffsetInt = 0;

		// A missing or unparsable offset starts the grid at row 0.
		if (aOffsetParam == null)
			aOffsetParam = "0";

		try {
			aOffsetInt = Integer.parseInt(aOffsetParam);
		} catch (Exception e) {
			aOffsetInt = 0;
		}

		String aNomFilterStr;
		int aSelectedCount;
		synchronized (this) {
			aNomFilterStr = getFilterStr(session);
			aSelectedCount = aSelectedFilterFieldsCount;
		}

		// No default sort is applied here: a missing sortfld is passed on as an empty string.
		out.println(ObjectHTMLUtils.getNomViewHTML(aOffsetInt,
				IConstants.GRID_ROW_COUNT, aConn, aNomFilterStr,
				NOM_TYPE, aSelectedCount, getSortFieldName(aRequest)));

		out.println("</center>");
		// Print footer
		getServletConfig().getServletContext().getRequestDispatcher(
				"/footer.jsp").include(aRequest, aResponse);
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * GET requests get exactly the same handling as POST.
	 */
	protected void doGet(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}

}
