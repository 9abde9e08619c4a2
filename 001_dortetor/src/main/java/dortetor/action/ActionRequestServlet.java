/*
 * Renders one action request as an HTML page. The request's id parameter is parsed, the request is
 * loaded through ActionRequestController using the session's database connection, and its fields,
 * status grid and change description are written out. doGet forwards to doPost, which reuses or
 * opens a per-session connection and checks permission before any output. It then wraps the
 * content in the included header, menu and footer JSPs. The connection is copied into the aConn
 * field inside a block synchronized on the servlet, and displayActionRequestInfo reads that field,
 * so it has to run inside that same block. A failure while parsing or loading is shown as an error
 * dialog that links back to the list servlet at the requested offset.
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

import dortetor.HtmlUtils;
import dortetor.businessobjects.ActionRequest;
import dortetor.controller.ActionRequestController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class ActionRequestServlet extends HttpServlet
{
	
	private static final long serialVersionUID = 1L;
		/**
		 * Connection for the request being rendered at the moment; doPost sets it under
		 * synchronized(this) and displayActionRequestInfo reads it, because one servlet instance
		 * serves concurrent requests.
		 */
		private Connection aConn = null;
		
		/**
		 * Request parameter carrying the numeric id of the action request to show.
		 */
		private static final String EDIT_OBJECT_KEY_PARAM =  "action_request_id";
		private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
		private static final String ACTION_ID_PARAM = "action_id";
		
		/**
		 * Target of the error dialog's return link; displayError appends "?offset=" and the parsed
		 * offset, so the list reopens at the same position.
		 */
		private static final String VIEW_NOM_SERVLET = "doViewActionRequests";
		private static final String HTML_FORM_NAME = "actionrequestfrm";
		private static final String EDIT_OBJECT_SERVLET = "doEditActionRequest";
		
		
	    protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	    	
	    	// The encoding has to be set before any parameter is read, or Cyrillic parameter
	    	// values are decoded with the container default.
	    	aRequest.setCharacterEncoding("cp1251"); 
	        HttpSession session = aRequest.getSession();
	        
	        // The response charset is set before getWriter, since the writer's encoding is fixed
	        // once it is obtained.
	        aResponse.setCharacterEncoding("cp1251");
	        PrintWriter out = aResponse.getWriter();
	        
	        // The connection is kept in the session under "db_connection", so the first request of
	        // a session opens it and later requests reuse it.
	        Connection aSessionConn = (Connection)session.getAttribute("db_connection");
	        
	        if(aSessionConn == null)
	        {
	        	aSessionConn = DatabaseConnector.getConnection();
	        	session.setAttribute("db_connection", aSessionConn);
	        }
	        
	        // The permission check runs before anything is written, so the redirect can still be
	        // sent; on a redirect no page markup is produced.
	        if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(26), aSessionConn))
			{
	        	aResponse.sendRedirect("no_permission.jsp");
	        	return;
			}
	        
	        String aOffset = aRequest.getParameter("offset");
	        // A missing or non-numeric offset becomes 0, e.g. "abc" gives 0; the offset is used
	        // only in the error dialog's return link.
	        if(aOffset == null)
	        	aOffset = "0";
	        
	        int aIntOffset = 0;
	        
	        try
	        {
	        	aIntOffset = Integer.parseInt(aOffset);
	        }
	        catch(Exception e)
	        {
	        	aIntOffset = 0;
	        }
	        
	        aRequest.getParameter(ACTION_ID_PARAM);
	        String aActionRequestId = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
	        
	        out.println("<html>");
	    	out.println("<head><title>Заявка за промяна на номенклатура</title>");
	        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
	        out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
	        out.println("</head>");
	        out.println("<body>");
	    	getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest,aResponse); 
	    	getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest,aResponse);
	    	out.println("<center>");
	    	// Serializes renderings on this instance, so aConn stays the same connection through
	    	// loadById and displayActionRequestInfo.
	    	synchronized(this)
	    	{
	    	aConn = aSessionConn;
	        try 
	    	{   
	        	
	        	int aActionRequestIdInt = -1;
	        	try
	        	{
	        		// A missing id (null) or a non-numeric one makes parseInt throw; it is
	        		// replaced by a user-facing message that displayError shows.
	        		aActionRequestIdInt = Integer.parseInt(aActionRequestId);
	        	}
	        	catch(Exception e)
	        	{
	        		throw new Exception("Некоректно подадени параметри!");
	        	}
	        	
	        	// loadById fills this empty object in place, using the connection held in aConn.
	        	ActionRequest aActionRequest = new ActionRequest();
	        	
	        	ActionRequestController.loadById(aActionRequest, aActionRequestIdInt, aConn);
	        	displayActionRequestInfo(aActionRequest, out);
	        }
	    	catch(Exception e)
	    	{
	    		// The exception is caught inside the synchronized block, so the closing markup
	    		// below is written after both success and failure.
	    		displayError(e,out,aIntOffset);
	    	} 
	    	}
	        out.println("</center>");
	    	getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest,aResponse);
	        out.println("</body>");
	        out.println("</html>");
	    }
	    
	    /**
	     * Builds a two-column table of label/value rows with a separator row after each one but
	     * the last. Text values are HTML-escaped, while the numeric key and the dates are
	     * formatted directly. It then appends the status grid and the change description, which
	     * both query through aConn, so the caller must already have set that field.
	     */
	    private void displayActionRequestInfo(ActionRequest aActionRequest, PrintWriter out)
	    {
	    	out.println("<br>");
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("<table border='0' cellpadding='0' cellspacing='2'>\n");
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Номенклатура: ",HtmlUtils.htmlEscape(aActionRequest.getNomDisplayName())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Действие: ",HtmlUtils.htmlEscape(aActionRequest.getActionName())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Наименование: ",HtmlUtils.htmlEscape(aActionRequest.getNomObjName())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Код в номенклатурата: ",String.valueOf(aActionRequest.getNomKey())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Дата и час на заявяване: ",ObjectHTMLUtils.getFormattedDate(aActionRequest.getActionDate(),"dd.MM.yyyy HH:mm:ss")));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	// The status label is chosen by isProcessed, and the completion-date row below is
	    	// added only in the processed case.
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Статус: ",HtmlUtils.htmlEscape(aActionRequest.isProcessed()?"Приключена":"Обработка")));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	
	    	if (aActionRequest.isProcessed())
	    	{
	    		sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Дата и час на завършване: ",ObjectHTMLUtils.getFormattedDate(aActionRequest.getProcessDate(),"dd.MM.yyyy HH:mm:ss")));
	    		sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	}
	    	
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Обект: ",HtmlUtils.htmlEscape(aActionRequest.getRequestSenderName())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Потребител: ",HtmlUtils.htmlEscape(aActionRequest.getUserName())));
	    	sb.append(ObjectHTMLUtils.getCategoryTableSeparatorRow());
	    	sb.append(ObjectHTMLUtils.getCategoryTableLabelInfoRow("Забележка: ",HtmlUtils.htmlEscape(aActionRequest.getRemark())));
	    	sb.append("</table>\n");
	    	// The table is wrapped in a category view whose title ends with the request's id.
	    	out.println(ObjectHTMLUtils.getCategoryViewHTML("Данни за заявка за промяна с код " + aActionRequest.getID(),sb.toString(),"",""));
	    	out.println("<br><br>\n");
	    	out.println(ObjectHTMLUtils.getActionRequestStatusInfoGrid(aActionRequest,aConn));
	    	out.println("<br><br>\n");
	    	out.println(ActionRequestController.getNomChangeDescription(aActionRequest, aConn));
	    	
	    }
	    
	    private void displayError(Exception e,PrintWriter out, int aIntOffset)
	    {
	    	out.println(HTMLDialogs.getError("",HtmlUtils.htmlEscape(e.getMessage()),VIEW_NOM_SERVLET + "?offset=" + aIntOffset));
	    	
	    }
	    
	    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException 
	    {
	        // GET is handled exactly like POST, so links and form posts render the same page.
	        doPost(aRequest,aResponse);
	    }
}
