/*
 * Lists action requests as a paged, sortable grid. doPost sets cp1251 encoding, reuses or creates
 * the per-session connection and checks permission. It then asks ObjectHTMLUtils.getNomViewHTML
 * for the grid with an offset, the page size, a filter clause, a filter-field count and a sort
 * field. The filter text comes from the NomFilter kept in the session under "nom_filter".
 * getFilterStr switches that filter to the action-request type before reading it, so a filter left
 * over from another grid is reused with this type. The finally block closes the page markup even
 * when building the grid throws.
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

public class ActionRequestsServlet extends HttpServlet
{
	
	private static final long serialVersionUID = 1L;
		private Connection aConn = null;
		
		/**
		 * Set by getFilterStr to the number of selected filter fields; doPost computes its own
		 * count from the session filter instead of reading this field.
		 */
		private int aSelectedFilterFieldsCount = 0;
		
		private static final String NOM_CAPTION = "Заявки за промяна на номенклатурата";
		private static final NomFilterType NOM_TYPE =  NomFilterType.ACTION_REQUEST;
		
		//добавен към филтъра
		private static final String ADDITIONAL_FILTER = "";
		
	    /**
	     * Appends ADDITIONAL_FILTER to the clause, prefixed with "where " when the clause is empty
	     * or with " and " otherwise. Here the constant is empty, so the input comes back
	     * unchanged, e.g. "" stays "".
	     */
	    private String getAddFilterAdded(String aFilterStr)
	    {
	    	if (!ADDITIONAL_FILTER.equals(""))
	    	{
	    		if (aFilterStr.equals(""))
	    			aFilterStr = aFilterStr + "where ";
	    		else
	    			aFilterStr = aFilterStr + " and ";
	    		
	    		//добавим краен остатък
	    		aFilterStr = aFilterStr + (ADDITIONAL_FILTER);
	    	}
	    	
	    	return aFilterStr;
	    }
	    
	    //последен етап от формирураното на филтъра
	    private String getFilterStr(HttpSession aSession)
	    {
	    	// The attribute may be absent; then the clause stays empty and the count stays 0.
	    	NomFilter aNomFilter = (NomFilter)aSession.getAttribute("nom_filter");
	    	
	    	String aNomFilterStr = "";
	    	
	 	    aSelectedFilterFieldsCount = 0;
	    	
	    	if(aNomFilter != null)
	    	{
	    		// This changes the type on the filter object shared through the session, so any
	    		// page that reads it later sees this type.
	    		if (aNomFilter.getNomType() != NOM_TYPE)
	    			aNomFilter.setNomType(NOM_TYPE);
	    		
	    		aNomFilterStr = aNomFilter.getFilterStr();
	    	    //IMPORTANT! Take SelectedFilterFieldsCount here before getAddFilterAdded is called
	    	    aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields().size();
	    	}
	    	
	    	aNomFilterStr = getAddFilterAdded(aNomFilterStr);
	    	
	    	return aNomFilterStr;
	    }

	    
	    /**
	     * Returns the "sortfld" parameter, or "" when it is missing; doPost replaces "" with the
	     * default sort field.
	     */
	    private String getSortFieldName(HttpServletRequest aRequest)
	    { 
	    	String aRes = aRequest.getParameter("sortfld");
	    	
	    	if (aRes == null)
	    		aRes = "";
	    	
	    	return aRes;
	    }
	    
	    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	    	
	    	aRequest.setCharacterEncoding("cp1251"); 
	        HttpSession session = aRequest.getSession();
	        
	        aResponse.setCharacterEncoding("cp1251");
	        PrintWriter out = aResponse.getWriter();
	        
	        // This local connection is the one used throughout the request; it is taken from the
	        // session or created and stored there.
	        Connection aConn = (Connection)session.getAttribute("db_connection");
	        
	        if(aConn == null)
	        {
	        	aConn = DatabaseConnector.getConnection();
	        	session.setAttribute("db_connection", aConn);
	        }
	        
	        // Checked before any output, so the redirect is still possible; no page markup is
	        // written on that path.
	        if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(26), aConn))
			{
	        	aResponse.sendRedirect("no_permission.jsp");
	        	return;
			}
	        
	        out.println("<html>");
	    	out.println("<head><title>Заявки за промяна на номенклатурата</title>");
	        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
	    	out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
	        out.println(ObjectHTMLUtils.getGridJSHandler());
	        out.println("</head>");
	        out.println("<body>");
	    	
	        getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest,aResponse); 
	    	getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest,aResponse);
	    	out.println("<center>");
	        
	        try 
	    	{
	        	out.println("<br>" + NOM_CAPTION + "<br><br>");
	        	
	        	String aOffsetParam = aRequest.getParameter("offset");
	        	int aOffsetInt = 0;
	        	
		        if(aOffsetParam == null)
		        	aOffsetParam = "0";
		        
		        try
		        {
		        	// A missing or non-numeric offset falls back to 0, i.e. the first page.
		        	aOffsetInt = Integer.parseInt(aOffsetParam);
		        }
		        catch(Exception e)
		        {
		        	aOffsetInt = 0;
		        }
		        
		        String aNomFilterStr = getFilterStr(session);
		        NomFilter aCurNomFilter = (NomFilter)session.getAttribute("nom_filter");
		        // The count is read from the same session filter that getFilterStr just used, and
		        // it is 0 when there is none.
		        int aFilterFieldsCount = (aCurNomFilter != null) ? aCurNomFilter.getSelectedFilterFields().size() : 0;
		        
		        String aSortFieldName = getSortFieldName(aRequest);
		        
		        //поле на номенклатурата, по което можем да сортираме
		        if (aSortFieldName.equals(""))
		        	aSortFieldName = "action_request_idsrtd1";
		        
		        // aOffsetInt is the first row to show and IConstants.GRID_ROW_COUNT the page size;
		        // the filter clause, count and sort field are passed alongside.
		        out.println(ObjectHTMLUtils.getNomViewHTML(aOffsetInt,IConstants.GRID_ROW_COUNT,aConn,aNomFilterStr,NOM_TYPE,aFilterFieldsCount,aSortFieldName));
	        
		    }
	    	finally
	    	{ 
	        // The finally block closes the center, body and html tags and includes the footer even
	        // if filtering or grid building throws.
	        out.println("</center>");
	        getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest,aResponse);
	        out.println("</body>");
	        out.println("</html>");
	    	}
	    }
	    
	    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	        doPost(aRequest,aResponse);
	    }

}
