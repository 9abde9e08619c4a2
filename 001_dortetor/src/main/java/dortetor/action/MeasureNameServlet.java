/*
 * Runs the edit screen for a single measure-name record, storing the record being edited in the
 * HTTP session between requests. Each request reads the action and ID parameters and either
 * cancels, deletes, saves or redraws the form. Cancel and delete go to the list servlet with the
 * list offset. Save requests go to the list servlet without it. When the form is redrawn, the
 * posted field values are first copied onto the session object through the controller. The hidden
 * fields and the JavaScript submit function written here are what carry the chosen action and
 * offset into the next request.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.HtmlUtils;
import dortetor.SessionUtils;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.MeasureName;
import dortetor.controller.MeasureNameController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class MeasureNameServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private Connection aConn = null;

	/**
	 * servlet/parameter names
	 */	
	private static final String EDIT_OBJECT_KEY_PARAM    = "measure_name_id";
	private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	private static final String ACTION_ID_PARAM          = "action_id";

	/**
	 * Name and id of the hidden input that the page's JavaScript fills with the chosen button
	 * action (1 save, 2 cancel) before submitting.
	 */
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_measure_name_action_id";
	/**
	 * Session key of the MeasureName being edited; it keeps the object and its unsaved changes
	 * across posts of the form.
	 */
	private static final String EDIT_SESSION_OBJECT      = "edit_measure_name_object";
	private static final String VIEW_NOM_SERVLET         = "doViewMeasureNameNom";
	private static final String HTML_FORM_NAME           = "measnamelfrm";
	private static final String EDIT_OBJECT_SERVLET      = "doEditMeasureName";
	
	private static final String FORM_CAPTION = "Данни за мерна единица";


	/**
	 * set user supplied values
	 */
	private ArrayList<String> setMeasureNameObjProperties(MeasureName aMeasureName, HttpServletRequest aRequest){
		// Error texts returned by the controller, one per rejected value; an empty list means
		// every value was accepted.
		ArrayList<String> aRes = new ArrayList<String>();
		Enumeration e = aRequest.getParameterNames();
		while (e.hasMoreElements()) {
			String aName = (String) e.nextElement();
			// Every other parameter name is handed to the controller, including action_id and the
			// hidden edit-action field.
			if (isServiceParam(aName)){
				continue;
			}
			
			String aValue = aRequest.getParameter(aName).toString();
			String aPropAssignRes = MeasureNameController.setProperty(aMeasureName, aName, aValue);
			// The controller signals success with an empty string, so only non-empty results are
			// kept as errors.
			if (!aPropAssignRes.equals("")){
				aRes.add(aPropAssignRes);
			}
		}
		return aRes;
	}
	
		
	private boolean isServiceParam(String name){
		//parameters that are not to be used as property names
		if ((name.equals(EDIT_OBJECT_KEY_PARAM)) || (name.equals(ACTIVE_PAGE_INDEX_PARAM)) || (name.equals("offset"))){
			return true;
		}
		return false;
	}
	/**
	 * JS statements to attach to html output
	 */
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();

		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		
		sb.append("<script>");

		// Builds submitIt1: for action 1 it first asks the user to confirm and stops if they
		// decline. It then writes the offset and action into the hidden inputs by id and submits
		// the form named measnamelfrm. These ids and the form name must match what doPost writes.
		sb.append("function submitIt1(aActionId, aOffset){\n");
		
		sb.append("if ((aActionId == 1) && (!confirm('Сигурни ли сте, че желаете да регистрирате заявка за промяна на наименованието на мярката?'))) return;");
		
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('edit_measure_name_action_id').value = aActionId;\n");
		sb.append("document.measnamelfrm.submit();\n");
		sb.append("}\n");

		sb.append("</script>");
		return sb.toString();
	}
	
	/**
	 * array with object names in tab-stop order
	 * used by js tab stop script
	 */
	private static final String[] MEASURE_NAME_TAB_STOP = {"MeasureNameName", "MeasureNameShortName", "aBtnOk"};
		
	/**
	 * get JS statements to write the tab stop description
	 */
	private String getJSTabStopDescription(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script>\n");
		sb.append("var aTabStopArray = [\n");
		for (int i=0; i<MEASURE_NAME_TAB_STOP.length; i++){
			// A comma follows every entry except the last, giving
			// ["MeasureNameName","MeasureNameShortName","aBtnOk"]; the names match the two input
			// fields and the OK button id.
			sb.append(String.format("\"%1$s\"%2$s", MEASURE_NAME_TAB_STOP[i], i<MEASURE_NAME_TAB_STOP.length-1?",":""));
		}
		sb.append("];\n");
		sb.append("</script>");
		return sb.toString();
	};	
		
	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {

		// Must run before the first getParameter call, because the request body is decoded with
		// the encoding set at that point.
		aRequest.setCharacterEncoding("cp1251"); //for Bulgarian text

		String aMeasureNameID  = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		String aActionId  = aRequest.getParameter(ACTION_ID_PARAM);

		
		HttpSession session = aRequest.getSession();

		//if no aActionId param assume add new
		if (aActionId == null) {aActionId = "0";}
		
		// action_id 1 starts a fresh record: the ID becomes -1 and the session object is dropped,
		// so a new MeasureName is created below.
		if (aActionId.equals("1")) {
			aMeasureNameID = "-1";//new measure name
			//clear session object if any
			session.removeAttribute(EDIT_SESSION_OBJECT);
		}

		//get business object from session
		MeasureName aMeasureName = (MeasureName) session.getAttribute(EDIT_SESSION_OBJECT);
		aResponse.setCharacterEncoding("cp1251"); //for Bulgarian text
		PrintWriter out = aResponse.getWriter();

		//get/create database connection
		Connection aConn = (Connection) session.getAttribute("db_connection");
		// One connection is kept per session and reused by later requests.
		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		// Checked before any page output, so the redirect can still be sent.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(25), aConn)) {
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		
		//get application user id
		int aAppUserId = SessionUtils.getAppUserId(aRequest);

		out.println("<html>");
		out.println("<head><title>" + FORM_CAPTION + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		out.println(getJavaScriptStatements());
		out.println("</head>");
		out.println("<body onLoad='javascript:initKeyCtrls();'>");

		getServletConfig().getServletContext()
				.getRequestDispatcher("/header.jsp")
				.include(aRequest, aResponse);
		getServletConfig().getServletContext()
		.getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);

		try {

			//get page offset for view objects servlet
			String aOffset = aRequest.getParameter("offset");
			if (aOffset == null) {
				aOffset = "0";
			}

			int aIntOffset = 0;
			// A missing or non-numeric offset such as "abc" falls back to 0, the first list page.
			try {
				aIntOffset = Integer.parseInt(aOffset);
			}catch (Exception e) {
				aIntOffset = 0;
			}
			
			//convert to integer 
			int aIntMeasureNameID = 0;
			if (aMeasureNameID == null) {
				aIntMeasureNameID = 0; //new 
			}else {
				// An unparsable ID is treated like a missing one (0), so the ID stored in the
				// session object is used instead.
				try {
					aIntMeasureNameID = Integer.parseInt(aMeasureNameID);
				}catch (Exception e) {
					aIntMeasureNameID = 0;
					aMeasureNameID = null;
				}
			}
			
			//check if editing action delete, cancel or save was requested
			boolean aSaveActionRequested = false;
			// A delete comes from action_id 3; cancel and save come from the hidden edit-action
			// field, whose value 0 means no button was pressed.
			if (aActionId.equals("3") || ((aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM) != null) && (!aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM).equals("0")))){
				int aEditActionID = 0;
				//aActionId = 3 => delete requested
				if (!aActionId.equals("3")) {
					try {
						aEditActionID = Integer.parseInt(aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM));
					}catch (Exception e) {
						// An edit-action value that is not a number is handled as cancel.
						aEditActionID = 2; //cancel
					}
				}
				else {
					aEditActionID = 3; //delete
				}
				
				if (aEditActionID == 2){//cancel
					//clear session object, if any
					if (session.getAttribute(EDIT_SESSION_OBJECT) != null) {
						session.removeAttribute(EDIT_SESSION_OBJECT);
					}
					
					//return to objects view screen
					aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
					return;
				}
				
				if (aEditActionID == 1) {//save
					aSaveActionRequested = true;
				}
				

				if (aEditActionID == 3) {//delete
					try {
						//delete db object
						MeasureNameController.delete(aIntMeasureNameID, aAppUserId, aConn);
						//return to objects view screen
						aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
						return;
					}catch (Exception e){
						displayError(e, out, aIntOffset);
						return;
					}
				}
				
			}
			
			//get object edit data: if changes registered update object properties
			if (aMeasureName == null) {//new
				// A newly created object gets no request values on this pass; posted values are
				// applied only once it already sits in the session.
				aMeasureName = new MeasureName();
				session.setAttribute(EDIT_SESSION_OBJECT, aMeasureName);
			}else {
				ArrayList<String> aAssignErrors = setMeasureNameObjProperties(aMeasureName, aRequest);
				if (!aAssignErrors.isEmpty()) {
					// Any rejected value turns a requested save into a redraw, so the form is
					// shown again with the error texts above it.
					aSaveActionRequested = false;
					for (String aAssignError : aAssignErrors) {
						out.println("<center>" + HtmlUtils.htmlEscape(aAssignError) + "</center><br>");
					}
				}
			}

			// The form does not post measure_name_id, so on later posts the ID is 0 and is taken
			// from the session object. For example, an object with ID 7 makes the ID 7.
			if ((aIntMeasureNameID == 0) && (aMeasureName.getID()>=0)) {
				//set request ID from object 
				aIntMeasureNameID = aMeasureName.getID(); 
			}

			if (!aSaveActionRequested){

				try{
					// Because & binds tighter than ||, this reads as (unmodified object with ID 0)
					// or (positive requested ID that differs from the object's ID); only then is
					// the record reloaded.
					if ((aMeasureName.getID() == 0) & (!aMeasureName.isModified()) || (aIntMeasureNameID >0)&(aIntMeasureNameID != aMeasureName.getID())){
						//load db object
						MeasureNameController.load(aMeasureName, aIntMeasureNameID, aConn);
					}
				}catch (Exception e){
					displayError(e, out, aIntOffset);
					return;
				}
				
				//start entry edit form
				out.println("<center>");
				out.println(getJSTabStopDescription());
				out.println("<form name=\"" + HTML_FORM_NAME + "\" method='post' action='" + EDIT_OBJECT_SERVLET + "'>");

				//add hidden input fields
				out.println("<input type='hidden' id='" + EDIT_OBJECT_ACTION_ID_PARAM + "' name='" + EDIT_OBJECT_ACTION_ID_PARAM + "' value='0'>");
				// Carries the list page offset through each post so cancel, delete and errors can
				// return to the same page.
				out.println("<input type='hidden' id='offset' name='offset' value='" + aIntOffset + "'>");

				//create output table
				out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
				out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));

				//row 2: object detail data
				out.println("<tr><td>");
				out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
				out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
				out.println("<td width=\"10px\"></td>");
				out.println("<td>");

				out.println(getMeasureNameDetailHTML(aMeasureName));

				out.println("</td>");
				out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
				out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
				out.println("</table>");
				out.println("</td></tr>");

				//row 3: buttons

				out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
				out.println("<table cellspacing='5px'>");
				out.println("<tr align='right'>");
				out.println("<td width='220px'>");
				out.println("</td>");//filler cell

				// Action 1 saves after confirmation and action 2 cancels; both pass the current
				// offset to submitIt1.
				out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", "javascript:submitIt1(1, "+ aIntOffset +");", "images/btnOK1.png", 0, 0, "aBtnOk"));
				out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, "+ aIntOffset +");", "images/btnCancel1.png", 0, 0, "aBtnCancel"));

				out.println("</tr>");
				out.println("</table>");
				out.println("</td>");
				out.println("</tr>");
				
				out.println("</table>");
				out.println("</form>");
				out.println("</center>");
				
			}else{//save requested
				try{
					//save
					MeasureNameController.save(aMeasureName, aAppUserId, aConn);
					//return to objects view screen
					aResponse.sendRedirect(VIEW_NOM_SERVLET);
				} catch (Exception e){
					displayError(e, out, aIntOffset);
					return;
				}
			}
		}
		finally{
			// Runs on every exit from the try block, including the redirect and return paths, so
			// the footer and closing tags are always written.
			getServletConfig().getServletContext()
			   .getRequestDispatcher("/footer.jsp")
			   .include(aRequest, aResponse);
			
			out.println("</body>");
			out.println("</html>");
		}
	}
	
	private void displayError(Exception e, PrintWriter out, int aIntOffset) {
		// The exception message is HTML-escaped, and the dialog links back to the list at the same
		// offset.
		out.println(HTMLDialogs.getError("", HtmlUtils.htmlEscape(e.getMessage()),VIEW_NOM_SERVLET + "?offset=" + aIntOffset));
		
	}

	private String getMeasureNameDetailHTML(MeasureName aMeasureName) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));

		// The field names passed here are the ids listed in MEASURE_NAME_TAB_STOP.
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", aMeasureName.getName(), "MeasureNameName", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, true, 0, 100), true, true));
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Съкращение :", aMeasureName.getShortName(), "MeasureNameShortName", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, true, 0, 100), true, true));
	
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		return sb.toString();
	}
	
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		//same as post
		doPost(aRequest, aResponse);
	}

}
