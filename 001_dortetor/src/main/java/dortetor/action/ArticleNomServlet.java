/*
 * Renders the paged article list, filtered by the session's shared "nom_filter" and sorted by the
 * sortfld parameter. It first drops any article being edited from the session and requires a
 * permission check to pass. It then builds the filter string and hands offset, filter, field count
 * and sort field to ObjectHTMLUtils.getNomViewHTML.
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

/**
 * Servlet implementation class ArticleNomServlet
 */
public class ArticleNomServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private Connection aConn = null;
	/**
	 * Instance state on a servlet shared by all requests. getFilterStr sets it and doPost reads it
	 * back inside one synchronized block.
	 */
	private int aSelectedFilterFieldsCount = 0;
	
	private static final String NOM_CAPTION = "Номенклатура стоки";
	
	private static final NomFilterType NOM_TYPE = NomFilterType.ARTICLE;
	
	private static final String ADDITIONAL_FILTER = "";
	
	/**
	 * Appends ADDITIONAL_FILTER to the filter clause. With an extra condition X, "" becomes "where
	 * X" and "where a" becomes "where a and X". While ADDITIONAL_FILTER is empty, the input comes
	 * back unchanged.
	 */
	private String getAddFilterAdded(final String aFilterStr) {
		String filterStr = aFilterStr;
		if (!ADDITIONAL_FILTER.equals("")) {
			if (aFilterStr.equals("")) {
				filterStr += "where " ;
			} else {
				filterStr += " and ";
			}
			filterStr += ADDITIONAL_FILTER;
		}
		return filterStr;
	}	

	/**
	 * Rewrites the session filter's type to ARTICLE when it belongs to another list, so the shared
	 * filter object is changed in place. With no filter in the session, the clause is empty and
	 * the field count is 0.
	 */
	private String getFilterStr(HttpSession aSession) {
		String anArticleNomFilterStr = "";
		NomFilter aNomFilter = (NomFilter)aSession.getAttribute("nom_filter");
		aSelectedFilterFieldsCount = 0;
		if (aNomFilter != null) {
			if (aNomFilter.getNomType() != NOM_TYPE) {
				aNomFilter.setNomType(NOM_TYPE);
			}
			anArticleNomFilterStr = aNomFilter.getFilterStr();
			aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields().size();
		}
		anArticleNomFilterStr =	getAddFilterAdded(anArticleNomFilterStr);
		
		return anArticleNomFilterStr;
	} 

	/**
	 * A missing sortfld gives "", which is passed on as the sort field.
	 */
	private String getSortFieldName(HttpServletRequest aRequest) {
		String aRes = aRequest.getParameter("sortfld");
		if (aRes == null) {
			aRes = "";
		}
		return aRes;
	}
	
	protected void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		aRequest.setCharacterEncoding("cp1251");
		String anOffsetParam;
		int anOffsetInt;
		String anNomFilterStr;
		HttpSession aSession = aRequest.getSession();
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		Connection aConn = (Connection) aSession.getAttribute("db_connection");
		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			aSession.setAttribute("db_connection", aConn);
		}
		// Leaving for the list discards any article edit kept in the session.
		aSession.removeAttribute("edit_article_object");
		if (! SecurityUtils.getHasPermission((Integer) aSession.getAttribute("CURRENT_USER_ID"),
																			 SecurityUtils.getPermissionId(21), aConn)) {																				 
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		out.println("<html>");
		out.println("<head><title>" + NOM_CAPTION +"</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
	  out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		out.println(ObjectHTMLUtils.getGridJSHandler());		
		out.println("</head>");
		out.println("<body>");
		getServletConfig().getServletContext().
	  getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().
	  getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		out.println("<center>");
		out.println("<br>" + NOM_CAPTION + "<br><br>");
		anOffsetParam = aRequest.getParameter("offset");
		anOffsetInt = 0;
		if (anOffsetParam == null) {
			anOffsetParam = "0";
		}
		try {
			anOffsetInt = Integer.parseInt(anOffsetParam);
		} catch (Exception e) {
			anOffsetInt = 0;
		}
		int aFilterFieldsCount;
		// Locking the servlet keeps another request from overwriting the count between
		// getFilterStr and reading it.
		synchronized (this) {
			anNomFilterStr = getFilterStr(aSession);
			aFilterFieldsCount = aSelectedFilterFieldsCount;
		}
		// The page shows IConstants.GRID_ROW_COUNT rows starting at the parsed offset. A missing
		// or invalid offset falls back to 0.
		out.println(ObjectHTMLUtils.getNomViewHTML(anOffsetInt, IConstants.GRID_ROW_COUNT, aConn, anNomFilterStr, NOM_TYPE, aFilterFieldsCount,
																							 getSortFieldName(aRequest)));
		out.println("</center>");		
		getServletConfig().getServletContext().
	  getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
		out.println("</body>");
		out.println("</html>");		
	}

	protected void doGet(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		doPost(aRequest, aResponse);
	}


}
