/*
 * Shows the paged list of article groups. doPost reuses or opens the session's database
 * connection, removes the session attribute edit_article_group_object and checks a permission
 * before rendering anything. The grid is then produced by ObjectHTMLUtils.getNomViewHTML. Its SQL
 * filter is the session's nom_filter, forced to the article-group type, plus a fixed (id > 0)
 * clause. The page offset and the sort field come from the request.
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
 * Servlet implementation class for Servlet: ArticleGroupNomServlet
 *
 */
 public class ArticleGroupNomServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private Connection aConn = null;
    /**
     * getFilterStr sets this to the number of selected filter fields, while doPost computes its
     * own local count from the session filter for the grid.
     */
    private int aSelectedFilterFieldsCount = 0;    
    
    static final private String NOM_CAPTION = "Номенклатура на групи стоки";
    static final private NomFilterType NOM_TYPE = NomFilterType.ARTICLE_GROUP;
    /**
     * getAddFilterAdded appends this clause to every filter string. If it were empty, the filter
     * would be left unchanged.
     */
    static final private String ADDITIONAL_FILTER = "(id > 0)";
    
    /**
     * An empty filter becomes "where (id > 0)", while a filter such as "where x=1" becomes "where
     * x=1 and (id > 0)".
     */
    private String getAddFilterAdded(String aFilterStr){
    	
    	if (!ADDITIONAL_FILTER.equals("")){
    		if (aFilterStr.equals(""))
    			aFilterStr = aFilterStr + "where ";
    		else
    			aFilterStr = aFilterStr + " and ";
    		aFilterStr = aFilterStr + ADDITIONAL_FILTER;
    	}
    	return aFilterStr;
    }
    
    /**
     * A session filter of another type is switched to ARTICLE_GROUP in place, so the stored object
     * changes as well. With no session filter, the result is just the additional clause, "where
     * (id > 0)".
     */
    private String getFilterStr(HttpSession aSession){
    	NomFilter aNomFilter = (NomFilter)aSession.getAttribute("nom_filter");
    	String aNomFilterStr = "";
    	aSelectedFilterFieldsCount = 0;
    	if (aNomFilter!=null){
    		if (aNomFilter.getNomType()!=NOM_TYPE)
    			aNomFilter.setNomType(NOM_TYPE); //in case the type is not correctly set
    		aNomFilterStr = aNomFilter.getFilterStr();
    		aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields().size();
    	}
    	aNomFilterStr = getAddFilterAdded(aNomFilterStr);
    	return aNomFilterStr;
    }    
    
	private String getSortFieldName(HttpServletRequest aRequest){
		// A missing sortfld becomes an empty string rather than null before it is passed to
		// getNomViewHTML.
		String aRes = aRequest.getParameter("sortfld");
		if (aRes==null)
			aRes = "";
		return aRes;
	}
     
	 /* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public ArticleGroupNomServlet() {
		super();
	}   	
	

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
	 */
	 protected void doPost(HttpServletRequest aRequest,
			 HttpServletResponse aResponse) throws ServletException, IOException {

		 aRequest.setCharacterEncoding("cp1251");
		 HttpSession session = aRequest.getSession();
		 aResponse.setCharacterEncoding("cp1251");
		 PrintWriter out = aResponse.getWriter();

		 Connection aConn = (Connection)session.getAttribute("db_connection");
		 if (aConn == null){ //create new connection only if not exist in the sesison
			 aConn = DatabaseConnector.getConnection();
			 session.setAttribute("db_connection", aConn);
		 }

		 // This attribute is removed on every visit to the list, even before the permission check.
		 session.removeAttribute("edit_article_group_object");
		 
		 //Check if user has permission to view this page
		 if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(22), aConn)){
			 aResponse.sendRedirect("no_permission.jsp");
			 return;
		 }

		 out.println("<html>");
		 out.println("<head><title>"+NOM_CAPTION+"</title>");
		 out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		 out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		 out.println(ObjectHTMLUtils.getGridJSHandler());
		 out.println("</head>");
		 out.println("<body>");
		 // call header, menu
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/header.jsp"  ).include( aRequest, aResponse );
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/menu.jsp"  ).include( aRequest, aResponse );
		 out.println("<center>");
		 out.println("<br>"+NOM_CAPTION+"<br><br>");
	
		 // A missing or non-numeric offset gives 0, the first page.
		 String aOffsetParam = aRequest.getParameter("offset");
		 int aOffsetInt=0;
		 if (aOffsetParam == null)
			 aOffsetParam = "0";
		 try{
			 aOffsetInt = Integer.parseInt(aOffsetParam);
		 }catch (Exception ex){
			 aOffsetInt = 0;
		 }
		 
		 String aNomFilterStr = getFilterStr(session);
		 // The count is read again from the session filter for the grid call.
		 NomFilter aSessionNomFilter = (NomFilter)session.getAttribute("nom_filter");
		 int aSelectedFilterFieldsCount = (aSessionNomFilter != null) ? aSessionNomFilter.getSelectedFilterFields().size() : 0;

		 // IConstants.GRID_ROW_COUNT rows are shown, starting at the offset and using the combined
		 // filter and sort field.
		 out.println(ObjectHTMLUtils.getNomViewHTML(aOffsetInt, IConstants.GRID_ROW_COUNT, aConn, aNomFilterStr, NOM_TYPE, aSelectedFilterFieldsCount, getSortFieldName(aRequest)));
		 
		 out.println("</center>");
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/footer.jsp"  ).include( aRequest, aResponse );
		 
		 out.println("</body>"); 
		 out.println("</html>"); 
	 }

	 
	 /* (non-Java-doc)
	  * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
	  */
	  protected void doGet(HttpServletRequest aRequest,
			  HttpServletResponse aResponse) throws ServletException, IOException {
		  // GET is handled exactly like POST, so paging and sorting links work as plain URLs.
		  doPost(aRequest, aResponse);
	  }   	
}
