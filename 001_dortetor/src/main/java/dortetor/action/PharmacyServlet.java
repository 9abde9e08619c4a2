/*
 * Edits one pharmacy record through a form that posts back to itself, keeping the Pharmacy being
 * edited in the session under edit_pharmacy_object between requests. doPost checks permission,
 * then starts a new object or loads one by pharmacy_id, applies the posted fields through
 * setPharmacyObjProperties, and saves the object on confirm or drops it on cancel. Errors from
 * loading or saving are shown with displayError. getPharmacyDetailHTML writes the input fields,
 * getJavaScriptStatements the submit helper and getJSTabStopDescription the field order used by
 * the page scripts. Header, menu and footer JSPs are included around the form.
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

import dortetor.HtmlUtils;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Pharmacy;
import dortetor.controller.PharmacyController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class PharmacyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Connection aConn = null;
	
	private static final String EDIT_OBJECT_KEY_PARAM = "pharmacy_id";
	private static final String ACTION_ID_PARAM = "action_id";
	
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_pharmacy_action_id";
	
	private static final String EDIT_SESSION_OBJECT = "edit_pharmacy_object";
	private static final String VIEW_NOM_SERVLET = "doViewPharmacyNom";
	private static final String HTML_FORM_NAME = "pharmfrm";
	private static final String EDIT_OBJECT_SERVLET = "doEditPharmacy";
	private static final String FORM_CAPTION = "Данни за аптека";
	
	/**
	 * Every posted parameter except the three names in isServiceParam is passed with its value to
	 * PharmacyController.setProperty; input names such as PharmacyName come from
	 * getPharmacyDetailHTML.
	 */
	private void setPharmacyObjProperties(Pharmacy aPharmacy, HttpServletRequest aRequest){
		Enumeration e = aRequest.getParameterNames();
		while(e.hasMoreElements()){
			String aName = (String)(e.nextElement());
			
			if (isServiceParam(aName)){
				continue;
			}
			
			PharmacyController.setProperty(aPharmacy, aName, aRequest.getParameter(aName));
		}
	}
	
	/**
	 * Returns true for pharmacy_id, action_id and offset, the navigation parameters that are not
	 * pharmacy fields.
	 */
	private boolean isServiceParam(String name){
		if (name.equals(EDIT_OBJECT_KEY_PARAM) || name.equals(ACTION_ID_PARAM) || name.equals("offset")){
			return true;
		}
		return false;
	}
	
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		
		sb.append("<script>");
		// Sets the hidden offset and edit action fields by id, then posts pharmfrm; the hidden
		// inputs written in doPost carry the matching ids edit_pharmacy_action_id and offset.
		sb.append("function submitIt1(aActionId, aOffset){\n");
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('edit_pharmacy_action_id').value = aActionId;\n");
		sb.append("document." + HTML_FORM_NAME + ".submit();\n");
		sb.append("}\n");
		sb.append("</script>");
		
		return sb.toString();
	}
	
	/**
	 * Control ids listed in the same order as the fields on the page, ending with the confirm
	 * button id aBtnOk; each must match an id written by getPharmacyDetailHTML or getButtonTdHTML.
	 */
	private static final String [] PHARMACY_TAB_STOP ={"PharmacyName",
														"PharmacyInetPass",
														"PharmacyLibraOrderInetAddress",
														"PharmacyLibraOrderInetPass",
														"PharmacyLibraOrderInetCustCode",
														"PharmacyVirtualHost",
														"PharmacyAxp2DataBasePath",
														"aBtnOk"};
	
	/**
	 * Emits the ids as the global JavaScript array aTabStopArray, with a comma after every entry
	 * but the last, e.g. ["PharmacyName","PharmacyInetPass",...,"aBtnOk"].
	 */
	private String getJSTabStopDescription(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<script>\n");
		sb.append("var aTabStopArray = [\n");
		for (int i = 0; i < PHARMACY_TAB_STOP.length; i++){
			sb.append(String.format("\"%1$s\"%2$s", PHARMACY_TAB_STOP[i], 
								i < (PHARMACY_TAB_STOP.length - 1)?",":""));
		}
		
		sb.append("];\n");
		sb.append("</script>");
			
		return sb.toString();
	}
	
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		
		aRequest.setCharacterEncoding("cp1251");
		// The form below posts no pharmacy_id, so on its own submissions this is null and becomes
		// -1 further down, which skips reloading and keeps the edits held in memory.
		String aPharmacyID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		String aActionId = aRequest.getParameter(ACTION_ID_PARAM);
		
		HttpSession session = aRequest.getSession();
		
		if (aActionId == null){
			aActionId = "0";
		}
		
		//Действие 1 - нова аптека, нулираме обекта в сесията
		if (aActionId.equals("1")){
			aPharmacyID = "-1";
			session.removeAttribute(EDIT_SESSION_OBJECT);
		}
		
		// Read after the possible reset above, so action 1 continues with no session object and
		// gets a fresh Pharmacy further down.
		Pharmacy aPharmacy = (Pharmacy)session.getAttribute(EDIT_SESSION_OBJECT);
		
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		
		Connection aConn = (Connection)session.getAttribute("db_connection");
		
		if (aConn == null){
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		// Permission 28 is required; without it the user is sent to no_permission.jsp before any
		// HTML is written.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(28), aConn)){
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		
		out.println("<html>");
		out.println("<head><title>"+FORM_CAPTION+"</title>");
		out.println("<meta http-equiv=\"Content-Type\" "+
					"content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" "+
					"href=\"style1.css\">");
		out.println(getJavaScriptStatements());

		out.println("</head>");
		out.println("<body onLoad='javascript:initKeyCtrls();'>");
			
		getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		
		try{
			String aOffset = aRequest.getParameter("offset");
			
			if (aOffset == null){
				aOffset = "0";
			}
			
			int aIntOffset = 0;
			
			try{
				aIntOffset = Integer.parseInt(aOffset);
			}
			catch(Exception ex){
				aIntOffset = 0;
			}
			
			//ID 0 е централният склад, затова "няма аптека" е -1
			int aIntPharmacyID;
			
			try {
				aIntPharmacyID = Integer.parseInt(aPharmacyID);
			}
			catch(Exception ex){
				aIntPharmacyID = -1;
			}
			
			String aEditActionID = aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM);
			
			if (aEditActionID == null){
				aEditActionID = "0";
			}
			
			// Cancel discards the edited object and returns to the list at the same offset, so the
			// next edit starts fresh.
			if (aEditActionID.equals("2")){
				session.removeAttribute(EDIT_SESSION_OBJECT);
				aResponse.sendRedirect(VIEW_NOM_SERVLET +"?"+"offset="+ aIntOffset);
				return;
			}
			
			// A new object is stored in the session without reading the request; posted fields are
			// applied only to an object that already existed, that is, on the form's own
			// submissions.
			if (aPharmacy == null){
				aPharmacy = new Pharmacy();
				
				session.setAttribute(EDIT_SESSION_OBJECT, aPharmacy);
			}
			else{
				setPharmacyObjProperties(aPharmacy, aRequest);
			}
			
			// Any edit action other than 1 (0 on a plain visit) shows the form; 1 comes from the
			// confirm button and saves.
			if (!aEditActionID.equals("1")){
				try{
					// Loading happens only for an id above -1 that differs from the edited
					// object's ID, e.g. pharmacy_id=5 while the object holds another ID; it runs
					// after the posted fields were applied.
					if ((aIntPharmacyID > -1) && (aIntPharmacyID != aPharmacy.getID())){
						PharmacyController.load(aPharmacy, aIntPharmacyID, aConn);
					}
				}
				catch(Exception ex){
					// A failed load shows the error dialog, which links back to the list, instead
					// of the form; the footer is still written by the finally block.
					displayError(ex, out, aIntOffset);
					return;
				}
				
				out.println("<center>");
				out.println(getJSTabStopDescription());
				out.println("<form name=\""+ HTML_FORM_NAME +"\" method='post' "+
								"action='"+ EDIT_OBJECT_SERVLET +"'>");
				
				// Written by hand so that the id edit_pharmacy_action_id matches what submitIt1
				// looks up.
				out.println("<input type='hidden' id='edit_pharmacy_action_id' "+
										"name='"+ EDIT_OBJECT_ACTION_ID_PARAM +"' "+
										"value='0'>");
				out.println("<input type='hidden' id='offset' "+
										"name='offset' "+
										"value='"+ aIntOffset +"'>");
				out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
				out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));
				
				out.println("<tr><td>");
				//Content HTML
				out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
				out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
				out.println("<td width=\"10px\"></td>");
				out.println("<td>");
	
				//BEGIN - Details
				out.println(getPharmacyDetailHTML(aPharmacy));
				//END - Details
				
				out.println("</td>");
				out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
				out.println("<tr><td colspan=4 "+ "class=\"edtDetailContentBottomBrdr\"></td></tr>");
				out.println("</table>");
				//End Content HTML
				out.println("</td></tr>");
				
				out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
				
				out.println("<table cellspacing='5px'>");
				out.println("<tr align='right'>");
				
				out.println("<td width='220px'>");
				out.println("</td>");
				
				// The button id aBtnOk is also the last entry of the tab-stop list.
				out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", "javascript:submitIt1(1, "+ aIntOffset +");", "images/btnOK1.png", 0, 0, "aBtnOk"));
				
				out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, "+ aIntOffset +");", "images/btnCancel1.png", 0, 0, "aBtnCancel"));
				
				out.println("</tr>");
				out.println("</table>");
				
				out.println("</td>");
				out.println("</tr>");
				out.println("</table>");
				out.println("</form>");
				out.println("</center>");
				
			}
			else{
				try{
					// Saves the session object, whose fields were applied above, then drops it and
					// redirects to the list; on failure the object stays in the session with the
					// user's input.
					PharmacyController.save(aPharmacy, aConn);
					session.removeAttribute(EDIT_SESSION_OBJECT);
					aResponse.sendRedirect(VIEW_NOM_SERVLET +"?"+"offset="+ aIntOffset);
				}
				catch(Exception ex){
					displayError(ex, out, aIntOffset);
					return;
				}
			}
			
		}
		finally{
			// Runs on every exit from the try, including the redirect and error returns, so the
			// page ends with the footer and the closing tags.
			getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
			out.println("</body>");
			out.println("</html>");
		}
	}
	
	/**
	 * The exception message is HTML-escaped before it goes into the dialog, whose link returns to
	 * the list at the given offset.
	 */
	private void displayError(Exception ex, PrintWriter aWriter, int aOffset){
		aWriter.println(HTMLDialogs.getError("", HtmlUtils.htmlEscape(ex.getMessage()), VIEW_NOM_SERVLET +"?offset="+aOffset));
	}
	
	/**
	 * Writes one labelled text row per pharmacy field; the input names match PHARMACY_TAB_STOP and
	 * are what setPharmacyObjProperties passes to PharmacyController.setProperty. The onBlur
	 * handlers check each value on the client by data type, and the customer code is the only
	 * integer field.
	 */
	private String getPharmacyDetailHTML(Pharmacy aPharmacy){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", 
				aPharmacy.getName(), "PharmacyName", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, true, 0, 100), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Парола за връзка :", 
				aPharmacy.getInetPass(), "PharmacyInetPass", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 50), true, true));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Адрес за поръчки :", 
				aPharmacy.getLibraOrderInetAddress(), "PharmacyLibraOrderInetAddress", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 100), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Парола за поръчки :", 
				aPharmacy.getLibraOrderInetPass(), "PharmacyLibraOrderInetPass", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 50), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Клиентски код :", 
				aPharmacy.getLibraOrderInetCustCode(), "PharmacyLibraOrderInetCustCode", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.INTEGER, true, 0, -1), true, true));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Виртуален хост :", 
				aPharmacy.getVirtualHost(), "PharmacyVirtualHost", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 255), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Път до базата данни :", 
				aPharmacy.getAxp2DataBasePath(), "PharmacyAxp2DataBasePath", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 255), true, true));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append("</table>");
		return sb.toString();
	}
	
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		
		// GET is handled as POST, so a list link carrying action_id or pharmacy_id opens the
		// editor.
		doPost(aRequest, aResponse);
	}
}
