/*
 * Drives a multi-step web workflow for recording payments to suppliers: a filter form, a list of
 * matching deliveries with paid and unpaid totals, the payments of one delivery, and an add, edit
 * or delete form for a single payment. The request parameter step_num picks the stage in doPost,
 * and each generated form posts back to the same servlet with the next step number. A
 * DeliveryPayments object kept in the session carries the chosen filters, delivery and payment
 * between requests. Rendering methods print HTML straight to the response writer and use the
 * connection in the aConn field, which doPost fills before any other method runs. Supplier lookups
 * from the filter form arrive as AJAX requests on step 1 and are answered before any page output,
 * and errors from any step are caught once in doPost and shown with a link back to an earlier
 * step.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dortetor.HtmlUtils;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.DeliveryPayments;
import dortetor.controller.DeliveryPaymentsController;
import dortetor.controller.SupplierController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * doPost is synchronized and doGet forwards to it, so on one instance the fields aConn and
 * aErrorMsg are written and read by one request at a time.
 */
public class DeliveryPaymentsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

    /**
     * Connection for the current request, copied from the session attribute db_connection at the
     * start of doPost; helper methods that take no connection argument read it from here.
     */
    private Connection aConn = null;
	
    /**
     * Both this name and EDIT_OBJECT_SERVLET are the servlet's own path, so forms, redirects,
     * error links and AJAX lookups all come back to doPost.
     */
    private static final String VIEW_NOM_SERVLET = "doEditPayments";

    private static final String STEP_NUM_PARAM = "step_num";

    private static final String DELIVERY_PAYMENT_PARAMS_FORM_CAPTION = "Плащания към доставчиците";
    
	/**
	 * Session attribute key under which the DeliveryPayments state for the whole workflow is kept;
	 * step 1 replaces it and every later step needs it present.
	 */
	private static final String  EDIT_SESSION_OBJECT    = "del_payments_object";

    /**
     * Hidden field in the edit form whose value submitIt sets to 1 for confirm or 2 for cancel
     * before submitting.
     */
    private static final String  EDIT_OBJECT_ACTION_ID_PARAM  = "edit_payment_action_id";
    
    /**
     * Must match the form name used by the generated submitIt script, which submits
     * document.peydetailsfrm.
     */
    private final static String HTML_FORM_NAME = "peydetailsfrm";

	private final static String EDIT_OBJECT_SERVLET = "doEditPayments";

	private final static String FORM_CAPTION    = "Данни за плащане";
    
    /**
     * Tab order lists for the client script: row 0 is used by the filter form and row 1 by the
     * payment edit form, and getJSTabStopDescription emits one row as the aTabStopArray variable.
     */
    private static final String[][] PAYMENT_PARAMS_TAB_STOP = {
        {"DelPayStartDate", "DelPayEndDate", "DelPaySupplIDParam", "PharmacyIDsParam", "aBtnOk"},
        {"PaymentDate", "PaymentAmount", "PaymentTypeID", "aBtnOk"}    
    };

    /**
     * Set by assignEditPayment to a generic text at its start, replaced by a specific text in one
     * case, and cleared only on success, so doPost reads it after a false return to decide what to
     * show.
     */
    private String aErrorMsg = "";
    
    /**
     * Prints an error dialog with the HTML-escaped exception message and a link back to the
     * servlet at the given step; an empty step falls back to step 1, and the caller may append
     * extra query text such as a delivery_id after the number.
     */
    private void displayError(Exception e, PrintWriter out, String aErrorStep) {
        out.println(
        		HTMLDialogs.getError(
        				"", 
        				HtmlUtils.htmlEscape(e.getMessage()), 
        				"doEditPayments?"+STEP_NUM_PARAM+"="+ (!aErrorStep.equals("") ? aErrorStep : "1")
        		)
        );
    }
    
    /**
     * Writes the filter rows: start and end date fields with date validation on blur, a supplier
     * lookup control and a checked list of pharmacies, each filled from the current values in the
     * session object so a returning user sees the previous choices.
     */
    protected void displayPaymentParamsCtrls(DeliveryPayments aDelPayments, PrintWriter out, Connection aConn) {
        out.println("<table>");
        out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 2));
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow(
                "От дата :", 
                ObjectHTMLUtils.getFormattedDate(
                        aDelPayments.getStartDate(),
                        "dd.MM.yyyy"
                ),
                "DelPayStartDate",
                100,
                ObjectHTMLUtils.getOnBlurDataValidationHandler(
                        DataObjectPropertyType.DATE, true, -1, -1
                ),
                true,
                true
                )
        );
                
        out.println(ObjectHTMLUtils.getInputTextFieldRow(
                "До дата :", 
                ObjectHTMLUtils.getFormattedDate(
                        aDelPayments.getEndDate(),
                        "dd.MM.yyyy"
                ),
                "DelPayEndDate",
                100,
                ObjectHTMLUtils.getOnBlurDataValidationHandler(
                        DataObjectPropertyType.DATE, true, -1, -1
                ),
                true,
                true
                )
        );
        
        //Supplier selection control
        out.println("<tr>\n");
        
        out.println("<td class= 'rptCtrlDataStyle'>\n");
        out.println("Доставчик : ");
        out.println("</td>\n");
        
        out.println("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
        
        // A supplier ID of -1 means none is chosen yet; the control then gets the value "0" and a
        // prompt text instead of a looked-up name. For an ID such as 17 it gets "17" and the
        // supplier's name from SupplierController.
        out.println(
                ObjectHTMLUtils.getNomSelectInputCtrlHTML(
                        "DelPaySupplID", 
                        (aDelPayments.getSupplierID() == -1) ? "0" : "" + aDelPayments.getSupplierID(), 
                        100, 
                        "doEditPayments",
                        (aDelPayments.getSupplierID() == -1) ?
                                "Изберете доставчик..." :
                                SupplierController.getSupplierName(aDelPayments.getSupplierID(), aConn),
                        2,
                        ""
                )
        );
        
        out.println("</td>\n</tr>\n");
        //End of supplier selection control

        //Pharmacies selection control
        out.println("<tr>\n<td class='ctrlDataStyle'>Аптека : </td>\n");
        
        out.println("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
        
        // The choices come from the pharmacy table ordered by name, and the ID list stored in the
        // session object, set to "-1" when the object is created, is passed as the current
        // selection.
        out.println(
                ObjectHTMLUtils.getCheckedListBoxHTML(
                        "PharmacyIDs", 
                        10, 
                        aDelPayments.getPharmIDs(), 
                        310, 
                        true, 
                        true,
                        aConn,                 
                        "select ph.id, ph.name from pharmacy ph order by ph.name;", 
                        "id", 
                        "name"                        
                )
        );
        
        out.println("</td>\n</tr>\n");
        //End of checked list box
        
        out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 2));
                
        out.println("</table>");
    }
    
    /**
     * Builds the first-step form, which posts to the servlet with step_num 2 so submitting moves
     * on to loading the parameters and listing deliveries. The OK and cancel links call
     * submitDelPaymentsParams and cancelDelPaymentsParams from the del_payments.js script included
     * in the page head.
     */
    protected void displayPaymentParamsForm(DeliveryPayments aDelPayments, PrintWriter out) {
    	
        // Emits tab-stop row 0, the field IDs of this form in tab order.
        out.println(getJSTabStopDescription(0));

        out.println("<form name=\"delheaderparamsfrm\" method='post' action='doEditPayments'>");
        out.println(ObjectHTMLUtils.getInputHiddenField("step_num", "2"));
        
        out.println("<table cellpadding=\"0\" cellspacing=\"0\" width='450px'>");        
        
        //Caption row for the whole detail form
        out.println("<tr><td class=\"edtDetailCaption\">" + DELIVERY_PAYMENT_PARAMS_FORM_CAPTION + "</td></tr>");
        
        //Filters row.
        out.println("<tr><td>");
        out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
        out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>\n" +
                "<td width=\"10px\"></td>\n" +
                "<td>");
        
        // Passes the aConn field, so doPost must have set it before this form is drawn.
        displayPaymentParamsCtrls(aDelPayments, out, aConn);
        
        out.println("</td><td class=\"edtDetailContentVertBrdr\"></td></tr>\n");

        out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>\n");
        out.println("</table>\n");        
        out.println("</td></tr>\n");
        
        
        //Bottom panel with OK button.
        
        out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
        out.println("<table cellspacing='5px'>");
        
        out.println("<tr align='right'>");
        
        out.println("<td width='120px'></td>");

        out.println("<td class='htButton'><a id='aBtnOk' href=\"javascript:submitDelPaymentsParams();\"><img src='images/btnOK1.png' border='0'>&nbsp;&nbsp;Потвърди&nbsp;</a></td>");
        out.println("<td class='htButton'><a id='aBtnCancel' href=\"javascript:cancelDelPaymentsParams();\"><img src='images/btnCancel1.png' border='0'>&nbsp;&nbsp;Откажи&nbsp;</a></td>");
        
        out.println("</tr>\n");

        out.println("</table>\n");
        
        out.println("</td></tr>\n");
        
        out.println("</table>\n");
                
        out.println("</form>");
    }
    
    /**
     * Returns false for every name, so setDelPaymentsParams hands all request parameters,
     * including step_num, to the controller.
     */
    private boolean isServiceParam(String name) {
        boolean aRes = false;
    
        return aRes;
    }
    
    /**
     * Copies each request parameter onto the session object through
     * DeliveryPaymentsController.setProperty and collects every non-empty message it returns; an
     * empty list means every assignment passed. doPost throws only the first message, so the user
     * sees one error at a time.
     */
    private ArrayList<String> setDelPaymentsParams(DeliveryPayments aDelPayments, HttpServletRequest aRequest) {
        ArrayList<String> aRes = new ArrayList<String>();
        
           Enumeration e = aRequest.getParameterNames();
           
           while (e.hasMoreElements()) {
               String aName = (String) e.nextElement();
               
               if (isServiceParam(aName)) {
                   continue;
               }
               
               String aValue;
               
               if (aName.equals("PharmacyIDsParam")) {
                   String [] aArr = aRequest.getParameterValues("PharmacyIDsParam");
                   
                   aValue = "";
                   
                   //Comma separated list of the selected pharmacy IDs
                   for (String aArrStr : aArr) {
                       // The separator is added only once aValue is non-empty, so values 3, 7 and
                       // 9 give "3", then "3,7", then "3,7,9" with no leading comma, and the whole
                       // list is set as one property.
                       aValue = aValue + (aValue.length() > 0 ? "," : "") + aArrStr;
                   }                   
               } else {
                   // Every other parameter is taken as a single value.
                   aValue = aRequest.getParameter(aName).toString();
               }
                              
               String aPropAssignRes = DeliveryPaymentsController.setProperty(aDelPayments, aName, aValue, aConn);
               
               if (!aPropAssignRes.equals("")) {
                   aRes.add(aPropAssignRes);
               }
           }
                
        return aRes;
    }
    
    /**
     * Builds the heading above the delivery grid from the filter dates in dd.MM.yyyy form and the
     * supplier name, escaping each before it goes into the HTML.
     */
    protected String getDeliveriesInfoCaption(DeliveryPayments aDelPayments, Connection aConn) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(String.format("Доставки за периода от <b>%1$s</b> до <b>%2$s</b> от доставчик <b>%3$s</b>",
                                HtmlUtils.htmlEscape(
                                        ObjectHTMLUtils.getFormattedDate(
                                                aDelPayments.getStartDate(), 
                                                "dd.MM.yyyy")
                                ),
                                HtmlUtils.htmlEscape(
                                        ObjectHTMLUtils.getFormattedDate(
                                                aDelPayments.getEndDate(), 
                                                "dd.MM.yyyy")
                                ),
                                HtmlUtils.htmlEscape(
                                        SupplierController.getSupplierName(aDelPayments.getSupplierID(), aConn)
                                )
                                )
        );
        
        return sb.toString();
    }
    
    /**
     * Asks the controller for a two-element array of totals and prints element 0 as the total paid
     * and element 1 as the total unpaid, each formatted by ObjectHTMLUtils.getFormattedDouble.
     */
    protected String getDeliveriesTotalsInfo(DeliveryPayments aDelPayments, Connection aConn) {
        double[] aDelTotalInfo = DeliveryPaymentsController.getAllDeliveriesTotalBuyPrice(aDelPayments, aConn);
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table style='width:100%'>\n");
        
        sb.append("<tr>\n");
            sb.append("<td width='100px'></td><td width='220px'>Общо платени:</td><td>" + ObjectHTMLUtils.getFormattedDouble(aDelTotalInfo[0]) + "</td>\n");        
        sb.append("</tr>\n");
        
        sb.append("<tr>\n");
            sb.append("<td width='100px'></td><td width='220px'>Общо неплатени:</td><td>" + ObjectHTMLUtils.getFormattedDouble(aDelTotalInfo[1]) + "</td>\n");
        sb.append("</tr>\n");
        
        sb.append("</table>\n");
        
        return sb.toString();
    }
    
    /**
     * Step 2 page body: heading, the deliveries grid sorted by the given field, and the totals.
     * The grid writes directly to out, so the order of these three calls is the order on the page.
     */
    protected void displayDeliveryList(DeliveryPayments aDelPayments, PrintWriter out, String aDelsGridSortField) {
        
        out.println("<br>\n" + getDeliveriesInfoCaption(aDelPayments, aConn) + "<br>\n");
        ObjectHTMLUtils.getDelPaymentsDeliveriesGrid(aDelPayments, out, aConn, aDelsGridSortField);
        
        out.println(getDeliveriesTotalsInfo(aDelPayments, aConn) + "<br>\n");
    }
    
    /**
     * Builds the heading for one delivery from the controller's info array, element 0 being the
     * delivery number and element 1 the invoice number; the flag picks the singular word for the
     * edit form and the plural for the payment list. The format places argument 3 first, so that
     * word leads the sentence.
     */
    protected String getDeliveryInfo(DeliveryPayments aDeliveryPayments, Connection aConn, boolean aIsSinglePayment) {
        StringBuilder sb = new StringBuilder();

        String [] aRes = DeliveryPaymentsController.getDeliveryInfo(aDeliveryPayments, aConn);
        
        sb.append(String.format("%3$s по доставка No. <b>%1$s</b>,  фактура No. <b>%2$s</b>",
                            HtmlUtils.htmlEscape(aRes[0]), 
                            HtmlUtils.htmlEscape(aRes[1]),
                            (aIsSinglePayment ? "Плащане" : "Плащания")
                            )             
        );

        return sb.toString();
    }
    
    /**
     * Step 3 page body: the delivery heading and a grid of its payments, both based on the
     * delivery ID and pharmacy ID already stored in the session object.
     */
    protected void displayPaymentList(DeliveryPayments aDelPayments, PrintWriter out) {                
        out.println("<br>\n" + getDeliveryInfo(aDelPayments, aConn, false) + "<br>\n");
        ObjectHTMLUtils.getDelPaymentsPayDetailsGrid(aDelPayments, out, aConn);                      
    }
    
    /**
     * Returns a script that defines aTabStopArray from one row of PAYMENT_PARAMS_TAB_STOP, with
     * commas between names but none after the last. For index 1 it yields
     * "PaymentDate","PaymentAmount","PaymentTypeID","aBtnOk" inside brackets; only 0 and 1 are
     * valid indexes.
     */
    private String getJSTabStopDescription(int aIndex) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<script>\n");

        sb.append("var aTabStopArray = [\n");
        
        for (int i = 0; i < PAYMENT_PARAMS_TAB_STOP[aIndex].length; i++) { 
            sb.append(String.format("\"%1$s\"%2$s", PAYMENT_PARAMS_TAB_STOP[aIndex][i],
                      ((i < PAYMENT_PARAMS_TAB_STOP[aIndex].length - 1) ? "," : ""
                      )
            ));
        }
        
        sb.append("];\n");
        
        sb.append("</script>");
                
        return sb.toString();
    }
    
    /**
     * Builds the rows of the payment edit form from the payment being edited: its date, its amount
     * and a payment type list read from n_del_payment_type ordered by name, with the current type
     * preselected.
     */
    protected String getPaymentDetailHTMLData(DeliveryPayments aDelPayments, Connection aConn) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table>");
        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
        
        DeliveryPayment aDelPayment = aDelPayments.getEditPayment();
        
        sb.append(
                ObjectHTMLUtils.getInputTextFieldRow(
                "Дата :", 
                ObjectHTMLUtils.getFormattedDate(
                        aDelPayment.getPaymentDate(),
                        "dd.MM.yyyy"
                ),
                "PaymentDate",
                120,
                ObjectHTMLUtils.getOnBlurDataValidationHandler(
                        DataObjectPropertyType.DATE, true, -1, -1
                ),
                true,
                true
                )
        );

        // The amount field's blur handler runs the generic float validation and then
        // checkPayParams, which getJSPayEditDataHandling defines, so that script has to be on the
        // same page as this field.
        sb.append(
                ObjectHTMLUtils.getInputTextFieldRow(
                "Сума :", 
                ObjectHTMLUtils.getFormattedDouble(
                        aDelPayment.getPaymentAmount()
                ).trim(),

                "PaymentAmount",
                
                120,
                
                ObjectHTMLUtils.getOnBlurDataValidationHandler(
                        DataObjectPropertyType.FLOAT, true, 0, -1) + " checkPayParams(this);",
                        true,
                        true
                )
        );
        
        sb.append(
                ObjectHTMLUtils.getSelectControlRow(
                "Начин на плащ. :",
                aDelPayment.getPaymentTypeID() + "",
                "PaymentTypeID", 
                DatabaseConnector.openSQL("select id, name from n_del_payment_type order by name", aConn), 
                "id",
                "name",
                1,
                120
                )
        );
        
        sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
        
        sb.append("</table>");
        
        return sb.toString();
    }
    
    //Client side check that the entered amount does not exceed the payment's maximum amount
    private String getJSPayEditDataHandling(DeliveryPayments aDelPayments) {
        // Embeds the edited payment's maximum amount as the JavaScript number aMaxAmount. When the
        // amount field holds more, for example 150 against a maximum of 120, the script alerts,
        // sets the field to 120, selects it and returns focus. The same maximum is passed to
        // checkDouble when the form is saved in step 5.
        StringBuilder sb = new StringBuilder();
    
        sb.append("<script type=\"text/javascript\" >");
        
        sb.append("var aMaxAmount = " + ObjectHTMLUtils.getFormattedDouble(aDelPayments.getEditPayment().getMaxAmount()).trim() + ";\n");
        
        sb.append("function checkPayParams(aDataElem) {\n");
        
        sb.append("  if (aDataElem.id == 'PaymentAmount') {\n");
        sb.append("    if (parseFloat(aDataElem.value) > aMaxAmount) {\n");
        sb.append("      alert('Сумата е по-висока от максималната: ' + aMaxAmount);\n");
        sb.append("      aDataElem.value = aMaxAmount;\n");
        sb.append("      aDataElem.select();\n");
        sb.append("      aDataElem.focus();\n");
        sb.append("    }\n");
        sb.append("  }\n");
        
        sb.append("}\n");
        
        sb.append("</script>\n");
        
        return sb.toString();
    }
    
    /**
     * Step 4 page for adding or editing one payment. It posts to the servlet with step_num 5 and
     * sends delivery_id as delivery and pharmacy joined by "p", e.g. "15p3", which a cancel uses
     * to reopen the payment list of the same delivery.
     */
    protected void displayPaymentEditForm(DeliveryPayments aDelPayments, PrintWriter out) {
        int aIntOffset = 0;
        
        out.println("<center>");
        out.println(getJSTabStopDescription(1));
        out.println(getJSPayEditDataHandling(aDelPayments));
        
        out.println("<br>\n" + getDeliveryInfo(aDelPayments, aConn, true) + "<br>\n");
        
        out.println("<form name=\"" + HTML_FORM_NAME + "\" method='post' action='" + EDIT_OBJECT_SERVLET + "'>");
        out.println("<input type='hidden' id='" + EDIT_OBJECT_ACTION_ID_PARAM + 
                "' name='" + EDIT_OBJECT_ACTION_ID_PARAM + "' value='0'>");
        // Value 5 makes a confirm save the payment in step 5; submitIt rewrites it to 3 when the
        // user cancels.
        out.println("<input type='hidden' id='" + STEP_NUM_PARAM + "' name='" + STEP_NUM_PARAM + "' value='5'>");
        
        out.println("<input type='hidden' id='delivery_id' name='delivery_id' value='" +
        		aDelPayments.getDeliveryID() + "p" + aDelPayments.getEditPayment().getPharmID() + "'>");
        
        out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
        
        //Caption row for the whole form
        out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));
        
        //Detail params row.
        out.println("<tr><td>");
        out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
        out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
        
        out.println("<td width=\"10px\"></td>");
        out.println("<td>");
        
        out.println(getPaymentDetailHTMLData(aDelPayments, aConn));
        
        out.println("</td>");
        out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");

        out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
        out.println("</table>");        
        out.println("</td></tr>");
        
        //Bottom panel.
        out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
        out.println("<table cellspacing='5px'>");
        out.println("<tr align='right'>");
        
        out.println("<td width='160px'>");
        out.println("</td>");
        
        // Action ID 1 confirms and 2 cancels; submitIt, written into the page head, sets the
        // hidden action field and for 2 also changes the step.
        out.println(
                ObjectHTMLUtils.getButtonTdHTML(
                        "&nbsp;Потвърди&nbsp;", 
                        "javascript:submitIt("+1+");", 
                        "images/btnOK1.png",
                        0,
                        0,
                        "aBtnOk"
                ) 
        );
        
        out.println(
                ObjectHTMLUtils.getButtonTdHTML(
                        "&nbsp;Откажи&nbsp;", 
                        "javascript:submitIt("+2+");",
                        "images/btnCancel1.png",
                        0,
                        0,
                        "aBtnCancel"
                ) 
        );
        
        out.println("</tr>");
        out.println("</table>");
        out.println("</td>");
        out.println("</tr>");
        
        out.println("</table>");
        out.println("</form>");
        out.println("</center>");
    }
    
    /**
     * Builds the head scripts: the shared date, validation, tab-handling and payment scripts, the
     * grid script only when requested, the supplier lookup handler bound to the DelPaySupplID
     * control and the getSupplierNameById command, and submitIt for the edit form. doPost asks for
     * the grid script on every step except 4.
     */
    private String getJavaScriptStatements(boolean aAddMyGridJS) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<script type=\"text/javascript\" src=\"my_js/myDateUtils.js\"></script>\n");
        sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>\n");  
        sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>\n");  
        sb.append("<script type=\"text/javascript\" src=\"my_js/del_payments.js\"></script>\n");
        if (aAddMyGridJS) {
        	sb.append("<script type=\"text/javascript\" src=\"my_js/my_grid.js\"></script>\n");
        }
        sb.append(
                ObjectHTMLUtils.getNomSelectInputControlHandleScript(
                        "DelPaySupplID",
                        "getSupplierNameById",
                        VIEW_NOM_SERVLET
                )
        );
        sb.append(ObjectHTMLUtils.getNomSelectExternalJS());

        sb.append("<script type=\"text/javascript\">\n");
        
        sb.append("function submitIt(aActionId) {\n");
        sb.append("document.getElementById('"+ EDIT_OBJECT_ACTION_ID_PARAM +"').value = aActionId;");
        // Cancel changes step_num to 3 so the post returns to the payment list instead of saving.
        sb.append("if (aActionId == 2) {\n");
        sb.append("document.getElementById('step_num').value = 3;\n");
        sb.append("};\n");
        sb.append("document.peydetailsfrm.submit();");
        sb.append("};\n");
        
        sb.append("</script>\n");
        
        return sb.toString();
    }

    /**
     * Returns only the grid script tag; step 4 adds it in front of the payment list after a
     * delete, because the head for step 4 leaves it out.
     */
    private String getMyGridJSStatement() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<script type=\"text/javascript\" src=\"my_js/my_grid.js\"></script>\n");
        
        return sb.toString();
    }
    
    /**
     * Marks an AJAX answer as not cacheable and sets its content type to application/ plus the
     * given type, with the windows-1251 charset.
     */
    private void setAJAXResponseHeader(HttpServletResponse aResponse, String aResponseType) {
        aResponse.setHeader("Cache-Control", "no-cache");
        aResponse.setHeader("Content-Type", "application/"+aResponseType+";charset=windows-1251");
    }
    
    /**
     * Parses the ID and returns the supplier name, or an empty string when the text is not an
     * integer or is negative; "abc" becomes -1 and gives "", while "5" is looked up.
     */
    private String getSupplierNameById(String aArticleIdStr) {
        String aRes = "";
        int aSupplierID;

        try {
            aSupplierID = Integer.parseInt(aArticleIdStr);
        } catch (Exception e) {
            aSupplierID = -1;
        }
        
        if (aSupplierID > -1) {        
            aRes = SupplierController.getSupplierName(aSupplierID, aConn);
        }
        
        return aRes;
    }
    
    /**
     * Dispatches an AJAX command; only getSupplierNameById is known, and any other key yields an
     * empty answer.
     */
    private String getAjaxResponse(String aAjaxRequestKeyParam, String aAjaxRequestValueParam) {
        String aRes = "";

        if (aAjaxRequestKeyParam.equals("getSupplierNameById")) {
            aRes = getSupplierNameById(aAjaxRequestValueParam);
        }
        
        return aRes;
    }
    
    /**
     * Answers AJAX calls and returns true when it wrote a response, so doPost stops before writing
     * the page. A command call needs both getAjaxCmdKey and getAjaxCmdValue; otherwise a
     * DelPaySupplIDSearchTxt parameter is treated as a supplier search and answered with a
     * matching list. Returns false when neither form is present.
     */
    private boolean checkIsAJAXRequest(HttpServletRequest aRequest, HttpServletResponse aResponse, 
                                       PrintWriter out, Connection aConn) {
        String aAjaxRequestKeyParam = aRequest.getParameter("getAjaxCmdKey");
        String aAjaxRequestValueParam = aRequest.getParameter("getAjaxCmdValue");

        if (aAjaxRequestKeyParam != null & aAjaxRequestValueParam != null) {
            String aAjaxResponseStr = getAjaxResponse(aAjaxRequestKeyParam, aAjaxRequestValueParam); 
        
            setAJAXResponseHeader(aResponse, "x-javascript");
        
            out.println(aAjaxResponseStr);
        
            return true;
        } else {
            String aAjaxRequestParam = aRequest.getParameter("DelPaySupplIDSearchTxt");
            
                if (aAjaxRequestParam != null) {
                    setAJAXResponseHeader(aResponse, "x-javascript");
                    
                    String aConvString = "";
                    try {
                        // The search text's bytes in the platform default charset are decoded as
                        // UTF-8; if that charset were unsupported the exception is printed and the
                        // search runs with an empty string.
                        aConvString = new String(aAjaxRequestParam.getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    
                    out.println(ObjectHTMLUtils.getSupplierAjaxResponseList(aConvString, aConn));
                    
                    return true;
                }
            }
        
        return false;
    }

    /**
     * Returns the name of the first parameter whose value starts with "pid", or null if none does;
     * which one is first follows the request's parameter enumeration.
     */
    private String findEditPayParam(HttpServletRequest aRequest) {
        String aRes = null;
        
        Enumeration e = aRequest.getParameterNames();
        
        while (e.hasMoreElements()) {
            String aName = (String) e.nextElement();
            
            if (aRequest.getParameter(aName).startsWith("pid")) {
                aRes = aName;
                break;
            }
        }
        
        return aRes;
    }
    
    /**
     * Prepares the session's edit payment for step 4 from pay_id and action_id and returns true on
     * success, leaving the reason in aErrorMsg on a false return. Add (1) only prepares a new
     * payment, edit (2) loads the existing one, and delete (3) removes it at once, so for delete
     * no form follows.
     */
    private boolean assignEditPayment(HttpServletRequest aRequest, DeliveryPayments aDelPayments, Connection aConn) {
        boolean aRes = false;
        
        // Set first so every early false return below carries this generic message.
        aErrorMsg = "Некорректни параметри!";
        
        //PAY ID parameter
        String aPayIDStr = aRequest.getParameter("pay_id");
        
        // pay_id must be present for all three actions, even add, which does not parse it.
        if (aPayIDStr == null) {
            return aRes;
        }
        
        String aActionID = aRequest.getParameter("action_id");
        
        //Only add (1), edit (2) and delete (3) actions are accepted
        if ((
             (!aActionID.equals("1")) &
             (!aActionID.equals("2")) &
             (!aActionID.equals("3"))
            )
        ) {
            return aRes;
        }
        
        //DelID checks
        if (aDelPayments.getDeliveryID() == -1) {
            return aRes;
        }
        
        //Adding needs a known pharmacy
        if (aDelPayments.getEditPayment().getPharmID() == -1 && aActionID.equals("1")) {
            return aRes;
        }
        
        //Common part - no matter if ADD/EDIT/DELETE mode
        DeliveryPayment aDelPayment = aDelPayments.getEditPayment();
        
        // The pharmacy ID is saved across reset so it survives the clearing of the rest of the
        // payment; edit later replaces it with the one found in pay_id.
        int aPharmID = aDelPayment.getPharmID();
        
        aDelPayment.reset();
        
        aDelPayment.setPharmID(aPharmID);
        
        //ADD payment action
        if (aActionID.equals("1")) {
            // Add marks the payment as central and sets its amount to the maximum computed by
            // setDelPaymentsMaxAmount, which the form then shows and the client check uses as its
            // limit.
            aDelPayment.setPaymentAction(1); //add payment
            
            //The new payment defaults to the maximum allowed amount
            DeliveryPaymentsController.setDelPaymentsMaxAmount(aDelPayments, aConn);
            aDelPayment.setPaymentAmount(aDelPayment.getMaxAmount());
            
            aDelPayment.setCentralPayment(true);
        }
        
        //EDIT payment action
        if (aActionID.equals("2")) {
            aDelPayment.setPaymentAction(2);

            //pay_id has the form pid<payment id>isC<central flag>phid<pharmacy id>
            if (!aPayIDStr.startsWith("pid")) {
                return aRes;
            }
            
            // Worked case: "pid12isC1phid4" loses its prefix to "12isC1phid4", splits on isC into
            // "12" and "1phid4", then on phid into "1" and "4", giving payment 12, central,
            // pharmacy 4. A missing part fails the length checks and a non-number fails parsing;
            // both return false.
            aPayIDStr = aPayIDStr.substring(3);

            String [] aPayInfo = aPayIDStr.split("isC");
            
            if (aPayInfo.length != 2) {
                return aRes;
            }
            
            int aPayID = -1;
            boolean aIsCentral = false; 
            int aParsePharmID = -1;
            
            try {
                aPayID = Integer.parseInt(aPayInfo[0]);
                
                String [] aPayPharmInfo = aPayInfo[1].split("phid");

                if (aPayPharmInfo.length != 2) {
                    return aRes;
                }
                
                aIsCentral = aPayPharmInfo[0].equals("1");
                aParsePharmID = Integer.parseInt(aPayPharmInfo[1]);                
            } catch (Exception e) {
                return aRes;
            }
                            
            try {
                aDelPayment.setPharmID(aParsePharmID);
                // The parsed pharmacy is set before loading, and the maximum amount is computed
                // afterwards from the loaded payment.
                DeliveryPaymentsController.loadDeliveryPayment(aDelPayment, aPayID, aIsCentral, aConn);
            } catch (SQLException e) {
                return aRes;
            }
            
            DeliveryPaymentsController.setDelPaymentsMaxAmount(aDelPayments, aConn);
        }
        
        //DELETE payment
        if (aActionID.equals("3")) {
            aDelPayment.setPaymentAction(3);
            
            //pay_id has the form pid<payment id>isC<central flag>
            if (!aPayIDStr.startsWith("pid")) {
                return aRes;
            }

            // Delete expects a form like "pid12isC0" with no pharmacy part: "12" and "0" give
            // payment 12, not central. Only the exact text "1" marks a central payment, so
            // "pid12isC1phid4" would be read as not central.
            aPayIDStr = aPayIDStr.substring(3);

            String [] aPayInfo = aPayIDStr.split("isC");

            if (aPayInfo.length != 2) {
                return aRes;
            }

            int aPayID = -1;
            boolean aIsCentral = false; 

            try {
                aPayID = Integer.parseInt(aPayInfo[0]);
                aIsCentral = aPayInfo[1].equals("1");
            } catch (Exception e) {
                return aRes;            	
            }
            
            aDelPayment.setCentralPayment(aIsCentral);            
            aDelPayment.setPaymentID(aPayID);
            
            if (aIsCentral) {
                // A central payment is deleted through its local ID, looked up by the controller;
                // -1 means there is none and the deletion is refused with a specific message.
                int aLocalId = DeliveryPaymentsController.getCentralPaymentLocalId(aDelPayment, aConn);
            
                aDelPayment.setLocalID(aLocalId);
            
                if (aLocalId == -1) { //A central warehouse payment must have a local ID
                    aErrorMsg = "Плащането все още не е отразено в обекта.\nРедакции могат да бъдат правени след отразяването му.";
                        
                    return aRes;                        
                }
            } else { //For pharmacy payments the payment ID is the local ID
                aDelPayment.setLocalID(aDelPayment.getPaymentID());
            }          
            
            try {
                // Deletes using the whole session object; an SQL failure returns false with the
                // generic message still set.
                DeliveryPaymentsController.deleteDeliveryPayment(aDelPayments, aConn);
            } catch (SQLException e) {
                return aRes;    
            }
        }
        
        // Cleared only here, after any of the three actions succeeds.
        aErrorMsg = "";
        
        aRes = true;        
        return aRes;
    }
    
    /**
     * Step 5: reads type, date and amount from the request, checks them, stores them on the edit
     * payment and saves through the controller. Returns an empty string on success, otherwise a
     * message, since any exception thrown while checking or saving is caught and its message
     * returned.
     */
    protected String handlePaymentParams(HttpServletRequest aRequest, DeliveryPayments aDelPayments, Connection aConn) {
        String aRes = "";
        
        try {            
            int aParamPaymentTypeID = ObjectHTMLUtils.checkInt(aRequest.getParameter("PaymentTypeID"), 0, -1);
            Date aParamPaymentDate = ObjectHTMLUtils.checkDate(aRequest.getParameter("PaymentDate"), -1, -1);

            DeliveryPayment aDelPayment = aDelPayments.getEditPayment();
            
            // The amount check gets 0.0 and the payment's maximum amount as bounds, the maximum
            // having been computed in step 4.
            Double aParamPaymentAmount = ObjectHTMLUtils.checkDouble(
                    aRequest.getParameter("PaymentAmount"), 
                    0.0, 
                    aDelPayment.getMaxAmount()
            );
            
            aDelPayment.setPaymentTypeID(aParamPaymentTypeID);
            aDelPayment.setPaymentDate(aParamPaymentDate);
            aDelPayment.setPaymentAmount(aParamPaymentAmount);
            
            // Amounts below one cent are refused; 0.004 fails here while 0.01 passes.
            if (aDelPayment.getPaymentAmount() < 0.01) {
                throw new Exception("Плащането не може да бъде с нулева стойност!");                
            }

            //A central warehouse payment without a local ID cannot be changed yet
            if ( (aDelPayment.getPaymentAction() > 1) &
                 ( aDelPayment.isCentralPayment() ) &
                 ( aDelPayment.getLocalID() == -1)
            ) {
                // Add (action 1) never reaches this return because of the first condition; edit
                // returns the message without saving.
                return "Плащането все още не е отразено в обекта.\nРедакции могат да бъдат правени след отразяването му.";
            }
            
            DeliveryPaymentsController.saveDeliveryPayment(aDelPayments, aConn);
        } catch (Exception e) {
            aRes = e.getMessage();
        }
    
        return aRes;
    }
    
	/**
	 * Entry point for all requests. The order matters: encodings are set before any parameter is
	 * read, the connection is taken from the session, permission is checked, AJAX calls return
	 * early, the session object is created or reset, and only then is the page written and the
	 * step dispatched.
	 */
	@Override
	protected synchronized void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
       
        // Must run before the first getParameter call, otherwise the container has already decoded
        // the parameters with its default encoding.
        aRequest.setCharacterEncoding("cp1251");
        
        HttpSession session = aRequest.getSession();

        aResponse.setCharacterEncoding("cp1251");        
        PrintWriter out = aResponse.getWriter();                

        // One connection per session: created on the first request and stored as db_connection for
        // later ones.
        aConn = (Connection) session.getAttribute("db_connection");
        
        if (aConn == null) {
            aConn = DatabaseConnector.getConnection();
            session.setAttribute("db_connection",  aConn);
        }
        
        // A request without step_num, such as a plain link to the servlet, is treated as step 1.
        String aStepNum = aRequest.getParameter(STEP_NUM_PARAM);
        
        if (aStepNum == null) {
            aStepNum = "1";
        }        
    
        //Entry point security check
        if (!SecurityUtils.getHasPermission(
        		(Integer) session.getAttribute("CURRENT_USER_ID"), 
        		SecurityUtils.getPermissionId(3),
        		aConn
        )) {
            aResponse.sendRedirect("no_permission.jsp");
            
            return;
        };
    
        //Fast return from AJAX, if any
        if ( aStepNum.equals("1") && 
            checkIsAJAXRequest(aRequest, aResponse, out, aConn)
        ) {
            return;
        }        
    
		DeliveryPayments aDelPayments = (DeliveryPayments) session.getAttribute(EDIT_SESSION_OBJECT);
		
		// With no session object only step 1 may continue, and any later step redirects to
		// main.jsp. Step 1 always starts from a fresh object with pharmacy IDs "-1", replacing any
		// previous one.
		if (aDelPayments == null) {
            //Without a session object only the first step can go on
            if (!aStepNum.equals("1")) {
                aResponse.sendRedirect("main.jsp");
                
                return;
            }
                     
            //First step: create the object with default parameter values.
            aDelPayments = new DeliveryPayments();
            aDelPayments.setPharmIDs("-1");
            //Save the newly created object to be edited further
            session.setAttribute(EDIT_SESSION_OBJECT, aDelPayments);
        } else {
            //Recreation part
            if (aStepNum.equals("1")) {
                session.removeAttribute(EDIT_SESSION_OBJECT);
                aDelPayments = new DeliveryPayments();
                aDelPayments.setPharmIDs("-1");
                
                session.setAttribute(EDIT_SESSION_OBJECT, aDelPayments);
            }
        }
        
        out.println("<html>");
        
        out.println("<head><title>Плащания към доставчиците</title>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
        
        out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
        
        // Step 4 omits my_grid.js from the head; its delete branch writes that script itself
        // before showing the grid.
        out.println(getJavaScriptStatements(!aStepNum.equals("4")));
        
        out.println("</head>");
        
        out.println("<body onLoad='javascript:initKeyCtrls();'>");
        
        // The header and menu JSPs are included into the same response after the opening body tag
        // and before the step content.
        getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
        getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
        
        out.println("<center>");
        
        try {
            //Sort field of the deliveries grid
            String aDelsGridSortField = aRequest.getParameter("dpgps");
            
            // Default sort key handed to the deliveries grid when dpgps is absent.
            if (aDelsGridSortField == null) {
                aDelsGridSortField = "payment_datesrtd0";
            }
            
            if (aStepNum.equals("1")) {
                displayPaymentParamsForm(aDelPayments, out);
            } else if (aStepNum.equals("2")) {
                // Step 2 copies the posted filters onto the session object and stops at the first
                // error, which the catch below shows with a link back to step 1.
                ArrayList<String> aParamErrors = setDelPaymentsParams(aDelPayments, aRequest);
                
                if (!aParamErrors.isEmpty()) {
                    throw new Exception(aParamErrors.get(0));
                }
                
                displayDeliveryList(aDelPayments, out, aDelsGridSortField);
            } else if (aStepNum.equals("3")) {
                //One of the deliveries listed has been clicked.
                //A whole list of payments for this delivery has to be opened
                //delivery_id has the form <delivery id>p<pharmacy id>
                int aDelID = -1;
                int aPharmID = -1;
                
                try {
                    String aDelPharmStr = aRequest.getParameter("delivery_id");
                    
                    String [] aDelPhParams = aDelPharmStr.split("p");

                    if (aDelPhParams.length != 2) {
                        throw new Exception("Некорректни параметри!");
                    }

                    // "15p3" splits into "15" and "3", giving delivery 15 and pharmacy 3. A
                    // missing part or any non-number sets both IDs to -1, and the request is
                    // redirected to main.jsp.
                    aDelID = Integer.parseInt(aDelPhParams[0]);
                    aPharmID = Integer.parseInt(aDelPhParams[1]);
                    
                } catch (Exception e) {
                    aDelID = -1;
                    aPharmID = -1;
                }
            	
            	if (aDelID == -1) {
            		aResponse.sendRedirect("main.jsp");
            		
            		return;
            	}
            	
            	// Stored in the session so that steps 4 and 5 work on this delivery and pharmacy.
            	aDelPayments.setDeliveryID(aDelID);
                aDelPayments.getEditPayment().setPharmID(aPharmID); 
            	
                displayPaymentList(aDelPayments, out);
            	
            } else if (aStepNum.equals("4")) {
                //An action has been chosen for one of the listed payments
            	
                if (aRequest.getParameter("action_id").equals("4")) { //Return btn clicked. Go back
                    displayDeliveryList(aDelPayments, out, aDelsGridSortField);
                    
                    return;
                }
                
                // assignEditPayment sets aErrorMsg on each of its false returns, so the message
                // branch is the one taken; the redirect runs only when the message is empty.
                if (!assignEditPayment(aRequest, aDelPayments, aConn)) {
                    if (!aErrorMsg.equals("")) {
                        throw new Exception(aErrorMsg);
                    } else {
                        aResponse.sendRedirect("main.jsp");

                    	return;
                    }
                }
                
                // The delete has already run inside assignEditPayment, so the page shows the
                // updated payment list of the same delivery.
                if (aRequest.getParameter("action_id").equals("3")) { //The payment is already deleted, show the list again
                    out.println(getMyGridJSStatement());

                	displayPaymentList(aDelPayments, out);
                	return;
                }
                
                displayPaymentEditForm(aDelPayments, out);
            } else if (aStepNum.equals("5")) { //Step 5 - in edit form. 
            	
            	// Step 5 saves the form; a non-empty result is thrown so the catch below shows it
            	// with a link back to the payment list.
            	String aErrStr = handlePaymentParams(aRequest, aDelPayments, aConn);
            	
                if (!aErrStr.equals("")) {
                    throw new Exception(aErrStr);
                }
                
                // On success the browser is sent to step 3 with the same delivery_id, which
                // reloads the payment list of that delivery.
                aResponse.sendRedirect(VIEW_NOM_SERVLET + "?" + STEP_NUM_PARAM + "=3" + 
                                       "&delivery_id=" + aDelPayments.getDeliveryID() +
                                       "p" + aDelPayments.getEditPayment().getPharmID());
                
				return;
            }
        } catch (Exception e) {
            // Maps the failed step to the step the error link returns to: 5 goes to 3, the payment
            // list; 2, 3 and 4 go back by one; 1 and any non-number give 1.
            int aStepNumInt = 1;
            
            try {
                aStepNumInt = Integer.parseInt(aStepNum);
                
                if (aStepNumInt == 5) {
                    aStepNumInt = 3;
                } else if (aStepNumInt > 1) {
                    aStepNumInt--;
                }
            } catch (Exception e2) {
                aStepNumInt = 1;
            }
            
            // For target step 3 the link also carries delivery_id from the session, e.g.
            // "3&delivery_id=15p3", because step 3 redirects to main.jsp without it.
            displayError(
            		e, 
            		out, 
            		aStepNumInt + (
            				aStepNumInt == 3 ? 
            						"&delivery_id=" + aDelPayments.getDeliveryID() + "p" + aDelPayments.getEditPayment().getPharmID() 
            				    : ""
            		)
            );
        }
        
        out.println("</center>");
        
        getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
        
        out.println("</body>");
        
        out.println("</html>");

	}

	/**
	 * GET requests take the same path as POST, so links and redirects with step_num in the query
	 * string reach the same steps.
	 */
	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
    	
		doPost(aRequest, aResponse);
    }
}
