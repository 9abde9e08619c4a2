/*
 * Shows the users of one user group. The left column holds one button per group from
 * AppUserController.getAppUserGroups, and the right column holds a paged grid limited to the
 * selected group. The group id comes from the app_user_group_id parameter, falling back to the
 * first group when that parameter is missing or invalid. The add_group_id_param parameter
 * overrides it when it parses to 0 or more. The filter is the session NomFilter's clause plus a
 * GROUP_ID condition. getFilterStr and the read of aSelectedFilterFieldsCount share a lock because
 * that field lives on the servlet instance. The chosen id goes back into the nav form's hidden
 * field and is handed to the grid, so the selection is resubmitted.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.IConstants;
import dortetor.businessobjects.AppUserGroup;
import dortetor.businessobjects.NomFilter;
import dortetor.businessobjects.NomFilterType;
import dortetor.controller.AppUserController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class AppUserNomServlet extends HttpServlet
{
	
		private static final long serialVersionUID = 1L;
		private Connection aConn = null;
		
		private static final String NOM_CAPTION = "Потребители";
		private static final NomFilterType NOM_TYPE =  NomFilterType.APP_USERS;
		
		//добавен към филтъра
		private static final String ADDITIONAL_FILTER = "auc.`GROUP_ID`";
		
		/**
		 * Parameter carrying the selected group id; it is posted from the hidden input in the left
		 * navigation form.
		 */
		private static final String APP_USER_GROUP_ID_PARAM = "app_user_group_id";
		
		private static final String NAV_FORM_ID = "appusrgrpnav";
		/**
		 * Name under which the grid receives the current group id; doPost reads it back from the
		 * request and lets it override the selected group.
		 */
		private static final String NAV_ADDITIONAL_PARAM_NAME = "add_group_id_param";
		
		/**
		 * Written by getFilterStr and read by doPost inside the same synchronized block, so each
		 * request sees the count from its own call.
		 */
		private int aSelectedFilterFieldsCount = 0;
		
	    /**
	     * Example: an empty clause with key "3" gives "where (auc.`GROUP_ID` = 3)", and "where a =
	     * 1" with key "3" gives "where a = 1 and (auc.`GROUP_ID` = 3)". The key is inserted as
	     * given; doPost passes only String.valueOf of a parsed int.
	     */
	    private String getAddFilterAdded(String aFilterStr, String aKeyForAddFilter)
	    {
	    	if (!ADDITIONAL_FILTER.equals(""))
	    	{
	    		if (aFilterStr.equals(""))
	    			aFilterStr = aFilterStr + "where ";
	    		else
	    			aFilterStr = aFilterStr + " and ";
	    		
	    		//добавим краен остатък
	    		aFilterStr = aFilterStr + "(" + ADDITIONAL_FILTER + " = " + aKeyForAddFilter + ")";
	    	}
	    	
	    	return aFilterStr;
	    }
	    
	    //последен етап от формирураното на филтъра
	    private String getFilterStr(HttpSession aSession, String aKeyForAddFilter)
	    {
	    	// With no filter in the session, only the group condition is produced and the count is
	    	// 0.
	    	NomFilter aNomFilter = (NomFilter)aSession.getAttribute("nom_filter");
	    	
	    	String aNomFilterStr = "";
	    	
	 	    aSelectedFilterFieldsCount = 0;
	    	
	    	if(aNomFilter != null)
	    	{
	    		// This retargets the filter object shared through the session to the user type in
	    		// place.
	    		if (aNomFilter.getNomType() != NOM_TYPE)
	    			aNomFilter.setNomType(NOM_TYPE);
	    		
	    		aNomFilterStr = aNomFilter.getFilterStr();
	    		
	    	    //IMPORTANT! Take SelectedFilterFieldsCount here before getAddFilterAdded is called
	    	    aSelectedFilterFieldsCount = aNomFilter.getSelectedFilterFields().size();
	    	}
	    	
	    	aNomFilterStr = getAddFilterAdded(aNomFilterStr, aKeyForAddFilter);
	    	
	    	return aNomFilterStr;
	    }
	    
	    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	    	
	    	aRequest.setCharacterEncoding("cp1251"); 
	        HttpSession session = aRequest.getSession();
	        
	        aResponse.setCharacterEncoding("cp1251");
	        PrintWriter out = aResponse.getWriter();
	        
	        Connection aConn = (Connection)session.getAttribute("db_connection");
	        
	        if(aConn == null)
	        {
	        	aConn = DatabaseConnector.getConnection();
	        	session.setAttribute("db_connection", aConn);
	        }
	        
	        // Drops any user object held in the session on every request, including ones that then
	        // fail the permission check.
	        session.removeAttribute("app_user_object");
	        
	        // Checked before any output so the redirect can still be sent.
	        if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(27), aConn))
			{
	        	aResponse.sendRedirect("no_permission.jsp");
	        	return;
			}
	        
	        out.println("<html>");
	    	out.println("<head><title>Потребители</title>");
	        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
	    	out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
	        out.println(ObjectHTMLUtils.getGridJSHandler());
	        out.println(ObjectHTMLUtils.getLeftNavJSHandler());
	        out.println("</head>");
	        out.println("<body>");
	    	
	        getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest,aResponse); 
	    	getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest,aResponse);
	    	out.println("<center>");
	        
	    	out.println("<br>" + NOM_CAPTION + "<br><br>");
	    	
	    	String aAppGroupIDStr = aRequest.getParameter(APP_USER_GROUP_ID_PARAM);
        	// A missing or non-numeric group id becomes -1, which means "pick the default group"
        	// below.
        	if (aAppGroupIDStr == null)
        		aAppGroupIDStr = "-1";
    		
        	int aAppGroupID = 0;
    		
    		try
    		{
    			aAppGroupID = Integer.parseInt(aAppGroupIDStr);
    		}
    		catch(Exception e)
    		{
    			aAppGroupID = -1;
    		}
    		
    		//група потребители по подразбиране
    		ArrayList<AppUserGroup> aGroups = AppUserController.getAppUserGroups();
    		
    		// With no groups at all, -1 stays, and the filter then asks for GROUP_ID = -1.
    		if ((aAppGroupID == -1) && (aGroups.size() > 0))
    		{
           		aAppGroupID = aGroups.get(0).getID();
        	}
    		
        	String aAddGroupIDParam = aRequest.getParameter(NAV_ADDITIONAL_PARAM_NAME);
        	
        	int aTempGroupID = -1;
        	
        	// A missing or non-numeric add_group_id_param leaves -1 and does not override; any
        	// value of 0 or more replaces the group chosen above, e.g. 5 wins over an
        	// app_user_group_id of 2.
        	if (aAddGroupIDParam != null)
        	{
        	    try
        	    {
        	    	aTempGroupID = Integer.parseInt(aAddGroupIDParam);
        	    }
        	    catch(Exception e)
        	    {
        	    	aTempGroupID = -1;
                }
        	}
        	
        	if (aTempGroupID > -1)
        		aAppGroupID = aTempGroupID;
        	
        	
        	String aOffsetParam = aRequest.getParameter("offset");
        	int aOffsetInt = 0;
        	
	        // A missing or non-numeric offset falls back to 0, i.e. the first page.
	        if(aOffsetParam == null)
	        	aOffsetParam = "0";
	        
	        try
	        {
	        	aOffsetInt = Integer.parseInt(aOffsetParam);
	        }
	        catch(Exception e)
	        {
	        	aOffsetInt = 0;
	        }
	        
	        
	        String aNomFilterStr;
	        int aFilterFieldsCount;
	        // getFilterStr writes the shared count field, so the call and the read of that field
	        // are done together under the instance lock.
	        synchronized (this)
	        {
	        	aNomFilterStr = getFilterStr(session, String.valueOf(aAppGroupID));
	        	aFilterFieldsCount = aSelectedFilterFieldsCount;
	        }
	 
	        
	        out.println("<table border=0 cellpadding=0 cellspacing=0 width='100%' height='100%'>");
	    	out.println("<tr>");
	    	out.println("<td valign='top'>");
	    	
	    	out.println("<form name='" + NAV_FORM_ID + "' id='" + NAV_FORM_ID + "' method='post' action='doViewAppUserNom'>");
   			// The hidden field carries the current group id, so a submit of this form keeps the
   			// selection unless a button's script changes it.
   			out.println("<input type='hidden' id='" + (APP_USER_GROUP_ID_PARAM) + "' name='" + (APP_USER_GROUP_ID_PARAM) + "' value='" + aAppGroupID + "'>");
    		for (AppUserGroup aGroup : aGroups)
    		{
    		   // Each button is flagged as selected when its id equals the chosen group, and it
    		   // gets a setLeftNavFrmAction call with the form id, the field name and its own
    		   // group id.
    		   out.println(ObjectHTMLUtils.getAppUserGroupButtonHtml(aGroup, (aAppGroupID == aGroup.getID()), "setLeftNavFrmAction('" + (NAV_FORM_ID) + "', '" + (APP_USER_GROUP_ID_PARAM) + "', " + aGroup.getID() + ")"));
    		}
    		out.println("</form>");
	    	out.println("</td>");
	    	out.println("<td valign='top'>");
	        
	        // The grid gets the group id under NAV_ADDITIONAL_PARAM_NAME, which doPost honours on
	        // the next request as an override.
	        out.println(ObjectHTMLUtils.getNomViewHTML(aOffsetInt,IConstants.GRID_ROW_COUNT,aConn,aNomFilterStr,NOM_TYPE, aFilterFieldsCount, NAV_ADDITIONAL_PARAM_NAME, String.valueOf(aAppGroupID)));
	        out.println("</td>");
	    	out.println("</tr>");
	    	out.println("</table>");
	        
	        out.println("</center>");
	        
	        getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest,aResponse);
	        out.println("</body>");
	        out.println("</html>");
	    }
	    
	    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	        // GET is handled exactly like POST, so links and form posts render the same page.
	        doPost(aRequest,aResponse);
	    }
}
