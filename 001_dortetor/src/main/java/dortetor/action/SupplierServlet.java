/*
 * Serves the supplier detail page. A single handler reads the request parameters and chooses to
 * cancel, delete, save or show the edit form for a Supplier. The Supplier being edited lives in
 * the HTTP session, so each round trip first copies the submitted form fields onto it through
 * SupplierController.setProperty, then loads it from the database, saves it, or renders it again.
 * The page's script function submitIt1 writes the chosen action and the list offset into hidden
 * inputs before it submits. The tab-stop array lists ids that getSupplierDetailHTML renders. Once
 * the main try block starts, a finally block writes the footer and closing tags.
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
import dortetor.businessobjects.Supplier;
import dortetor.controller.SupplierController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * Servlet for viewing, editing and deleting a supplier.
 */
public class SupplierServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    private Connection aConn = null;
    
    /**
     * Request parameter holding the supplier id. It arrives from the list links, and
     * isServiceParam keeps it away from setProperty.
     */
    private static final String EDIT_OBJECT_KEY_PARAM = "supplier_id";
    private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
    private static final String ACTION_ID_PARAM = "action_id";
    /**
     * Id and name of the hidden input that submitIt1 fills with 1 (OK) or 2 (Cancel). A non-zero
     * value routes doPost into the edit-action branch.
     */
    private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_supplier_action_id";
    
    /**
     * Session attribute that keeps the Supplier being edited between the render request and the
     * submit request.
     */
    private static final String EDIT_SESSION_OBJECT = "edit_supplier_object";
    /**
     * Target of every redirect back to the supplier list. The cancel and delete redirects carry
     * the offset back to it.
     */
    private static final String VIEW_NOM_SERVLET = "doViewSupplierNom";
    private static final String HTML_FORM_NAME = "supplfrm";
    /**
     * Form action, so the form posts back to this handler.
     */
    private static final String EDIT_OBJECT_SERVLET = "doEditSupplier";
    
    private static final String FORM_CAPTION = "Данни за доставчик";
    
	
	/**
	 * Forwards every request parameter except the three service names to
	 * SupplierController.setProperty. A non-empty return counts as an error message, and the
	 * messages are collected in the order the names come. The hidden inputs, such as
	 * edit_supplier_action_id and the ...Param checkbox mirrors, are forwarded too. An empty list
	 * means no assignment reported an error.
	 */
	private ArrayList<String> setSupplierObjProperties(Supplier aSupplier, HttpServletRequest aRequest){
		ArrayList<String> aRes = new ArrayList<String>();
		Enumeration e = aRequest.getParameterNames();
        while(e.hasMoreElements()){
            String aName = (String)e.nextElement();
            if (isServiceParam(aName)){
                continue;
            }
            // When a name is submitted more than once, getParameter returns only its first value.
            String aValue = aRequest.getParameter(aName).toString();
            String aPropAssignRes = SupplierController.setProperty(aSupplier, aName, aValue);
            if (!aPropAssignRes.equals("")){
            	aRes.add(aPropAssignRes);
            }
        }
		return aRes;
	}

	/**
	 * Returns true only for supplier_id, active_page_index and offset. These carry navigation
	 * state rather than supplier data.
	 */
	private boolean isServiceParam(String name) {
		if (!name.equals(EDIT_OBJECT_KEY_PARAM) && 
			!name.equals(ACTIVE_PAGE_INDEX_PARAM) && 
			!name.equals("offset") 
			) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Builds the head scripts: two external files plus submitIt1, which the OK and Cancel buttons
	 * call with their action id and the current offset.
	 */
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");

		// custom java script
		sb.append("<script>");
		        sb.append("function submitIt1(aActionId, aOffset){\n");		
				// Only action 1 (OK) asks for confirmation. Declining returns before anything is
				// written, so nothing is submitted.
				sb.append("if ((aActionId == 1) && (!confirm('Сигурни ли сте, че желаете да регистрирате заявка за промяна на доставчика?'))) return;");        
		        sb.append("document.getElementById('offset').value = aOffset;\n");
		        sb.append("document.getElementById('" + EDIT_OBJECT_ACTION_ID_PARAM + "').value = aActionId;\n");
		        // Unchecked checkboxes are not submitted at all, so their state is copied as 1 or
		        // 0 into the hidden ...Param inputs rendered by getSupplierDetailHTML. These ids
		        // must match exactly.
		        sb.append("document.getElementById('SupplierIsNZOKSupplierParam').value = (document.getElementById('SupplierIsNZOKSupplier').checked)?1:0;\n");
		        sb.append("document.getElementById('SupplierIsTaxRegisteredParam').value = (document.getElementById('SupplierIsTaxRegistered').checked)?1:0;\n");
		        sb.append("document." + HTML_FORM_NAME + ".submit();\n");
		        sb.append("}\n");
		sb.append("</script>");
		return sb.toString();
	}
	
	/**
	 * Prints the setProperty messages in a dialog with a back button. The edit form is still
	 * rendered after it.
	 */
	private void displayNewPropertiesDataErrors(ArrayList<String> aErrorList, PrintWriter out){
		out.println(HTMLDialogs.getErrors(/*caption*/"", aErrorList, /*with back button*/true));
	}
	
	/**
	 * Element ids in tab order. Each entry equals a field id rendered by getSupplierDetailHTML or
	 * the OK button id given in doPost, so a new form field needs its id added here.
	 */
	private static final String[] SUPPLIER_TAB_STOP = {
		"SupplierName",
		"SupplierSticker",
		"SupplierAddress",
		"SupplierTel",
		"SupplierEmail",
		"SupplierBulstat",
		"SupplierVatID",
		"SupplierBankName",
		"SupplierBankAccount",
		"SupplierBranchNo",
		"SupplierBankAddress",
		"SupplierBankCode",
		"SupplierIBANBankCode",
		"SupplierIBANBankAccount",
		"SupplierIBANVatAccount",
		"SupplierPharmacyCode",
		"SupplierIsNZOKSupplier",
		"SupplierIsTaxRegistered",
		"SupplierDiscountMethod",
		"aBtnOk"
	};
	
	
	/**
	 * Emits a global script variable aTabStopArray built from SUPPLIER_TAB_STOP.
	 */
	private String getJSTabStopDescription(){
		StringBuilder sb = new StringBuilder();
		sb.append("<script>\n");
		sb.append("var aTabStopArray = [\n");
		for (int i = 0; i < SUPPLIER_TAB_STOP.length; i++){
		    // Quotes each id and adds a comma after every entry except the last. For the ids A, B,
		    // C this yields "A","B","C".
		    sb.append(String.format("\"%1$s\"%2$s", SUPPLIER_TAB_STOP[i], (i < SUPPLIER_TAB_STOP.length-1) ? "," : ""));
		}
		sb.append("];\n");
	    sb.append("</script>");
	    return sb.toString();
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// The encoding must be set before the first getParameter call, or the parameters are
		// decoded with the container default.
		aRequest.setCharacterEncoding("cp1251");
		
		// get passed form data
		String aSupplierID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		// A missing action_id becomes "0". In that case only edit_supplier_action_id can trigger
		// cancel, save or delete.
		String aActionId = aRequest.getParameter(ACTION_ID_PARAM);
        HttpSession session = aRequest.getSession();
        if (aActionId == null){
            aActionId = "0";
        }
        // Action 1 opens a blank form. The id becomes -1 and the session object is dropped, so a
        // fresh Supplier is created further down.
        if (aActionId.equals("1")){// create new object
        	aSupplierID = "-1";
            session.removeAttribute(EDIT_SESSION_OBJECT);
        }
		Supplier aSupplier = (Supplier)session.getAttribute(EDIT_SESSION_OBJECT);
		
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		// The connection is cached in the session: the first request opens and stores one, and
		// later requests in the same session reuse it.
		Connection aConn = (Connection)session.getAttribute("db_connection");
		if (aConn == null){
		    aConn = DatabaseConnector.getConnection();
		    session.setAttribute("db_connection", aConn);
		}
		// The permission check runs before any markup is written. On failure the method redirects
		// and returns before the try block, so no footer is written.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(23), aConn)){
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		int aAppUserId = SessionUtils.getAppUserId(aRequest);
		out.println("<html>");
		out.println("<head><title>" + FORM_CAPTION + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		out.println(getJavaScriptStatements());
		out.println("</head>");
		out.println("<body onLoad='javascript:initKeyCtrls();'>");

		// Header and menu are included after the head and before the page content.
		getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		
		try{
		
		// get the offset (active page number) request value
		String aOffset = aRequest.getParameter("offset");
		// A missing or non-numeric offset falls back to 0. For example, "abc" gives 0.
		if (aOffset == null){
			aOffset = "0";
		}
		int aIntOffset = 0;
		try{
		    aIntOffset = Integer.parseInt(aOffset);
		}
		catch(Exception e){
			aIntOffset = 0;
		}
		
		
		int aIntSupplierID = 0;
        // A missing id gives 0, "-1" gives -1, and a non-numeric value leaves 0.
        if (aSupplierID == null){
        	aIntSupplierID = 0;
        }
        else{
        	try{
        		aIntSupplierID = Integer.parseInt(aSupplierID);
        	}
        	catch(Exception e){
        		aSupplierID = null;
        	}
        }
        
        boolean aSaveActionRequested = false;
        // Because && binds tighter than ||, this reads: action_id is 3, or edit_supplier_action_id
        // is present and not "0".
        if (aActionId.equals("3") ||
         (aRequest.getParameter("edit_supplier_action_id") != null) && !aRequest.getParameter("edit_supplier_action_id").equals("0")){
        	int aEditActionID = 0;

 			if (!aActionId.equals("3")){
                try{
                	aEditActionID = Integer.parseInt(aRequest.getParameter("edit_supplier_action_id"));
                }
                catch(Exception e){
                	// An unparseable edit action is treated as cancel.
                	aEditActionID = 2;
                }				
 			}
 			else{
 				// Action 3 means delete, triggered by the delete button on the list page.
 				aEditActionID = 3; // in case of delete button pressed on the nomenclature table
 			}			
		
		    // Cancel discards the session copy, including any unsaved edits, and returns to the
		    // list at the same offset.
		    if (aEditActionID == 2){ // cancel editing
			   if (session.getAttribute(EDIT_SESSION_OBJECT) != null){
				   session.removeAttribute(EDIT_SESSION_OBJECT);
			   }
		       aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
		       return;
		    }
		    if (aEditActionID == 1){ // save data
		    	aSaveActionRequested = true;
		    }
			if (aEditActionID == 3){
				try{
					// Deletes by the parsed id, which is 0 when supplier_id was missing or
					// invalid. Failures are shown as an error dialog.
					SupplierController.delete(aIntSupplierID, aAppUserId, aConn);
					aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
					return;
				}
				catch(Exception e){
					displayError(e, out, aIntOffset);
					return;
				}
			}
        }
		
		
        // new object
		if (aSupplier == null){
		    // With no supplier in the session, a new one is stored. The submitted fields are not
		    // applied to it on this request.
		    aSupplier = new Supplier();
            session.setAttribute(EDIT_SESSION_OBJECT, aSupplier);
		}
		
		// assign the properties from the form
		else{
		    // Applies the submitted fields to the session supplier. Any error cancels a requested
		    // save, and the form is shown again with the values as assigned.
		    ArrayList<String> aErrorList = setSupplierObjProperties(aSupplier, aRequest);
		    if (aErrorList.size() > 0 ){
		    	aSaveActionRequested = false; // new data (properties) are not stored, because error messages are otputed
		    	displayNewPropertiesDataErrors(aErrorList, out);
		    }
		}		
		// When no id was passed, the session supplier's own id is used, so the load check below
		// compares the object with itself.
		if (aIntSupplierID == 0 && aSupplier.getID() >= 0){
			aIntSupplierID = aSupplier.getID();
		}
		
		if (!aSaveActionRequested){// request comes from nomenclature table form
			// load the data from database
			try{
			   // Loads when the object is blank and unmodified (id 0, not modified), or when a
			   // positive id differs from the session object's id. For example, if the session
			   // holds supplier 5 and the link passes supplier_id=8, supplier 8 is loaded into the
			   // same object. Opening supplier 5 again keeps the session copy with its edits. The
			   // non-short-circuit & gives the same result as && here.
			   if ((aSupplier.getID() == 0) & !aSupplier.isModified()||
				   (aIntSupplierID > 0) & (aIntSupplierID != aSupplier.getID())){
					SupplierController.load(aSupplier, aIntSupplierID, aConn);
			   }
			}
			catch(Exception e){
			   displayError(e, out, aIntOffset);
			   return;
		   }

		    out.println("<center>");
		    // The tab-stop array is written before the form, so the ids it lists belong to
		    // elements that follow it.
		    out.println(getJSTabStopDescription());
			out.println("<form name=\"" + HTML_FORM_NAME + "\" method='post' action='" + EDIT_OBJECT_SERVLET + "'>");
			out.println("<input type='hidden' id='" + EDIT_OBJECT_ACTION_ID_PARAM + "' name='" + EDIT_OBJECT_ACTION_ID_PARAM + "' value='0'>"); // indicates if the request comes from Edit form
			// Hidden offset input that submitIt1 overwrites, so the cancel and delete redirects
			// can return to the same list page.
			out.println("<input type='hidden' id='offset' name='offset' value='" + aIntOffset + "'>");

					out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
					out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));					
					out.println("<tr><td>");
					    out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
						    out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
							out.println("<td width=\"10px\"></td>");
							out.println("<td>");
							out.println(getSupplierDetailHTML(aSupplier));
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
						// OK calls submitIt1(1, offset), which leads to a save. Cancel calls it
						// with 2. The aBtnOk id is the last tab stop.
						out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", "javascript:submitIt1(1, " + aIntOffset + ");", "images/btnOK1.png", 0, 0, "aBtnOk"));
					    out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, " + aIntOffset + ");", "images/btnCancel1.png", 0, 0, "aBtnCancel"));
					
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
				// Saves the session supplier and redirects to the list without an offset
				// parameter, unlike the cancel and delete redirects.
				SupplierController.save(aSupplier, aAppUserId, aConn);
			    aResponse.sendRedirect(VIEW_NOM_SERVLET);
			}
			catch(Exception e){
				displayError(e, out, aIntOffset);
				return;
			}
		}
		}
		finally{
		    // Runs on every exit from the try, including the returns after redirects and error
		    // dialogs.
		    getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
		    out.println("</body>");
		    out.println("</html>");	  				
		}		
	}
	
	/**
	 * The exception message is HTML-escaped before it is placed in the dialog. The dialog links
	 * back to the list at the given offset.
	 */
	private void displayError(Exception e, PrintWriter out, int aIntOffset){
		out.println(HTMLDialogs.getError(/*caption*/"", HtmlUtils.htmlEscape(e.getMessage()), VIEW_NOM_SERVLET + "?offset=" + aIntOffset));
	}	
	
	/**
	 * Builds the field table. Each field id doubles as the parameter name that comes back into
	 * setSupplierObjProperties. Each validation handler receives a data type, a required flag and
	 * two numeric arguments that vary per field.
	 */
	private String getSupplierDetailHTML(Supplier aSupplier){
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Наименование :", aSupplier.getName(), "SupplierName", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/true, 0, 100), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Стикер :", aSupplier.getSticker(), "SupplierSticker", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 2), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Адрес :", aSupplier.getAddress(), "SupplierAddress", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 200), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Телефон :", aSupplier.getTel(), "SupplierTel", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 20), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("E-mail :", aSupplier.getEmail(), "SupplierEmail", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 50), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("ЕИК :", aSupplier.getBulstat(), "SupplierBulstat", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 10), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("ИН по ДДС :", aSupplier.getVatID(), "SupplierVatID", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 20), true, true));
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
	        sb.append(ObjectHTMLUtils.getHTMLLabelRow("Банка :"));
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
	        sb.append(ObjectHTMLUtils.getHTMLLabelRow("Основни данни :"));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Име на банката :", aSupplier.getBankName(), "SupplierBankName", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 100), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Банкова сметка :", aSupplier.getBankAccount(), "SupplierBankAccount", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 10), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Банков клон :", aSupplier.getBranchNo(), "SupplierBranchNo", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 100), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Адрес на банката :", aSupplier.getBankAddress(), "SupplierBankAddress", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 100), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Код на банката :", aSupplier.getBankCode(), "SupplierBankCode", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 8), true, true));
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
	        sb.append(ObjectHTMLUtils.getHTMLLabelRow("IBAN данни :"));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Банков код :", aSupplier.getIbanBankCode(), "SupplierIBANBankCode", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 8), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Сметка :", aSupplier.getIbanBankAccount(), "SupplierIBANBankAccount", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 22), true, true));
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("ДДС Сметка :", aSupplier.getIbanVatAccount(), "SupplierIBANVatAccount", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, /*required*/false, 0, 22), true, true));
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
	        // The pharmacy code is turned into text by string concatenation. It is the only field
	        // checked as INTEGER, and it is required.
	        sb.append(ObjectHTMLUtils.getInputTextFieldRow("Код на аптеката :", "" + aSupplier.getPharmacyCode(), "SupplierPharmacyCode", 280, ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.INTEGER, /*required*/true, 0, -1), true, true));
	        sb.append("<tr class='ctrlDataStyle'>");
	    	    sb.append("<td colspan=2>");  
	    		    sb.append("<table border='0' cellspacing='0' cellpadding='0'>");
	    	    	    sb.append("<tr>");
	        	        // The visible checkbox is paired with a hidden ...Param input that starts
	        	        // from the object's value. submitIt1 updates that input on submit.
	        	        sb.append(ObjectHTMLUtils.getInputCheckBox("Доставчикът е активен по НЗОК", aSupplier.isNZOKSupplier(), /*metka before*/true, "SupplierIsNZOKSupplier", false));
	        	        sb.append(ObjectHTMLUtils.getInputHiddenField("SupplierIsNZOKSupplierParam", aSupplier.isNZOKSupplier() ? "1" : "0"));
	        	        sb.append("</tr>");
	    		    sb.append("</table>");
	    		sb.append("</td>");
	    	sb.append("</tr>");
	        sb.append("<tr class='ctrlDataStyle'>");    	    
	    	    sb.append("<td colspan='2'>"); 
	    	    sb.append("<tr class='ctrlDataStyle'><td>");
	        	sb.append(ObjectHTMLUtils.getInputCheckBox("Регистриран по ДДС", aSupplier.isTaxRegistered(), /*metka before*/true, "SupplierIsTaxRegistered", false));
	        	sb.append(ObjectHTMLUtils.getInputHiddenField("SupplierIsTaxRegisteredParam", aSupplier.isTaxRegistered() ? "1" : "0"));
	        	sb.append(ObjectHTMLUtils.getHTMLLabelRow("Метод за изчисл. на търговска отстъпка при доставките"));
	        	// The radio values are 0 and 1. The option whose value equals the supplier's
	        	// current discount method, converted to text, is passed as the selected one.
	        	String[] aValues = {"0", "1"}; 
		        String[] aLabels = {"Търговски - ТО сума = Цена / (1 + ТО)", "Математически - ТО сума = Цена * (1 - ТО)"};
	    	    sb.append(ObjectHTMLUtils.getRadioButtonGroupHTML(aLabels, "SupplierDiscountMethod", aValues, "" + aSupplier.getDiscountMethod(), true));     	    
	    	    sb.append("</td>");
	    	sb.append("</tr>");
	        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		    
		sb.append("</table>");
		return sb.toString();
	}
	
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// GET requests run the same logic, so list links can pass supplier_id, action_id and
		// offset in the query string.
		doPost(aRequest, aResponse);
	}

}
