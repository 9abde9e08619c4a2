/*
 * Serves the page that creates, edits and deletes one application user, keeping the AppUser being
 * edited in the session so that each post first copies the form fields onto it. doPost takes the
 * database connection from the session, opening and storing one if none is there, and checks a
 * permission before doing anything else. It then branches on action_id: a delete redirects away,
 * and any other action goes on to the form logic. Inside the form, edit_app_user_action_id chooses
 * between cancel (drop the session object and return to the list), submit (save through
 * AppUserController and redirect) and a plain reload. The script from getJavaScriptStatements
 * fills that hidden field and the offset before posting the form back to doEditAppUser.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.HtmlUtils;
import dortetor.businessobjects.AppUser;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.controller.AppUserController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * Servlet implementation class for Servlet: AppUserServlet
 * used for creating/editing application users
 *
 */
 public class AppUserServlet extends HttpServlet {
	 private static final long serialVersionUID = 1L;
	 /**
	  * Reassigned at the start of every doPost from the session attribute db_connection, and also
	  * read by getAppUserDetailHTML for the group list query.
	  */
	 private Connection aConn = null;
	 
	 private static final String EDIT_OBJECT_KEY_PARAM = "app_user_id"; //the parameter with the id of the object loaded in the form
	 private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	 /**
	  * Top-level action: "1" starts a new user and "3" deletes. Any other value edits or reloads,
	  * and a missing value is treated as "0".
	  */
	 private static final String ACTION_ID_PARAM = "action_id"; 
	 /**
	  * Form-level action written by submitIt1: 1 saves, 2 cancels, and 0 (the hidden field's
	  * default) just re-renders the form.
	  */
	 private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_app_user_action_id";

	 /**
	  * Session key for the AppUser under edit. It persists between posts until a new-user request
	  * or a cancel removes it.
	  */
	 private static final String EDIT_SESSION_OBJECT = "app_user_object"; 
	 private static final String VIEW_NOM_SERVLET = "doViewAppUserNom";
	 private static final String HTML_FORM_NAME = "appusrfrm"; 
	 private static final String EDIT_OBJECT_SERVLET = "doEditAppUser";
	 
	 /**
	  * Optional group id that presets the group of a newly built AppUser.
	  */
	 private static final String NAV_ADDITIONAL_PARAM_NAME = "add_group_id_param";
	 
	 private static final String FORM_CAPTION = "Данни за потребител";
	
	 
	 /* Function for setting the app user's object parameters from the request parameters*/
	 private void setAppUserObjProperties(AppUser aAppUser, HttpServletRequest aRequest){
		 Enumeration e =  aRequest.getParameterNames();
		 while (e.hasMoreElements()) {
			 	String aName = (String)e.nextElement();
			 	if (isServiceParam(aName))
			 		continue;
			 	String aValue = aRequest.getParameter(aName).toString();
			 	AppUserController.setProperty(aAppUser, aName, aValue);
		 }
	  }
	
	 /*Check if request parameter name is not business object related*/ 
	  private boolean isServiceParam(String name){
			// offset is matched as a literal because it has no constant of its own.
			if (name.equals(EDIT_OBJECT_KEY_PARAM)||name.equals(ACTIVE_PAGE_INDEX_PARAM)||name.equals("offset")||name.equals(NAV_ADDITIONAL_PARAM_NAME))
				return true;
			return false;
	  }
	  
	  
	  /**get the JavaScript function submitIt1() used in the app user edit form*/
	  private String getJavaScriptStatements(){
			// submitIt1 writes into the hidden inputs with ids edit_app_user_action_id and offset
			// that doPost emits, then submits the form named appusrfrm. Those ids and the form
			// name must stay in step with doPost.
			StringBuilder sb = new StringBuilder();
			sb.append("<script>\n");
			sb.append("function submitIt1(aActionId, aOffset){\n");
			sb.append("document.getElementById('offset').value = aOffset;\n");
			sb.append("document.getElementById('"+EDIT_OBJECT_ACTION_ID_PARAM+"').value = aActionId;\n");
			sb.append("document.appusrfrm.submit();\n");
			sb.append("}\n");
			sb.append("</script>\n"); 
			
			sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>\n");
			return sb.toString();
	  }

 	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public AppUserServlet() {
		super();
	}   	
	

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
	 */
	 protected synchronized void doPost(HttpServletRequest aRequest,
			 HttpServletResponse aResponse) throws ServletException, IOException {

		 // The request encoding must be set before the first getParameter call, or the container
		 // decodes parameters with its default charset.
		 aRequest.setCharacterEncoding("cp1251");
		 String aAppUserID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		 String aActionId = aRequest.getParameter(ACTION_ID_PARAM);
		 HttpSession session = aRequest.getSession();
		 if (aActionId == null)
			 aActionId = "0";
		 // A new-user request discards any object left in the session and sets the id to -1, so a
		 // fresh AppUser is built further down.
		 if (aActionId.equals("1")){ //request for create a new object
			 aAppUserID = "-1";
			 session.removeAttribute(EDIT_SESSION_OBJECT);
		 }
				 
		 // The connection is cached per session under db_connection, the same attribute
		 // ArticleGroupNomServlet reads.
		 aConn = (Connection)session.getAttribute("db_connection");
		 if (aConn == null){ //create new connection only if not exist in the sesison
			 aConn = DatabaseConnector.getConnection();
			 session.setAttribute("db_connection", aConn);
		 }
		 // The permission check runs before any output is written, so sendRedirect can still
		 // replace the response.
		 if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(27), aConn)){
			 aResponse.sendRedirect("no_permission.jsp");
			 return;
		 }
		 int aIntAppUserID;
		 // A missing or non-numeric id becomes 0. A bad id also clears aAppUserID.
		 if (aAppUserID == null){
			 aIntAppUserID = 0;
		 }else
			 try{
				 aIntAppUserID = Integer.parseInt(aAppUserID);
			 }catch (Exception ex){
				 aIntAppUserID = 0; aAppUserID = null;
			 }
		 if (aActionId.equals("3")){ //request for delete
			 // Id 0 (missing or unparsable) and ids 2 and 4 are never deleted; the request goes to
			 // main.jsp instead.
			 if (aIntAppUserID == 0||aIntAppUserID == 2||aIntAppUserID == 4){
				 aResponse.sendRedirect("main.jsp");
			 }else{
	    	 	 // This parse cannot fail, because a non-zero aIntAppUserID means aAppUserID
	    	 	 // already parsed.
	    	 	 AppUserController.deleteUser(Integer.parseInt(aAppUserID), aConn);
	    	 	 aResponse.sendRedirect(VIEW_NOM_SERVLET);
			 }
			 return;
		 }
		 AppUser aAppUser = (AppUser) session.getAttribute(EDIT_SESSION_OBJECT);
		 // The encoding is set before getWriter so that the writer uses cp1251, matching the meta
		 // tag below.
		 aResponse.setCharacterEncoding("cp1251");
		 PrintWriter out = aResponse.getWriter();
		 out.println("<html>");
		 out.println("<head><title>"+FORM_CAPTION+"</title>");
		 out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		 out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		 out.println(getJavaScriptStatements());
		 out.println("</head>");
		 out.println("<body>");
		 // call header, menu
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/header.jsp"  ).include( aRequest, aResponse );
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/menu.jsp"  ).include( aRequest, aResponse );

		 
		 String aOffset = aRequest.getParameter("offset");
		 if (aOffset == null)
			 aOffset = "0";
		 // The offset is the list page position. A bad value becomes 0, and the offset is carried
		 // back to the list on cancel and kept in the hidden offset field.
		 int aIntOffset = 0;
		 try{
			 aIntOffset = Integer.parseInt(aOffset);
		 }catch (Exception ex){
			 aIntOffset = 0;
		 }
		 
		 //detect if save action is requested
		 boolean aSaveActionRequested = false;
		 // Only a present, non-"0" edit action counts. For example, "1" requests a save, "2" or
		 // any non-number cancels, and another number such as "5" falls through to a plain reload.
		 if (aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM) != null)
			 if(!aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM).equals("0")){
				 int aEditActionID;
				 try{
					 aEditActionID = Integer.parseInt(aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM));
				 }catch (Exception ex){
					 aEditActionID = 2; //cancel action by default
				 }
				 if (aEditActionID == 2){
					 if (session.getAttribute(EDIT_SESSION_OBJECT) != null)
						 session.removeAttribute(EDIT_SESSION_OBJECT);
					 aResponse.sendRedirect(VIEW_NOM_SERVLET+"?offset="+aIntOffset);
					 return;
				 }
				 if (aEditActionID == 1) //submit
					 aSaveActionRequested = true;
			 }

		 // -1 means no preset group. For example, add_group_id_param=7 gives a new user group 7,
		 // while a non-number leaves -1.
		 String aNavGroupIDParam = aRequest.getParameter(NAV_ADDITIONAL_PARAM_NAME);
		 int aNavGroupIDInt = -1;
		 if (aNavGroupIDParam!=null)
			 try{
				 aNavGroupIDInt = Integer.parseInt(aNavGroupIDParam);
			 }catch (Exception ex){
				 aNavGroupIDInt = -1;
			 }
		 
		 // The new object is stored in the session before any property is set. Later posts
		 // therefore find it and take the else branch, which overwrites its fields from the form.
		 if (aAppUser == null){
			 aAppUser = new AppUser();
			session.setAttribute(EDIT_SESSION_OBJECT, aAppUser);
			if (aNavGroupIDInt > -1){
				aAppUser.setGroupID(aNavGroupIDInt);
			}
		 }else{
			 setAppUserObjProperties(aAppUser, aRequest);
		 }
		 
		 //load the requested AppUser object if possible
		 if (aIntAppUserID == 0 && aAppUser.getID() >= 0){
			 aIntAppUserID = aAppUser.getID();
		 }
		//Do actual saving if requested otherwise do the load 
		if (aSaveActionRequested){
			try {
				AppUserController.save(aAppUser, aConn);
				aResponse.sendRedirect(VIEW_NOM_SERVLET);
				return;
			} catch (SQLException e) {
				e.printStackTrace();
				out.println("<center>" + HtmlUtils.htmlEscape(String.valueOf(e.getMessage())) + "</center>");
			}
		}
		 
		 try {
			 // The user is loaded from the database either when the session object has id 0 and is
			 // unmodified, or when the request names a different positive id. For example, if the
			 // object holds id 5 and app_user_id=9 arrives, user 9 is loaded into it. Load errors
			 // are only printed to the stack trace.
			 if (((aAppUser.getID() == 0)&(!aAppUser.isModified())) ||
					 ((aIntAppUserID > 0)& (aIntAppUserID != aAppUser.getID())))
				 AppUserController.loadAppUser(aAppUser, aIntAppUserID, aConn);
		 } catch (SQLException e) {
			 e.printStackTrace();
		 }
		 
		 //start form processing
		 out.println("<center>");
		 out.println("<form name=\""+HTML_FORM_NAME+"\" method='post' action='"+EDIT_OBJECT_SERVLET+"'>");
		 // The hidden field starts at 0, so a submit that bypasses submitIt1 counts as a reload.
		 out.println("<input type='hidden' id='" + EDIT_OBJECT_ACTION_ID_PARAM + "' name='" + EDIT_OBJECT_ACTION_ID_PARAM + "' value='0'>");
		 out.println("<input type='hidden' id='offset' name='offset' value='"+aIntOffset+"'>");
		 out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
		 out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));
		 out.println("<tr><td>");
		out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		 out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
		 out.println("<td width=\"10px\"></td>");
		 out.println("<td>");
		 out.println(getAppUserDetailHTML(aAppUser));
		 out.println("</td>");
		 out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
		 out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
		 out.println("</table>");
		 out.println("</td></tr>"); 
		 out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
		    out.println("<table cellspacing='5px'>");
		    out.println("<tr align='right'>");
		    out.println("<td width='220px'>");
		    out.println("</td>");
			// The buttons call submitIt1 with action 1 (save) or 2 (cancel) plus the current
			// offset.
			out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", 
					"javascript:submitIt1(1, "+aIntOffset+");", "images/btnOK1.png", 0, 0));
			out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, "+aIntOffset+");", "images/btnCancel1.png", 0, 0));
		    out.println("</tr>");
		    out.println("</table>");
		    out.println("</td>");
		    out.println("</tr>");
		 out.println("</table>");
		 out.println("</form>");
		 out.println("</center>");
		 this.getServletConfig().getServletContext().getRequestDispatcher( "/footer.jsp"  ).include( aRequest, aResponse );
		 out.println("</body>"); 
		 out.println("</html>"); 	 
	 }

	 /**
	  * Each input name (AppUserName, AppUserPwd1, AppUserPwd2, AppUserGroupID, AppUserComment)
	  * comes back on the next post as a request parameter, which setAppUserObjProperties hands to
	  * AppUserController.setProperty.
	  */
	 private String getAppUserDetailHTML(AppUser aAppUser){
		StringBuilder sb = new StringBuilder(); 
		sb.append("<table>");
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", aAppUser.getName(), 
				"AppUserName", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
						true, -1, 100), true, true));
		
		// For an id of 0 or more, the literal [$samepwd] is shown instead of the object's
		// passwords. Only an object with a negative id echoes back what was typed.
		sb.append(ObjectHTMLUtils.getInputPasswordFieldRow("Парола 1 :", ((aAppUser.getID()<0)?aAppUser.getPwd1():"[$samepwd]"), 
				"AppUserPwd1", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
						true, 0, 50)));
		
		sb.append(ObjectHTMLUtils.getInputPasswordFieldRow("Парола 2 :", ((aAppUser.getID()<0)?aAppUser.getPwd2():"[$samepwd]"), 
				"AppUserPwd2", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
						true, 0, 50)));
		
		// The group choices are the app_user_central rows whose group_id is null, queried through
		// the aConn field that doPost sets.
		sb.append(ObjectHTMLUtils.getSelectControlRow("Група :",
				aAppUser.getGroupID()+"", "AppUserGroupID", DatabaseConnector.openSQL("select aug.id, aug.`NAME` GroupName from `app_user_central` aug where aug.group_id is null order by aug.`NAME`;", aConn), "id", "GroupName", 1, 280));
		
		
		sb.append("<tr>\n");
		sb.append("<td colspan='2'>\n");
		sb.append("<table border='0' cellpadding='0' cellspacing='0'>\n");
		sb.append("<tr>\n");
		sb.append("<td class='ctrlLabelStyle'>\n");
		sb.append(HtmlUtils.htmlEscape("Описание :"));
		sb.append("</td>\n");
		sb.append("</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td class='ctrlDataStyle'>\n");
		sb.append(ObjectHTMLUtils.getTextArea("AppUserComment", HtmlUtils.htmlEscape2(aAppUser.getComment()), 20, 55));
		sb.append("</td>\n");
		sb.append("</tr>\n");
		sb.append("</table>\n");
		sb.append("</td>\n");
		sb.append("</tr>\n");
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		return sb.toString();
	 }
	 
	 /* (non-Java-doc)
	  * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
	  */
	  protected void doGet(HttpServletRequest aRequest,
			  HttpServletResponse aResponse) throws ServletException, IOException {
		  // GET is handled exactly like POST, so a link carrying app_user_id and action_id opens
		  // the form directly.
		  doPost(aRequest, aResponse);
	  }   	
}
