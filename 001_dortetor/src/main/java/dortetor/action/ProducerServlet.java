/*
 * Shows a producer edit form and processes what it posts back, keeping the Producer being edited
 * in the HTTP session between requests. doPost resolves the action, the producer id and the list
 * offset from the request. Depending on these it cancels, deletes, saves or redisplays. Between
 * requests, posted fields are copied onto the session Producer through
 * ProducerController.setProperty. Output is streamed to the response as HTML, with shared header,
 * menu and footer JSPs included around the form. The generated JavaScript fills the hidden fields
 * that drive the next request.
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
import dortetor.businessobjects.Producer;
import dortetor.controller.ProducerController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

public class ProducerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Connection aConn = null;
	
	private static final String EDIT_OBJECT_KEY_PARAM = "producer_id";
	private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	private static final String ACTION_ID_PARAM = "action_id";
	
	/**
	 * Hidden form field set by submitIt1: 1 requests a save, 2 a cancel, and 0 (the rendered
	 * default) means no edit action.
	 */
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_producer_action_id";
	
	/**
	 * Session key under which the Producer being edited survives between requests; it is mutated
	 * in place, so changes persist without calling setAttribute again.
	 */
	private static final String EDIT_SESSION_OBJECT = "edit_producer_object";
	/**
	 * List servlet that every cancel, delete and save redirects to, and that error dialogs link
	 * back to.
	 */
	private static final String VIEW_NOM_SERVLET = "doViewProducerNom";
	private static final String HTML_FORM_NAME = "prodlfrm";
	private static final String EDIT_OBJECT_SERVLET = "doEditProducer";
	private static final String FORM_CAPTION = "Данни за производител";
	
	/**
	 * Applies every non-service request parameter to the producer by name and collects the
	 * messages ProducerController.setProperty returns; an empty string means the value was
	 * accepted, so an empty result list means no errors.
	 */
	private ArrayList<String> setProducerObjProperties(Producer aProducer, HttpServletRequest aRequest){
		ArrayList<String> aRes = new ArrayList<String>();
		
		Enumeration e = aRequest.getParameterNames();
		while(e.hasMoreElements()){
			String aName = (String)(e.nextElement());
			
			if (isServiceParam(aName)){
				continue;
			}
			
			// getParameter returns the first value when a name is posted more than once.
			String aValue  = aRequest.getParameter(aName).toString();
			
			String aPropAssignRes = ProducerController.setProperty(aProducer, aName, aValue);
			if (!aPropAssignRes.equals("")){
				aRes.add(aPropAssignRes);
			}
		}
		
		return aRes;
	}
	
	/**
	 * Only producer_id, active_page_index and offset are excluded; any other parameter reaches
	 * ProducerController.setProperty.
	 */
	private boolean isServiceParam(String name){
		if (name.equals(EDIT_OBJECT_KEY_PARAM) || name.equals(ACTIVE_PAGE_INDEX_PARAM) || name.equals("offset")){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the client-side submit routine. It writes the offset and the edit action into the
	 * hidden fields. It copies the ProducerIsActive checkbox into ProducerIsActiveParam as 1 or 0,
	 * because an unchecked HTML checkbox sends no value at all.
	 */
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		
		sb.append("<script>");
		sb.append("function submitIt1(aActionId, aOffset){\n");
		// Only the save action (1) asks for confirmation; cancelling the dialog returns before
		// anything is submitted.
		sb.append("if ((aActionId == 1) && (!confirm('Сигурни ли сте, че желаете да регистрирате заявка за промяна на производителя?')))"+
				" return;");
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('edit_producer_action_id').value = aActionId;\n");
		sb.append("document.getElementById('ProducerIsActiveParam').value = (document.getElementById('ProducerIsActive').checked)?1:0;\n");
		sb.append("document.prodlfrm.submit();\n");
		sb.append("}\n");
		sb.append("</script>");
		
		return sb.toString();
	}
	
	private void displayNewPropertiesDataErrors(ArrayList<String> aErrorList, PrintWriter out){
		out.println(HTMLDialogs.getErrors("", aErrorList, true));
	}
	
	/**
	 * Element ids in keyboard tab order; they must match the field ids emitted by
	 * getProducerDetailHTML and the OK button id given in doPost.
	 */
	private static final String [] PRODUCER_TAB_STOP ={"ProducerName",
														"ProducerAddress",
														"ProducerTel",
														"ProducerEmail",
														"ProducerBulstat",
														"ProducerVatID",
														"ProducerBankName",
														"ProducerBankAccount",
														"ProducerBankCode",
														"ProducerIBANBankCode",
														"ProducerIBANBankAccount",
														"ProducerIBANVatAccount",
														"ProducerIsActive",
														"aBtnOk"};
	
	/**
	 * Emits a global aTabStopArray holding the ids above, e.g.
	 * ["ProducerName","ProducerAddress",...,"aBtnOk"].
	 */
	private String getJSTabStopDescription(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<script>\n");
		sb.append("var aTabStopArray = [\n");
		for (int i = 0; i < PRODUCER_TAB_STOP.length; i++){
			// A comma is appended after every element except the last (i < length - 1), so the
			// literal has no trailing comma.
			sb.append(String.format("\"%1$s\"%2$s", PRODUCER_TAB_STOP[i], 
								i < (PRODUCER_TAB_STOP.length - 1)?",":""));
		}
		
		sb.append("];\n");
		sb.append("</script>");
			
		return sb.toString();
	}
	
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		
		// The request encoding must be set before the first getParameter call, or parameters are
		// decoded with the container default.
		aRequest.setCharacterEncoding("cp1251");
		String aProducerID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		String aActionId = aRequest.getParameter(ACTION_ID_PARAM);
		
		HttpSession session = aRequest.getSession();
		
		// A missing action_id becomes "0" so the equals checks below never run on null.
		if (aActionId == null){
			aActionId = "0";
		}
		
		//Действие 1 - нов производител, нулираме обекта в сесията
		if (aActionId.equals("1")){
			aProducerID = "-1";
			session.removeAttribute(EDIT_SESSION_OBJECT);
		}
		
		Producer aProducer = (Producer)session.getAttribute(EDIT_SESSION_OBJECT);
		
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		
		// The JDBC connection is cached in the session, so later requests from the same session
		// reuse it.
		Connection aConn = (Connection)session.getAttribute("db_connection");
		
		if (aConn == null){
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}
		// Permission is checked before any HTML is written, so the redirect can still be sent.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(24), aConn)){
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		
		int aAppUserId = SessionUtils.getAppUserId(aRequest);
		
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
		
		// The finally block writes the footer and closing tags on every exit from this block,
		// including the early returns after redirects and errors.
		try{
			String aOffset = aRequest.getParameter("offset");
			
			if (aOffset == null){
				aOffset = "0";
			}
			
			int aIntOffset = 0;
			
			try{
				// A non-numeric offset falls back to 0, i.e. the first list page.
				aIntOffset = Integer.parseInt(aOffset);
			}
			catch(Exception ex){
				aIntOffset = 0;
			}
			
			int aIntProducerID;
			
			if (aProducerID == null){
				aIntProducerID = 0;
			}
			else{
				try {
					aIntProducerID = Integer.parseInt(aProducerID);
				}
				catch(Exception ex){
					// An unparseable id is treated like an absent one, so it is later replaced by
					// the session producer's id.
					aIntProducerID = 0;
					aProducerID = null;
				}
			}
			
			boolean aSaveActionRequested = false;
			
			// Because && binds tighter than ||, this reads: action_id is "3", or the edit action
			// field is present and not "0".
			if (aActionId.equals("3") ||
				(aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM) != null) 
				&& !aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM).equals("0")){
				
				int aEditActionID;
				
				// action_id 3 takes precedence over the form field; a non-numeric edit action is
				// treated as 2 (cancel).
				if (!aActionId.equals("3")){
					try{
						aEditActionID = Integer.parseInt(aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM));
					}
					catch(Exception ex){
						aEditActionID = 2;
					}
				}
				else{
					aEditActionID = 3;
				}
				
				// Cancel discards the edited object and returns to the list at the page the user
				// came from.
				if (aEditActionID == 2){
					if(session.getAttribute(EDIT_SESSION_OBJECT)!= null){
						session.removeAttribute(EDIT_SESSION_OBJECT);
					}
					
					aResponse.sendRedirect(VIEW_NOM_SERVLET +"?"+"offset="+ aIntOffset);
					return;
				}
				
				if (aEditActionID == 1){
					aSaveActionRequested = true;
				}
				
				if(aEditActionID == 3){
					try{
						// Delete acts on the id taken from the request (or 0), not on the session
						// object.
						ProducerController.delete(aIntProducerID, aAppUserId, aConn);
						aResponse.sendRedirect(VIEW_NOM_SERVLET +"?"+"offset="+ aIntOffset);
						return;
					}
					catch(Exception ex){
						displayError(ex, out, aIntOffset);
						return;
					}
				}
			}
			
			// On the first request there is nothing to apply, so request fields are only copied
			// onto an existing session object.
			if (aProducer == null){
				aProducer = new Producer();
				
				session.setAttribute(EDIT_SESSION_OBJECT, aProducer);
			}
			else{
				ArrayList<String> aErrorList = setProducerObjProperties(aProducer, aRequest);
				if (aErrorList.size() > 0){
					// Any rejected field turns a save into a redisplay, so the form is shown again
					// below the error list.
					aSaveActionRequested = false;
					displayNewPropertiesDataErrors(aErrorList, out);
				}
			}
			
			// The form does not post producer_id, so on a postback the id is taken from the
			// session object. For example, editing producer 7 resubmits with id 0, which becomes
			// 7.
			if ((aIntProducerID == 0) && (aProducer.getID() >= 0)){
				aIntProducerID = aProducer.getID();
			}
			
			if (!aSaveActionRequested){
				try{
					// Loads from the database when the object is untouched with id 0, or when a
					// positive requested id differs from the one in session (e.g. session holds 7,
					// request asks for 12). The & and | operators evaluate both sides, which is
					// harmless here because the operands are simple comparisons and calls.
					if (((aProducer.getID() == 0) & (!aProducer.isModified()))|
						((aIntProducerID > 0) & (aIntProducerID != aProducer.getID()))	){
						ProducerController.load(aProducer, aIntProducerID, aConn);
					}
				}
				catch(Exception ex){
					displayError(ex, out, aIntOffset);
					return;
				}
				
				out.println("<center>");
				out.println(getJSTabStopDescription());
				out.println("<form name=\""+ HTML_FORM_NAME +"\" method='post' "+
								"action='"+ EDIT_OBJECT_SERVLET +"'>");
				
				// These ids are the ones submitIt1 writes to before submitting the form.
				out.println("<input type='hidden' id='edit_producer_action_id' "+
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
				out.println(getProducerDetailHTML(aProducer));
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
				
				// Button 1 routes through the confirmation and the save branch; button 2 through
				// the cancel branch.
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
					// The session object is saved as-is; the redirect goes to the list without an
					// offset.
					ProducerController.save(aProducer, aAppUserId, aConn);
					aResponse.sendRedirect(VIEW_NOM_SERVLET);
				}
				catch(Exception ex){
					displayError(ex, out, aIntOffset);
					return;
				}
			}
			
		}
		finally{
			getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
			out.println("</body>");
			out.println("</html>");
		}
	}
	
	/**
	 * The exception message is HTML-escaped before being embedded; the dialog links back to the
	 * list at the current offset.
	 */
	private void displayError(Exception ex, PrintWriter aWriter, int aOffset){
		aWriter.println(HTMLDialogs.getError("", HtmlUtils.htmlEscape(ex.getMessage()), VIEW_NOM_SERVLET +"?offset="+aOffset));
	}
	
	/**
	 * Renders one labelled input per producer property, prefilled from the object. Each input name
	 * matches the property name setProducerObjProperties later passes to
	 * ProducerController.setProperty. Each row gets its own on-blur validation arguments; the
	 * second argument is true only for the name field.
	 */
	private String getProducerDetailHTML(Producer aProducer){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", 
				aProducer.getName(), "ProducerName", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, true, 0, 100), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Адрес :", 
				aProducer.getAddress(), "ProducerAddress", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 200), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Телефон :", 
				aProducer.getTel(), "ProducerTel", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 20), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("E-mail :", 
				aProducer.getEmail(), "ProducerEmail", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 50), true, true));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("ЕИК :", 
				aProducer.getBulstat(), "ProducerBulstat", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 10), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("ИН по ДДС :", 
				aProducer.getVatID(), "ProducerVatID", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 20), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Банка :", 
				aProducer.getBankName(), "ProducerBankName", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 100), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Банкова сметка :", 
				aProducer.getBankAccount(), "ProducerBankAccount", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 100), true, true));

		sb.append(ObjectHTMLUtils.getInputTextFieldRow("Код на банката :", 
				aProducer.getBankCode(), "ProducerBankCode", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 8), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("IBAN банков код :", 
				aProducer.getIbanBankCode(), "ProducerIBANBankCode", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 8), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("IBAN сметка :", 
				aProducer.getIbanBankAccount(), "ProducerIBANBankAccount", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 22), true, true));
		
		sb.append(ObjectHTMLUtils.getInputTextFieldRow("IBAN ДДС сметка :", 
				aProducer.getIbanVatAccount(), "ProducerIBANVatAccount", 280, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler
				(DataObjectPropertyType.STRING, false, 0, 22), true, true));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append	(ObjectHTMLUtils.getInputCheckBoxRow
						("Активен", 
						aProducer.isActive(), 
						true, "ProducerIsActive"));
		// Starts at 0 and receives the checkbox state from submitIt1 at submit time, so the active
		// flag is always posted.
		sb.append(ObjectHTMLUtils.getInputHiddenField
					("ProducerIsActiveParam", "0"));
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		sb.append("</table>");
		return sb.toString();
	}
	
	/**
	 * GET and POST share one handler, so the edit page can be opened from a plain link with
	 * producer_id or action_id in the query string.
	 */
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		
		doPost(aRequest, aResponse);
	}
}
