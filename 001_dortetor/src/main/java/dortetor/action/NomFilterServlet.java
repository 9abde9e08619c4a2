/*
 * Builds and edits the session's NomFilter for a chosen nom_type and renders its search page.
 * doPost reuses or opens the session's "db_connection", then writes the page head and the included
 * header and menu. It then reads nom_type to pick a NomFilterType. The filter kept under
 * "nom_filter" is created, retyped and reloaded, or removed, as the request parameters say.
 * flt_ins_name and a non-empty flt_del_name change its selected fields and redraw the page, while
 * remove_filter or an empty flt_del_name end in a redirect to the view URL for that type, after
 * setNomFilterObjParams has copied the posted field values in.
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

import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterField;
import dortetor.businessobjects.NomFilterType;
import dortetor.controller.NomFilterController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;

public class NomFilterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Connection aConn = null;

	// Copies "fldName<field>" request parameters into the matching filter fields
	private void setNomFilterObjParams(NomFilter aNomFilter,
			HttpServletRequest aRequest) {
		Enumeration e = aRequest.getParameterNames();
		while (e.hasMoreElements()) {
			String aParamName = (String) e.nextElement();
			// Only parameters starting with "fldName" count, and the rest of the name picks the
			// field, so "fldNameprice" looks up "price". Names with no matching field are skipped,
			// and of several values only the first is stored.
			if (aParamName.indexOf("fldName") == 0) {
				NomFilterField aFilterField = aNomFilter
						.findFieldByName(aParamName.substring(7));
				if (aFilterField != null) {
					String[] aParamData = aRequest
							.getParameterValues(aParamName);
					if (aParamData.length > 0) {
						aFilterField.setPropertyData(aParamData[0]);
					}
				}
			}
		}
	}

	protected void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {

		// The request encoding has to be set before any parameter is read for cp1251 form values
		// to decode correctly, and the response encoding has to be set before getWriter to take
		// effect.
		aRequest.setCharacterEncoding("cp1251");

		HttpSession session = aRequest.getSession();

		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();

		// One connection is kept per session and shared by every servlet that reads
		// "db_connection"; the first request in a session opens it through DatabaseConnector and
		// stores it.
		Connection aConn = (Connection) session
				.getAttribute("db_connection");

		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		out.println("<html>");
		out.println("<head><title>Номенклатура стоки</title>");
		out
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\""
				+ "style1.css" + "\">");
		out.println(ObjectHTMLUtils.getFilterJSHandler());
		out.println("</head>");
		out.println("<body>");

		// Print header
		getServletConfig().getServletContext().getRequestDispatcher(
				"/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher(
				"/menu.jsp").include(aRequest, aResponse);

		String aNomType = aRequest.getParameter("nom_type");

		int aNomTypeInt = 0;

		// A missing nom_type becomes 0, and a value that does not parse, such as "abc", also falls
		// back to 0.
		if (aNomType == null)
			aNomType = "0";

		try {
			aNomTypeInt = Integer.parseInt(aNomType);
		} catch (Exception e) {
			aNomTypeInt = 0;
		}

		String aNomViewRedirectURL = ObjectHTMLUtils
				.getNomViewRedirectURL(NomFilterType.values()[aNomTypeInt]);

		NomFilter aNomFilter = (NomFilter) session
				.getAttribute("nom_filter");

		// With type 0 and no filter in the session there is nothing to edit, so the user is sent
		// to menu_noms.jsp instead.
		if ((aNomTypeInt == 0) & (aNomFilter == null)) {
			aResponse.sendRedirect("menu_noms.jsp");
			return;
		}

		if (aRequest.getParameter("remove_filter") != null) {
			session.removeAttribute("nom_filter");
			aResponse.sendRedirect(aNomViewRedirectURL);
			return;
		}

		// A new filter is built for the requested type and kept in the session. An existing filter
		// of another type is switched and reloaded through NomFilterController so that its fields
		// match the new type.
		if (aNomFilter == null) {
			aNomFilter = new NomFilter(aConn, NomFilterType.values()[aNomTypeInt]);
			session.setAttribute("nom_filter", aNomFilter);
		} else {
			if (aNomFilter.getNomType() != NomFilterType.values()[aNomTypeInt]) {
				aNomFilter.setNomType(NomFilterType.values()[aNomTypeInt]);
				NomFilterController.loadNomFilter(aNomFilter);
			}
		}

		String aAddFilterFieldName = aRequest
				.getParameter("flt_ins_name");

		if (aAddFilterFieldName != null)
			aNomFilter.setFieldSelected(aAddFilterFieldName);

		String aDelFilterFieldName = aRequest
				.getParameter("flt_del_name");

		// An empty flt_del_name means the filter form was submitted: the posted values are copied
		// in, the filter is stored again and the user goes to the list view. A non-empty name
		// removes only that field, and the page is drawn again.
		if (aDelFilterFieldName != null) {
			if (!aDelFilterFieldName.equals("")) {
				aNomFilter.removeSelectedField(aDelFilterFieldName);
			} else {
				setNomFilterObjParams(aNomFilter, aRequest);
				session.removeAttribute("nom_filter");
				session.setAttribute("nom_filter", aNomFilter);
				aResponse.sendRedirect(aNomViewRedirectURL);
				return;
			}
		}

		out.println("<center>");
		out.println("<table border='0' cellpadding='1' cellspacing='1'>");
		out.println("<tr>");
		out.println("<td colspan='3' align='center'>");
		out.println("Търсене на " + aNomFilter.getNomName());
		out.println("</td>");
		out.println("</tr>");
		out.println("<tr>");
		out.println("<td colspan='3'>");
		out.println("Критерии :");
		out.println("</td>");
		out.println("</tr>");
		out.println("<tr valign='top'>");
		out.println("<td>");
		// Selected fields go in the left cell and the fields still available in the right cell,
		// with a 30px empty cell between them.
		out.println(ObjectHTMLUtils.getNomFilterSelectedFieldsHTML(aNomFilter));
		out.println("</td>");
		out.println("<td width='30px'>");
		out.println("</td>");
		out.println("<td>");
		out.println(ObjectHTMLUtils
				.getNomFilterAvailableFieldsHTML(aNomFilter));
		out.println("</td>");
		out.println("<tr>");
		out.println("</table>");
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
