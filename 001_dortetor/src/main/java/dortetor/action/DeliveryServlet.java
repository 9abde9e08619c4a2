/*
 * Serves the delivery-entry screen: a header form for the delivery document, then an item editor
 * whose fields exchange data with the server through AJAX, and finally saving the whole delivery.
 * doPost keeps one Delivery in the HTTP session under EDIT_SESSION_OBJECT. Page actions chosen by
 * action_id create, load, redirect, apply header data or save that Delivery. checkIsAJAXRequest
 * answers in-page requests by changing the session Delivery's edit item and its price calculation,
 * then returning a JSON array of tagged objects. Items stay only in the session until the finish
 * action calls DeliveryController.save, and the database connection is cached in the session and
 * copied into the aConn field at the start of each request.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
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
import dortetor.SessionUtils;
import dortetor.businessobjects.Article;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Delivery;
import dortetor.businessobjects.DeliveryItem;
import dortetor.businessobjects.DeliveryPriceCalculation;
import dortetor.businessobjects.Measure;
import dortetor.businessobjects.MyJSONObject;
import dortetor.controller.ArticleController;
import dortetor.controller.DeliveryController;
import dortetor.controller.ShelfCentralController;
import dortetor.controller.SupplierController;
import dortetor.data.DatabaseConnector;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;

/**
 * One servlet instance serves every request, and aConn is the only field that changes per request;
 * doPost reassigns it while holding the synchronized lock.
 */
public class DeliveryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Session-scoped connection copied here by doPost on every request. Helpers such as
	 * displayArticleCtrls and the change methods read this field, while others receive it as a
	 * parameter, so both refer to the same connection during a request.
	 */
	private Connection aConn = null;

	/**
	 * Delivery id parameter; doPost parses it and treats anything missing or non-numeric as -1,
	 * and setObjProperties skips it.
	 */
	private static final String EDIT_OBJECT_KEY_PARAM = "delivery_id";
	
	/**
	 * Only used so that setObjProperties leaves this parameter out when assigning properties.
	 */
	private static final String ACTIVE_PAGE_INDEX_PARAM="active_page_index";
	
	/**
	 * Chooses the page action in doPost: -1 leaves to the list, 0 is the default, 1 starts a new
	 * delivery, 2 edits a stored one, 3 goes to the main page, 4 applies the header form and 5
	 * saves and finishes.
	 */
	private static final String ACTION_ID_PARAM="action_id";
	
	private static final String EDIT_OBJECT_ACTION_ID_PARAM="edit_delivery_action_id";
	
	/**
	 * Session key of the Delivery being edited; it survives between requests so AJAX edits add up
	 * until action 5 saves it or action -1 or 1 discards it.
	 */
	private static final String EDIT_SESSION_OBJECT="delivery_object";
	
	/**
	 * Delivery type parameter; value 2 gets the DEL_TYPE_NZOK caption and turns on the sticker
	 * row, the NZOK maximum price and the NZOK code checks, while any other value is captioned as
	 * direct sale. doPost falls back to 1 when it is missing or not numeric.
	 */
	private static final String DEL_TYPE_PARAM="deltypeid";
	
	/**
	 * List servlet that doPost redirects to, with deltypeid or offset appended where they are
	 * known.
	 */
	private static final String VIEW_NOM_SERVLET="doViewDeliveryList";
	
	private static final String HTML_FORM_NAME="deliveryfrm";
	
	/**
	 * Target of both forms and of the confirmDelivery navigation, so posts and AJAX calls come
	 * back to this servlet.
	 */
	private static final String EDIT_OBJECT_SERVLET="doEditDelivery";
	
	private static final String DELIVERY_HEADER_FORM_CAPTION="Доставка";
	
	private static final String DEL_TYPE_DIRECT_SALE="Свободна продажба";
	private static final String DEL_TYPE_NZOK="НЗОК";
	
	/**
	 * Parameters that identify the request rather than carry delivery data. action_id and
	 * deltypeid are not in this set, so setObjProperties hands them to setProperty together with
	 * the data fields.
	 */
	private boolean isServiceParam(String aParam) {
		return (aParam.equals(EDIT_OBJECT_KEY_PARAM)||aParam.equals(ACTIVE_PAGE_INDEX_PARAM)||
				aParam.equals("offset"));
	}
	
	/**
	 * Writes the header form for document number, dates, invoice, supplier, tax and rebate flags,
	 * supplier discount and special form. Submitting posts action_id 4 back here, where
	 * setObjProperties applies each field. The form is shown for actions 1 and 2 and again after
	 * action 4 reports errors, so the values are those last assigned to the session Delivery.
	 */
	private void displayHeaderParams(Delivery aDelivery,PrintWriter out) {
		// Emits aTabStopArray with the header field order from DELIVERY_HEADER_TAB_STOP.
		out.println(getJSTabStopDescription(0));
		
		
		
		out.println("<form name=\"delheaderparamsfrm\" method='post' action='"+EDIT_OBJECT_SERVLET+"'>");
		
		// Hidden action 4 makes the submit run the apply-header branch of doPost; the delivery
		// type travels along as a posted field.
		out.println(ObjectHTMLUtils.getInputHiddenField(ACTION_ID_PARAM, "4"));
		out.println(ObjectHTMLUtils.getInputHiddenField(DEL_TYPE_PARAM, ""+aDelivery.getDelTypeID()));
				
		out.println("<table cellpadding=\"0\" cellspacing=\"0\" width='430px'>");
		
		// The caption reads "Доставка - НЗОК" for type 2 and "Доставка - Свободна продажба" for
		// any other type.
		out.println("<tr><td class=\"edtDetailCaption\">"+
				String.format("%1$s - %2$s", DELIVERY_HEADER_FORM_CAPTION,
						aDelivery.getDelTypeID()==2?DEL_TYPE_NZOK:DEL_TYPE_DIRECT_SALE)+
				"</td></tr>");
		
		out.println("<tr><td>\n<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		
		
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>\n<td width=\"10px\"></td>\n<td>");
		out.println("<table>");
		
		out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
        // The document number shown here is the one generateDeliveryDocNo assigned in doPost when
        // the delivery still had 0.
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Доставка No. :", 
     		   ""+aDelivery.getDocumentNo(), 
     		   "DeliveryDocumentNo", 100, 
     		   ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.INTEGER, 
     				   false, 1, -1), 
     		   false, 
     		   true));	
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Доставка дата :", 
      		   ObjectHTMLUtils.getFormattedDate(aDelivery.getDelDate(), 
      				   "dd.MM.yyyy"), 
      		   "DeliveryDelDate", 100, 
      		   ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.DATE, 
      				   true, -1, -1), 
      		   true, 
      		   true));
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Фактура No. :", 
   		   aDelivery.getInvoiceNo(), 
   		   "DeliveryInvoiceNo", 100, 
   		   ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
   				   false, -1, 20), 
   		   true, 
   		   true));	
        
        
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Фактура дата :", 
      		   ObjectHTMLUtils.getFormattedDate(aDelivery.getInvoiceDate(), 
      				   "dd.MM.yyyy"), 
      		   "DeliveryInvoiceDate", 100, 
      		   ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.DATE, 
      				   true, -1, -1), 
      		   true, 
      		   true));
        
        out.println("<tr>\n");
        out.println("<td class= 'rptCtrlDataStyle'>\n");
        out.println("Доставчик : ");	
        out.println("</td>\n");
        out.println("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
        // A supplier id of -1 means none is chosen: the control gets "0" and an empty name, and
        // the name lookup is skipped. Name lookups for this control are registered in
        // getJavaScriptStatements under the getSupplierNameById key.
        out.println(ObjectHTMLUtils.getNomSelectInputCtrlHTML("DeliverySupplierID", 
        		aDelivery.getSupplierID()==-1?"0":""+aDelivery.getSupplierID(), 100, 
    			EDIT_OBJECT_SERVLET, aDelivery.getSupplierID()==-1?"":
    				SupplierController.getSupplierName(aDelivery.getSupplierID(), aConn), 2, 
    			"checkIsTaxRegistered('DeliverySupplierIDParam');"));
        out.println("</td>\n</tr>\n");
        
        out.println(ObjectHTMLUtils.getInputCheckBoxRightRow("Данъчна фактура", 
        		aDelivery.isTaxed(), true, "DeliveryIsTaxed"));
        
        // Browsers do not submit unchecked checkboxes, so this hidden field carries the current
        // tax flag as 1 or 0 alongside the box.
        out.println(ObjectHTMLUtils.getInputHiddenField("DeliveryIsTaxedParam", 
        		aDelivery.isTaxed()?"1":"0"));
        
        out.println(ObjectHTMLUtils.getInputCheckBoxRightRow("Доставка с рабат", 
        		aDelivery.isRebate(), true, "DeliveryIsRebate"));
        
        out.println(ObjectHTMLUtils.getInputHiddenField("DeliveryIsRebateParam", 
        		aDelivery.isRebate()?"1":"0"));
        
        // Supplier discount in percent, checked on blur as a float with 0 as the lower argument.
        out.println(ObjectHTMLUtils.getInputTextFieldAfterTextRow("ТО за доставката : ", 
        		""+aDelivery.getSupplierDiscount(),
        		"DeliverySupplierDiscount",
        		100, 
        		"%", 
        		ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.FLOAT, 
 				   true, 0, -1)));
        
        // The box is ticked only for a loaded delivery that already has a special form number; a
        // new delivery always starts unticked.
        out.println(ObjectHTMLUtils.getInputCheckBoxRightRow("Специален формуляр", 
        		!(aDelivery.isNew()||aDelivery.getSpecialFormNo().equals("")), 
        		true, "DeliveryHasSpecialFormNo", "javascript: changeHasSpecialFormNo();"));
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Специален формуляр No. :", 
        		   aDelivery.getSpecialFormNo(), 
        		   "DeliverySpecialFormNo", 100, 
        		   ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
        				   false, -1, 10), 
        		   true, 
        		   true, 
        		   "DeliverySpecialFormNoLabel"));
        
        out.println(ObjectHTMLUtils.getInputTextFieldRow("Специален формуляр дата :", 
        		ObjectHTMLUtils.getFormattedDate(aDelivery.getSpecialFormDate(), 
        				"dd.MM.yyyy"), 
        		"DeliverySpecialFormDate", 100, 
           		ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.DATE, 
      				   true, -1, -1), 
       		   true, 
       		   true,
       		   "DeliverySpecialFormDateLabel"));
        
		
		//new tr- submit button
        
        out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		out.println("</table>");
		
		out.println("</td><td class=\"edtDetailContentVertBrdr\"></td></tr>\n");
		out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>\n");
		out.println("</table>\n");
		
		out.println("</td></tr>\n");
		out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
		out.println("<table cellspacing='5px'>");
		out.println("<tr align='right'>");
		out.println("<td width='120px'></td>");
		
		//OK btn
		
		
		
		out.println("<td class='htButton'><a id='aBtnOk' href=\"javascript:submitDelHeaderParams();\">"+
				"<img src='images/btnOK1.png' border='0'>&nbsp;&nbsp;Потвърди&nbsp;</a></td>");
		
		//Cancel btn
		out.println("<td class='htButton'><a id='aBtnCancel' href=\"javascript:cancelDelHeaderEdit();\">"+
				"<img src='images/btnCancel1.png' border='0'>&nbsp;&nbsp;Откажи&nbsp;</a></td>");
		
		out.println("</tr>\n");
		out.println("</table>\n");
		out.println("</td></tr>\n");
		out.println("</table>\n");
		
		
		
		out.println("</form>");
		
	}
	
	/**
	 * Applies every submitted non-service parameter through DeliveryController.setProperty and
	 * collects each non-empty return as an error message, so an empty list means every field was
	 * accepted. Fields are set in the order the request enumeration yields them.
	 */
	private ArrayList<String> setObjProperties(Delivery aDelivery,HttpServletRequest aRequest,Connection aConn) {
		ArrayList<String> aRes=new ArrayList<String>();
		
		Enumeration e=aRequest.getParameterNames();
		
		while(e.hasMoreElements()) {
			String aName=(String)e.nextElement();
			
			if(isServiceParam(aName)) continue;
			
			// getParameter returns only the first value when a name is repeated; later values are
			// ignored.
			String aValue=aRequest.getParameter(aName).toString();
			
			String aPropAssignRes=DeliveryController.setProperty(aDelivery, aName, aValue, aConn);
			
			if(!aPropAssignRes.equals("")) aRes.add(aPropAssignRes);
		}
		
		return aRes;
	}
	
	/**
	 * Builds a label cell and a value cell, both HTML-escaped; an empty width leaves the style
	 * attribute out, while "150px" gives style="width: 150px".
	 */
	private String getLabelDataTds(String aLabel,String aDataLabel,
			String aLabelWidth,String aLabelDataWidth) {
		StringBuilder sb=new StringBuilder();
		
		sb.append(String.format("<td class='%1$s' %3$s>%2$s</td>\n","ctrlLabelStyle",HtmlUtils.htmlEscape(aLabel),
				aLabelWidth.equals("")?"":" style=\"width: "+aLabelWidth+"\" "));
		
		sb.append(String.format("<td class='%1$s' %3$s>%2$s</td>\n","ctrlLabelStyle",HtmlUtils.htmlEscape(aDataLabel),
				aLabelDataWidth.equals("")?"":" style=\"width: "+aLabelDataWidth+"\" "));
		
		return sb.toString();
	}
	
	/**
	 * Read-only summary above the item editor: document number, supplier name, date, document type
	 * derived from isTaxed, and invoice number, laid out as two rows of label/value pairs.
	 */
	private void displayDeliveryInfoPan(Delivery aDelivery,PrintWriter out,Connection aConn) {
		out.println("<table border='0' cellpadding='0' cellspacing='0' width='800px' align='left'>");
		
		out.println("<tr>");
		out.println(getLabelDataTds("Документ No. :", ""+aDelivery.getDocumentNo(), 
				"150px", "150px"));
		out.println(getLabelDataTds("Доставчик :", 
				""+SupplierController.getSupplierName(aDelivery.getSupplierID(), aConn), 
				"150px", "300px"));
		out.println(getLabelDataTds("Дата :", 
				ObjectHTMLUtils.getFormattedDate(aDelivery.getDelDate(), "dd.MM.yyyy"), 
				"", ""));
		out.println("</tr>");
		
		out.println("<tr>");
		out.println(getLabelDataTds("Тип на документа :", 
				aDelivery.isTaxed()?"Данъчна фактура":"Опростена фактура", 
				"150px", "150px"));
		out.println(getLabelDataTds("Фактура No. :", aDelivery.getInvoiceNo(), 
				"150px", "300px"));
		out.println(getLabelDataTds(" ", " ", "", ""));
		out.println("</tr>");
		
		out.println("<tr><td colspan='6' style='height: 10px'></td></tr>");
		
		out.println("</table>");
	}
	
	/**
	 * Writes the item entry form. Each visible input has a hidden twin named with a "Data" suffix
	 * that starts with the same value. The input names match DELIVERY_ARTICLE_INFO_AJAX_PARAMS,
	 * the names the delitemdtchng branch of checkIsAJAXRequest recognises as the changed field.
	 */
	private void displayArticleCtrls(Delivery aDelivery,PrintWriter out) {
		try {
			// Prepares the delivery's price calculation before the form is shown; a nomenclature
			// load failure is only printed, and the form still renders.
			DeliveryController.initPriceCalc(aDelivery, aConn);
		} catch (NomenclatureLoadException e) {
			e.printStackTrace();
		}
		
		out.println(getJSTabStopDescription(1));
		
		out.println("<form name=\"delartinfofrm\" method='post' action='"+EDIT_OBJECT_SERVLET+"'>");
		
		out.println("<table cellpadding=\"0\" cellspacing=\"0\" width='430px'>");
		
		out.println("<tr><td>\n<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		
		
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>\n<td width=\"10px\"></td>\n<td>");
		out.println("<table>");
		
		out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		out.println("<tr>\n");
        out.println("<td class= 'rptCtrlDataStyle'>\n");
        out.println("Стока : ");	
        out.println("</td>\n");
        out.println("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
        // The article picker starts empty; after a lookup, the AJAX reply carries the measures,
        // prices and parcel data that fill in the rest.
        out.println(ObjectHTMLUtils.getArtNomSelectInputCtrlHTML("DelItemArtID", "", 100, 
    			EDIT_OBJECT_SERVLET, "", 2, 
    			"javascript:artInfoCtrlBlurHandler(this);"));
        out.println("</td>\n</tr>\n");
        
        out.println(ObjectHTMLUtils.getInputHiddenField("DelItemArtIDParamData", ""));
        
        out.println("<tr>\n");
        // The measure select starts with one placeholder Measure with an empty name and selected
        // value "-1"; the real list arrives in the ArtMeasuresInfo object built by
        // getJSArtMeasuresObj.
        ArrayList<Measure> aMeasures=new ArrayList<Measure>();
        aMeasures.add(new Measure());
        
        ArrayList<String> aMeasureNames=new ArrayList<String>();
        aMeasureNames.add("");
        out.println(ObjectHTMLUtils.getInputTextFieldAfterCtrl("Количество : ", 
        		"0", "DelItemArtQnt", 100, 
        		ObjectHTMLUtils.getSelectControl("", "-1", "DelItemArtMeasureID", 
        				aMeasures, 
        				aMeasureNames,
        				"id", "name", 1, 100, false, "javascript:artInfoCtrlBlurHandler(this);"),
        				"javascript:artInfoCtrlBlurHandler(this);"));
        
        out.println(ObjectHTMLUtils.getInputHiddenField("DelItemArtQntData", "0"));
        
        out.println("</tr>\n");
		
		out.println(ObjectHTMLUtils.getInputTextFieldRow("Цена ТЕ (опак) :", 
        		"0.00", "DelItemSUPrice", 100, 
        		"javascript:artInfoCtrlBlurHandler(this);", 
        		true, 
        		true));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemSUPriceData", "0.00"));
		
		out.println(ObjectHTMLUtils.getInputTextFieldAfterTextRow("Отстъпка ТЕ :", 
        		"0.00",
        		"DelItemDiscount",
        		100, 
        		"%", 
        		"javascript:artInfoCtrlBlurHandler(this);"));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemDiscountData", "0.00"));
		
		out.println(ObjectHTMLUtils.getInputTextFieldRow("Пок. цена с ДДС :", 
        		"0.00", "DelItemBuyPrice", 100, 
        		"javascript:artInfoCtrlBlurHandler(this);", 
        		true, 
        		true));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemBuyPriceData", "0.00"));
		
		out.println(ObjectHTMLUtils.getInputTextFieldAfterTextRow("Надценка аптека :", 
        		"0.00",
        		"DelItemOverrate",
        		100, 
        		"%", 
        		"javascript:artInfoCtrlBlurHandler(this);"));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemOverrateData", "0.00"));
		
		out.println(ObjectHTMLUtils.getInputTextFieldRow("Продажна цена :", 
        		"0.00", "DelItemSalePrice", 100, 
        		"javascript:artInfoCtrlBlurHandler(this);", 
        		true, 
        		true));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemSalePriceData", "0.00"));
		
		
		
		 // Shelves come from rows with pharm_id 0, ordered by name; "1" is preselected, and its
		 // hidden twin is set to match.
		 out.println(ObjectHTMLUtils.getSelectControlRow("Рафт :",
        		 "1", "DelItemArtShelfID", 
        		 DatabaseConnector.openSQL("select id, name from shelf "
        		 		+ "where (pharm_id = 0) order by name", aConn),
        		 "id", "name", 1, 100,"javascript:artInfoCtrlBlurHandler(this);"));
		 
		 out.println(ObjectHTMLUtils.getInputHiddenField("DelItemArtShelfIDData", "1"));
		 
		 // The sticker choice exists only for type 2. It preselects the current supplier's own
		 // sticker and lists every non-empty supplier sticker, ordered by supplier name.
		 if(aDelivery.getDelTypeID()==2) {
			 out.println(ObjectHTMLUtils.getSelectControlRow("Стикер :",
	        		 DatabaseConnector.getSQLValue("select sticker from supplier where id = "+
	        		 aDelivery.getSupplierID(), aConn), 
	        		 "DelItemSticker", 
	        		 DatabaseConnector.openSQL("SELECT STICKER "
	        		 		+ "FROM SUPPLIER "
	        		 		+ "WHERE (STICKER IS NOT NULL) AND (STICKER <>'') ORDER BY NAME", aConn),
	        		 "STICKER", "STICKER", 1, 100,"javascript:artInfoCtrlBlurHandler(this);"));
			 
			 out.println(ObjectHTMLUtils.getInputHiddenField("DelItemStickerData", "1"));
		 }
		 
		 out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		out.println("</table>");
		
		out.println("</td><td class=\"edtDetailContentVertBrdr\"></td></tr>\n");
		out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>\n");
		out.println("</table>\n");
		
		out.println("</td></tr>\n");
		out.println("</table>\n");
		
		out.println("</form>");
	}
	
	/**
	 * Right-hand info panel whose labels start as placeholders. Each label id is an ArtLookupInfo
	 * field name from getArtLookupObj with "Label" appended, including the NZOK maximum price row
	 * that both sides add only for type 2.
	 */
	private void displayArticleData(Delivery aDelivery,PrintWriter out) {
		out.println("<table cellpadding=\"0\" cellspacing=\"0\" width='430px'>");
		
		out.println("<tr><td>\n<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		
		
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>\n<td width=\"10px\"></td>\n<td>");
		out.println("<table>");
		
		out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		out.println("<tr><td colspan='2' class='ctrlLabelStyle'>Данни за стоката</td></tr>");
		
		out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("Име :", "Изберете стока", 
       		 "ArtNameLabel", 230, true));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("Базова цена :", "0.00", 
	       		 "ArtBasePriceLabel", 230));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("ДДС :", "0.00%", 
	       		 "ArtVatLabel", 230));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("Пределна цена :", 
	       		 "0.00", "ArtMaxSalePriceLabel", 230));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("Последни цени дост/прод :", 
	       		 "0.00 / 0.00", "ArtLastPricesLabel", 230));
		
		if(aDelivery.getDelTypeID()==2)
			out.println(ObjectHTMLUtils.getLabeledTextRow("Макс. цена по НЗОК :", 
					"0.00", "ArtMaxSalePriceNZOKLabel", 230));
		
		
		out.println(ObjectHTMLUtils.getLabeledTextRow("Реална надценка :", 
	       		 "0.00%", "ArtRealOverrateLabel", 230));
		
		out.println(ObjectHTMLUtils.getLabeledTextRow(" ", 
	       		 " ", "EmptyRow1", 230,52));
		
		
		out.println(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		out.println("</table>");
		
		out.println("</td><td class=\"edtDetailContentVertBrdr\"></td></tr>\n");
		out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>\n");
		out.println("</table>\n");
		
		out.println("</td></tr>\n");
		out.println("</table>\n");
	}
	
	/**
	 * Item buttons: add, edit and delete, then after a 65px gap the finish button. Its
	 * confirmDelivery script comes from getJavaScriptStatements and navigates to action 5.
	 */
	private void displayButtons(PrintWriter out) {
		out.println("<table border='0' cellpadding='0' cellspacing='0' style='width: 130px'>");
		
		out.println("<tr>");
		out.println(ObjectHTMLUtils.getButtonTdHTML("Добави", "javascript:addDelItem();", 
        		"images/nom_add.png", 0, 0, "aBtnDelItemAdd"));
		out.println("</tr>");
		
		out.println("<tr>");
		out.println("<td style='height: 5px;'>");
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr>");
		out.println(ObjectHTMLUtils.getButtonTdHTML("Редакция", "javascript:editDelItem();", 
        		"images/nom_edit.png", 0, 0, "aBtnDelItemEdit"));
		out.println("</tr>");
		
		out.println("<tr>");
		out.println("<td style='height: 5px;'>");
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr>");
		out.println(ObjectHTMLUtils.getButtonTdHTML("Изтриване", "javascript:delDelItem();", 
        		"images/nom_delete.png", 0, 0, "aBtnDelItemDel"));
		out.println("</tr>");
		
		out.println("<tr>");
		out.println("<td style='height: 65px;'>");
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr>");
		out.println(ObjectHTMLUtils.getButtonTdHTML("Приключване", "javascript:confirmDelivery();", 
        		"images/btnOK1.png", 0, 0, "aBtnDelItemConfirm"));
		out.println("</tr>");
		
		out.println("</table>");
	}
	
	/**
	 * Places the entry form, the info panel, a stretching empty cell and the buttons side by side
	 * in one row.
	 */
	private void displayArticleInfoPan(Delivery aDelivery,PrintWriter out,Connection aConn) {
		out.println("<table border='0' cellpadding='0' cellspacing='0' style='width: 100%'>");
		
		out.println("<tr>");
		out.println("<td style='width: 425px; height: 220px; vertical-align:top;'>");
		displayArticleCtrls(aDelivery, out);
		out.println("</td>");
		
		out.println("<td style='width: 325px; vertical-align:top;'>");
		displayArticleData(aDelivery, out);
		out.println("</td>");
		
		out.println("<td style='width: 100%; vertical-align:top;'>");
		out.println("</td>");
		
		out.println("<td style='vertical-align:top;'>");
		displayButtons(out);
		out.println("</td>");
		out.println("</tr>");
		
		out.println("</table>");
	}
	
	/**
	 * Parcel number and expiry inputs are written outside delartinfofrm but use the same
	 * artInfoCtrlBlurHandler. The expiry text passes the string validator with 5 as its last
	 * argument and checkMonthYearDate, and the server echoes it back in MM.yy form, which is five
	 * characters.
	 */
	private void displayParcelPan(Delivery aDelivery,PrintWriter out,Connection aConn) {
		out.println("<table border='0' cellpadding='0' cellspacing='0'>");
		out.println("<tr>");
		
		out.println(ObjectHTMLUtils.getInputTextField("Партида No:         ", "", 
				"DelItemParcelNo", 100, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
        				   false, -1, 20)+"artInfoCtrlBlurHandler(this);", 
        		   true, 
        		   true
        		   ));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemParcelNoData", ""));
		
		out.println(ObjectHTMLUtils.getInputTextField("   Срок на годност :  ", "   ", 
				"DelItemParcelExpiryDate", 100, 
				ObjectHTMLUtils.getOnBlurDataValidationHandler(DataObjectPropertyType.STRING, 
        				   false, -1, 5)+
        		   "checkMonthYearDate(this);"+
        		   "artInfoCtrlBlurHandler(this);", 
        		   true, 
        		   true
        		   ));
		
		out.println(ObjectHTMLUtils.getInputHiddenField("DelItemParcelExpiryDateData", ""));
		
		out.println("</tr>");
		out.println("</table>");
	}
	
	/**
	 * Grid of confirmed items, rendered by getDeliveryItemsGrid from the session delivery; later
	 * row changes arrive as GridDelItem objects from checkIsAJAXRequest.
	 */
	private void displayItemsGrid(Delivery aDelivery, PrintWriter out, Connection aConn) {
		out.println("<div id='delItemsGrid' class=\"scrollGrid\" style=\"height: 200px; width: 100%;\">");
		ObjectHTMLUtils.getDeliveryItemsGrid(aDelivery,out,aConn);
		out.println("</div>");
	}
	
	/**
	 * Full item-editing view shown once action 4 accepts the header: summary, entry and info
	 * panels, parcel inputs, then the item grid.
	 */
	private void displayItemsView(Delivery aDelivery,PrintWriter out,Connection aConn) {
		out.println(ObjectHTMLUtils.getGenericOpenTableHTML());
		
		out.println("<tr><td valign=\"top\">");
		displayDeliveryInfoPan(aDelivery,out,aConn);
		out.println("</td></tr>");
		
		out.println("<tr><td valign=\"top\">");
		displayArticleInfoPan(aDelivery,out,aConn);
		out.println("</td></tr>");
		
		out.println("<tr>");
		out.println("<td colspan=2>");
		displayParcelPan(aDelivery,out,aConn);
		out.println("</td>");
		out.println("<td colspan=2>");
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr>");
		out.println("<td colspan=2 style='height: 10px;'>");
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr>");
		out.println("<td style='vertical-align:top;' colspan='2'>");
		displayItemsGrid(aDelivery, out, aConn);
		out.println("</td>");
		out.println("</tr>");
		
		out.println("<tr style=\"height:100%\"><td>");
		out.println("</td></tr>");
		
		out.println(ObjectHTMLUtils.getCloseTableHTML());
	}
	
	/**
	 * Tab order for the header form; it starts at the delivery date, and DeliveryDocumentNo is not
	 * in it.
	 */
	private static final String[] DELIVERY_HEADER_TAB_STOP=new String[] {
		"DeliveryDelDate", "DeliveryInvoiceNo", "DeliveryInvoiceDate", "DeliverySupplierIDParam",
		"DeliveryIsTaxed", "DeliveryIsRebate", "DeliverySupplierDiscount", 
		"DeliveryHasSpecialFormNo", "DeliverySpecialFormNo", "DeliverySpecialFormDate", "aBtnOk"	
	};
	
	 /**
	  * Tab order for the item form, ending on the add button.
	  */
	 private static final String[] DELIVERY_ARTICLE_INFO_TAB_STOP=new String[] {
		 "DelItemArtIDParam", "DelItemArtQnt", "DelItemSUPrice", "DelItemDiscount", "DelItemBuyPrice",
		 "DelItemOverrate", "DelItemSalePrice", "DelItemArtShelfID", "DelItemParcelNo",
		 "DelItemParcelExpiryDate", "aBtnDelItemAdd"
	 };
	 
	 /**
	  * Renders one tab-order array as a script. Index 1 gives var aTabStopArray =
	  * ["DelItemArtIDParam",...,"aBtnDelItemAdd"]; with commas between entries but none after the
	  * last. Any index other than 0 or 1 yields an empty array.
	  */
	 private String getJSTabStopDescription(int aFormIndex) {
		 StringBuilder sb=new StringBuilder();
		 sb.append("<script>\n");
		 
		 sb.append("var aTabStopArray = [\n");
		 
		 if(aFormIndex==0) {
			 for(int i=0;i<DELIVERY_HEADER_TAB_STOP.length;i++)
				 sb.append(String.format("\"%1$s\"%2$s",DELIVERY_HEADER_TAB_STOP[i],
						 i<DELIVERY_HEADER_TAB_STOP.length-1?",":""));
		 }
		 
		 if(aFormIndex==1) {
			 for(int i=0;i<DELIVERY_ARTICLE_INFO_TAB_STOP.length;i++)
				 sb.append(String.format("\"%1$s\"%2$s",DELIVERY_ARTICLE_INFO_TAB_STOP[i],
						 i<DELIVERY_ARTICLE_INFO_TAB_STOP.length-1?",":""));
		 }
		 
		 sb.append("];\n");
		 
		 sb.append("</script>");
		 
		 return sb.toString();
	 }
	
	/**
	 * Head scripts: date, validation, tab-handling and grid libraries, the supplier picker handler
	 * bound to getSupplierNameById and doEditDelivery, and an inline confirmDelivery that asks for
	 * confirmation before navigating to action_id=5.
	 */
	private String getJavaScriptStatements(String aActionId) {
		StringBuilder sb=new StringBuilder();
		
		sb.append("<script type=\"text/javascript\" src=\"my_js/myDateUtils.js\"></script>");
		
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		
		sb.append("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		
		sb.append(ObjectHTMLUtils.getDeliveryParamJSHandler());
		
		sb.append(ObjectHTMLUtils.
				getNomSelectInputControlHandleScript("DeliverySupplierID", "getSupplierNameById", 
						"doEditDelivery"));
		
		sb.append(ObjectHTMLUtils.getNomSelectExternalJS());
		
		sb.append("<script type=\"text/javascript\" src=\"my_js/my_grid1.js\"></script>");
		
		sb.append("<script>\nfunction confirmDelivery(){\n");
		sb.append("if (confirm('Сигурни ли сте, че желаете да приключите доставката?')) "+
				"location.href='"+EDIT_OBJECT_SERVLET+"?"+ACTION_ID_PARAM+"=5';\n}\n</script>");
		
		return sb.toString();
	}
	
	/**
	 * Answers the getSupplierNameById AJAX key. The argument is parsed as a supplier id, and
	 * anything non-numeric or negative returns an empty string without a database call.
	 */
	private String getSupplierNameById(String aArticleIdStr) {
		String aRes="";
		int aSupplierID;
		try {
			aSupplierID=Integer.parseInt(aArticleIdStr);
		} catch(Exception e) {
			aSupplierID=-1;
		}
		
		if(aSupplierID>-1) aRes=SupplierController.getSupplierName(aSupplierID, aConn);
		
		return aRes;
	}
	
	/**
	 * Only the getSupplierNameById key is recognised; any other key gives an empty reply body.
	 */
	private String getAjaxResponse(String aAjaxRequestKeyParam,String aAjaxRequestValueParam) {
		String aRes="";
		
		if(aAjaxRequestKeyParam.equals("getSupplierNameById"))
			aRes=getSupplierNameById(aAjaxRequestValueParam);
		
		return aRes;
	}
	
	/**
	 * Marks AJAX replies as not to be cached and sets the type to application/<type> with charset
	 * windows-1251, the same encoding doPost gives the writer.
	 */
	private void setAJAXResponseHeader(HttpServletResponse aResponse,String aResponseType) {
		aResponse.setHeader("Cache-Control", "no-cache");
		aResponse.setHeader("Content-Type", "application/"+aResponseType+";"+"charset=windows-1251");
	}
	
	/**
	 * Every object in a JSON reply carries an ID naming its kind, such as ResultInfo or
	 * ArtPriceInfo, which is how the client tells the array's entries apart.
	 */
	private MyJSONObject getIdentJSONObj(String aIdentStr) {
		MyJSONObject aRes=new MyJSONObject();
		aRes.addField("ID", aIdentStr);
		return aRes;
	}
	
	/**
	 * Field names the delitemdtchng branch accepts as the changed field. getDelItemAJSender takes
	 * the first one present in this order, so a request carrying both DelItemArtQnt and
	 * DelItemSalePrice is treated as a quantity change.
	 */
	private static final String[] DELIVERY_ARTICLE_INFO_AJAX_PARAMS=new String[] {
		"DelItemArtIDParam", "DelItemArtQnt", "DelItemArtMeasureID", "DelItemSUPrice", "DelItemDiscount", 
		"DelItemBuyPrice", "DelItemOverrate", "DelItemSalePrice", "DelItemArtShelfID", 
		"DelItemSticker", "DelItemParcelNo", "DelItemParcelExpiryDate"
	};
	
	private String getDelItemAJSender(HttpServletRequest aRequest) {
		String aRes=null;
		
		for(int i=0;i<DELIVERY_ARTICLE_INFO_AJAX_PARAMS.length;i++)
			if(aRequest.getParameter(DELIVERY_ARTICLE_INFO_AJAX_PARAMS[i])!=null) {
				aRes=DELIVERY_ARTICLE_INFO_AJAX_PARAMS[i];
				break;
			}
		
		return aRes;
	}
	
	/**
	 * Question kinds a client can answer; the only one is qstMedDirSaleMaxPrice, raised when a
	 * medicine's sale price exceeds its direct sale maximum.
	 */
	private static final String[] AJAX_QUESTION_TYPES=new String[] {
		"qstMedDirSaleMaxPrice"
	};
	
	private String getAJQuestionType(HttpServletRequest aRequest) {
		String aRes=null;
		
		for(int i=0;i<AJAX_QUESTION_TYPES.length;i++)
			if(aRequest.getParameter(AJAX_QUESTION_TYPES[i])!=null) {
				aRes=AJAX_QUESTION_TYPES[i];
				break;
			}
		
		return aRes;
	}
	
	/**
	 * Result codes in ResultInfo: Res 0 with ErrMsg is an error, 1 is success, and 2 is a question
	 * the client must answer before the change is applied.
	 */
	private void addErrorRes(MyJSONObject aJSONObj,String aErrorMessage) {
		aJSONObj.addField("Res", "0");	
		aJSONObj.addField("ErrMsg", aErrorMessage);
	}
	
	private void addPositiveRes(MyJSONObject aJSONObj) {
		aJSONObj.addField("Res", "1");
	}
	
	private void addQuestionRes(MyJSONObject aJSONObj) {
		aJSONObj.addField("Res", "2");
	}
	
	/**
	 * Real overrate from the price calculation, or 0 formatted with a percent sign when the
	 * delivery has no calculation yet.
	 */
	private MyJSONObject getArtRealOverrateObj(Delivery aDelivery) {
		MyJSONObject aArtRealOverrateObj=getIdentJSONObj("ArtRealOverrateInfo");
		
		double aRealOverrate=0;
		
		if(aDelivery.getPriceCalc()!=null)
			aRealOverrate=aDelivery.getPriceCalc().getRealOverrate();
		
		aArtRealOverrateObj.addField("ArtRealOverrateInfo", 
				ObjectHTMLUtils.getFormattedDouble(aRealOverrate)+"%");
		
		return aArtRealOverrateObj;
	}
	
	/**
	 * Fills the info panel: the name, or the "Изберете стока" prompt when the article id is -1,
	 * then base price and VAT. Maximum sale price and real overrate stay 0 unless an article is
	 * chosen and a calculation exists. Last prices are shown as "first / second", and for type 2
	 * the NZOK maximum is added, rounded by rnd2.
	 */
	private MyJSONObject getArtLookupObj(Delivery aDelivery, Article aArticle,Connection aConn) {
		MyJSONObject aArtLookupObj=getIdentJSONObj("ArtLookupInfo");
		
		aArtLookupObj.addField("ArtName", 
				aArticle.getID()>-1?aArticle.getCyrName():"Изберете стока");
		
		aArtLookupObj.addField("ArtBasePrice", 
				ObjectHTMLUtils.getFormattedFloat(aArticle.getBasePrice().floatValue()));
		
		aArtLookupObj.addField("ArtVat", 
				ObjectHTMLUtils.getFormattedDouble(aArticle.getVAT())+"%");
		
		double aMaxPrice=0,aRealOverrate=0;
		
		if((aArticle.getID()>-1)&&(aDelivery.getPriceCalc()!=null)) {
			aMaxPrice=aDelivery.getPriceCalc().getMaxSalePrice();
			aRealOverrate=aDelivery.getPriceCalc().getRealOverrate();
		}
		
		aArtLookupObj.addField("ArtMaxSalePrice", ObjectHTMLUtils.getFormattedDouble(aMaxPrice).trim());
		
		// Last prices are looked up even for article id -1; entries 0 and 1 fill the two halves of
		// the label text.
		double[] aLastPrices=ArticleController.getLastPrices(aArticle.getID(), 
				aDelivery.getDelTypeID(),
				aConn);
		
		aArtLookupObj.addField("ArtLastPrices", String.format("%1$s / %2$s",
				ObjectHTMLUtils.getFormattedDouble(aLastPrices[0]),
				ObjectHTMLUtils.getFormattedDouble(aLastPrices[1])));
		
		if(aDelivery.getDelTypeID()==2)
			aArtLookupObj.addField("ArtMaxSalePriceNZOK", 
				ObjectHTMLUtils.getFormattedDouble(
						rnd2(aArticle.getMaxPrice().doubleValue())));
		
		aArtLookupObj.addField("ArtRealOverrate", 
				ObjectHTMLUtils.getFormattedDouble(aRealOverrate)+"%");
		
		return aArtLookupObj;
	}
	
	/**
	 * Builds the measure list for the select by pairing measure i's id with name i from
	 * getMeasureNames, so that call must return names in the same order and count as getMeasures.
	 * PackMeasureID is added only when the article has a pack measure.
	 */
	private MyJSONObject getJSArtMeasuresObj(Article aArticle,Connection aConn) {
		
		MyJSONObject aRes=getIdentJSONObj("ArtMeasuresInfo");
		
		Measure aPackMeasure=aArticle.findPackMeasure();
		
		if(aPackMeasure!=null)
			aRes.addField("PackMeasureID", ""+aPackMeasure.getID());
		
		ArrayList<String> aMeasureNames=ArticleController.
				getMeasureNames(aArticle, aConn);
		
		ArrayList<MyJSONObject> aJSONArray=new ArrayList<MyJSONObject>();
		
		for(int i=0;i<aArticle.getMeasures().size();i++) {
			MyJSONObject aObj=new MyJSONObject();
			aObj.addField("ID", ""+aArticle.getMeasures().get(i).getID());
			aObj.addField("Name", aMeasureNames.get(i));
			
			aJSONArray.add(aObj);
		}
		
		// The list is appended as raw text: ArrayList.toString gives [a, b] using each element's
		// own toString, so the objects must print as JSON.
		aRes.setAddString("\"Measures\":"+aJSONArray);
		
		return aRes;
	}
	
	/**
	 * Echoes the edit item's stored prices and shelf; the client form fields with the same names
	 * take these values.
	 */
	private MyJSONObject getArtPriceInfoObj(DeliveryItem aEditItem) {
		MyJSONObject aRes=getIdentJSONObj("ArtPriceInfo");
		
		aRes.addField("DelItemSUPrice", 
				ObjectHTMLUtils.getFormattedDouble(aEditItem.getSupplierUnitPrice()).trim());
		aRes.addField("DelItemDiscount", 
				ObjectHTMLUtils.getFormattedDouble(aEditItem.getSupplierDiscount()).trim());
		aRes.addField("DelItemBuyPrice", 
				ObjectHTMLUtils.getFormattedDouble(aEditItem.getBuyPrice()).trim());
		aRes.addField("DelItemOverrate", 
				ObjectHTMLUtils.getFormattedDouble(aEditItem.getOverrate()).trim());
		aRes.addField("DelItemSalePrice", 
				ObjectHTMLUtils.getFormattedDouble(aEditItem.getSalePrice()).trim());
		aRes.addField("DelItemArtShelfID",""+aEditItem.getShelfID());
		
		return aRes;
	}
	
	/**
	 * Truncates toward zero rather than rounding. With 2 places, 2.349 becomes 234.9, is cast to
	 * 234 and gives 2.34, and -2.349 gives -2.34. The int cast caps at Integer.MAX_VALUE, so with
	 * two places any value above about 21474836.47 comes back clamped.
	 */
	public static double rndToDecs(double d, int decimalPlace) {
        int truncated=(int)(d*Math.pow(10,decimalPlace));
        return ((double)truncated)/Math.pow(10,decimalPlace);
    }
	
	/**
	 * Rounds half-up through the decimal text of the double, so 2.345 becomes 2.35 and 1.005
	 * becomes 1.01, where binary arithmetic alone could land just below the half. NaN or infinity
	 * makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static double round(double d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace,BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
	
	/**
	 * Two-place rounding applied to the prices, discounts and overrates stored in an edit item.
	 */
	public static double rnd2(double d) {
		return round(d, 2);
	}
	
	/**
	 * Applies a new supplier unit price: ensures an overrate exists, marks buy and sale prices for
	 * recalculation, runs calculateAll, then copies the four rounded results into the edit item.
	 * Requires the delivery to have a price calculation and an edit item.
	 */
	private void changeSupplierPrice(Delivery aDelivery,double aSupplierUnitPrice) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		aPriceCalc.setSupplierUnitPrice(aSupplierUnitPrice);
		
		// An overrate of zero or below is replaced by the article's overrate for this delivery
		// type. When that is also zero or below, the general pharmacy overrate is used, so article
		// overrate 0 and general 25 gives 25.
		if(aPriceCalc.getOverrate()<=0) {
			double aOverrate=DeliveryController.getArticleOverrate(aDelivery.getEditItem().getArticle(), 
					aDelivery.getDelTypeID(), aConn);
			aPriceCalc.setOverrate(aOverrate>0?aOverrate:aPriceCalc.obtainGeneralOptionsPharmacyOverrate());
		}
		
		// Flags are cleared first so that only the ones set below take effect in calculateAll.
		aPriceCalc.resetRecalculationFlags();
		aPriceCalc.setMustRecalculateBuyPrice(true);
		aPriceCalc.setMustRecalculateSalePrice(true);
		
		aPriceCalc.calculateAll();
		
		DeliveryItem aEditItem=aDelivery.getEditItem();
		
		aEditItem.setBuyPrice(rnd2(aPriceCalc.getBuyPrice()));
		aEditItem.setOverrate(rnd2(aPriceCalc.getOverrate()));
		aEditItem.setSalePrice(rnd2(aPriceCalc.getSalePrice()));
		aEditItem.setSupplierUnitPrice(rnd2(aPriceCalc.getSupplierUnitPrice()));
	}
	
	/**
	 * For rebate deliveries the typed discount is ignored: neither the calculation's discount nor
	 * the item's discount changes, but buy and sale prices are still recalculated.
	 */
	private void changeDiscount(Delivery aDelivery,double aDiscount) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		if(!aDelivery.isRebate()) aPriceCalc.setSupplierDiscount(rnd2(aDiscount));
		
		if(aPriceCalc.getOverrate()<=0) {
			double aOverrate=DeliveryController.getArticleOverrate(aDelivery.getEditItem().getArticle(), 
					aDelivery.getDelTypeID(), aConn);
			aPriceCalc.setOverrate(aOverrate>0?aOverrate:aPriceCalc.obtainGeneralOptionsPharmacyOverrate());
		}
		
		aPriceCalc.resetRecalculationFlags();
		aPriceCalc.setMustRecalculateBuyPrice(true);
		// After the fallback above the overrate is usually positive, so this flag is set only when
		// both sources gave zero or less.
		aPriceCalc.setMustRecalculatePharmacyOverrate(aPriceCalc.getOverrate()<=0);
		aPriceCalc.setMustRecalculateSalePrice(true);
		
		aPriceCalc.calculateAll();
		
		DeliveryItem aEditItem=aDelivery.getEditItem();
		
		aEditItem.setBuyPrice(rnd2(aPriceCalc.getBuyPrice()));
		aEditItem.setOverrate(rnd2(aPriceCalc.getOverrate()));
		aEditItem.setSalePrice(rnd2(aPriceCalc.getSalePrice()));
		if(!aDelivery.isRebate())
			aEditItem.setSupplierDiscount(rnd2(aPriceCalc.getSupplierDiscount()));
	}
	
	/**
	 * A typed buy price drives the other values: the supplier unit price is worked back, the
	 * overrate is recalculated when still non-positive or when the delivery is type 2, and the
	 * sale price follows. No reset call precedes these flags, unlike changeSupplierPrice and
	 * changeDiscount.
	 */
	private void changeBuyPrice(Delivery aDelivery,double aBuyPrice) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		aPriceCalc.setBuyPrice(aBuyPrice);
		
		if(aPriceCalc.getOverrate()<=0) {
			double aOverrate=DeliveryController.getArticleOverrate(aDelivery.getEditItem().getArticle(), 
					aDelivery.getDelTypeID(), aConn);
			aPriceCalc.setOverrate(aOverrate>0?aOverrate:aPriceCalc.obtainGeneralOptionsPharmacyOverrate());
		}
		
		aPriceCalc.setMustRecalculateSupplierUnitPrice(true);
		// Uses | so both operands are evaluated; either one being true sets the flag.
		aPriceCalc.setMustRecalculatePharmacyOverrate(aPriceCalc.getOverrate()<=0|
				(aDelivery.getDelTypeID()==2));
		aPriceCalc.setMustRecalculateSalePrice(true);
		
		aPriceCalc.calculateAll();
		
		DeliveryItem aEditItem=aDelivery.getEditItem();
		
		aEditItem.setSupplierUnitPrice(rnd2(aPriceCalc.getSupplierUnitPrice()));
		if(!aDelivery.isRebate())
			aEditItem.setSupplierDiscount(rnd2(aPriceCalc.recalculateSupplierDiscount()));
		aEditItem.setBuyPrice(rnd2(aPriceCalc.getBuyPrice()));
		aEditItem.setOverrate(rnd2(aPriceCalc.getOverrate()));
		aEditItem.setSalePrice(rnd2(aPriceCalc.getSalePrice()));
	}
	
	/**
	 * A new overrate changes only the sale price. This method calls resetCalculationFlags, a
	 * different reset from the resetRecalculationFlags used by the other change methods.
	 */
	private void changeOverrate(Delivery aDelivery,double aOverrate) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		aPriceCalc.setOverrate(aOverrate);
		
		aPriceCalc.resetCalculationFlags();
		aPriceCalc.setMustRecalculateSalePrice(true);
		
		aPriceCalc.calculateAll();
		
		DeliveryItem aEditItem=aDelivery.getEditItem();
		
		aEditItem.setOverrate(rnd2(aPriceCalc.getOverrate()));
		aEditItem.setSalePrice(rnd2(aPriceCalc.getSalePrice()));
	}
	
	/**
	 * A typed sale price is rounded first, and the overrate is recalculated from it, leaving the
	 * buy and supplier prices as they were.
	 */
	private void changeSalePrice(Delivery aDelivery,double aSalePrice) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		aPriceCalc.setSalePrice(rnd2(aSalePrice));
		
		
		aPriceCalc.resetRecalculationFlags();
		aPriceCalc.setMustRecalculatePharmacyOverrate(true);
		aPriceCalc.calculateAll();
		
		DeliveryItem aEditItem=aDelivery.getEditItem();
		
		aEditItem.setOverrate(rnd2(aPriceCalc.getOverrate()));
		aEditItem.setSalePrice(rnd2(aPriceCalc.getSalePrice()));
	}
	
	/**
	 * Parcel number and expiry text for the edit item's parcel id, taken from entries 0 and 1 of
	 * getParcelInfo.
	 */
	private MyJSONObject getArtParcelObj(Delivery aDelivery,Connection aConn) {
		MyJSONObject aRes=getIdentJSONObj("ArtParcelInfo");
		
		String[] aParcelInfo=ArticleController.getParcelInfo(aDelivery.getEditItem().getParcelID(), 
				aConn);
		
		aRes.addField("ParcelNo", aParcelInfo[0]);
		
		aRes.addField("ExpiryDate", aParcelInfo[1]);
		
		return aRes;
	}
	
	/**
	 * Same ArtParcelInfo shape as getArtParcelObj, but built from the values the item already
	 * holds, with the expiry formatted as MM.yy.
	 */
	private MyJSONObject getArtParcelObjFromDelItem(DeliveryItem aDelItem) {
		MyJSONObject aRes=getIdentJSONObj("ArtParcelInfo");
		
		aRes.addField("ParcelNo", aDelItem.getParcelNo());
		
		aRes.addField("ExpiryDate", 
				ObjectHTMLUtils.getFormattedDate(aDelItem.getExpiryDate(), 
						"MM.yy"));
		
		return aRes;
	}
	
	/**
	 * Lists the article's parcels together with the item's current parcel id. The Parcels array is
	 * attached only when at least one row exists, and a SQL error leaves it out after printing the
	 * trace.
	 */
	private MyJSONObject getArtParcelsObj(Delivery aDelivery,Connection aConn) {
		MyJSONObject aRes=getIdentJSONObj("ArtParcelsInfo");
		
		ResultSet rs=ArticleController.getParcelsResultSet(
				aDelivery.getEditItem().getArticle().getID(), aConn);
		
		aRes.addField("DelItemParcelID", ""+aDelivery.getEditItem().getParcelID());
		
		String aAddString="";
		
		try {
			
			ArrayList<MyJSONObject> aJSONArray=new ArrayList<MyJSONObject>();
			
			while(rs.next()) {
				MyJSONObject aObj=new MyJSONObject();
				aObj.addField("ID", ""+rs.getInt("ID"));
				aObj.addField("ParcelNo", rs.getString("PARCEL_NO"));
				aJSONArray.add(aObj);
			}
			
			if(aJSONArray.size()>0)
				aAddString=String.format("\"Parcels\":%1$s", aJSONArray.toString());
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		aRes.setAddString(aAddString);
		
		return aRes;
	}
	
	/**
	 * Question payload: YesAns and NoAns are the values the client offers for the two choices, for
	 * example the capped maximum and the typed sale price.
	 */
	private MyJSONObject getQuestionTypeObj(String aType,String aMsg,String aYesAns,String aNoAns) {
		MyJSONObject aRes=getIdentJSONObj("QuestionType");
		
		aRes.addField("Type", aType);
		aRes.addField("Msg", aMsg);
		aRes.addField("YesAns", aYesAns);
		aRes.addField("NoAns", aNoAns);
		
		return aRes;
	}
	
	/**
	 * Caps the sale price at the article's direct sale maximum, rounded, and recalculates the
	 * overrate. Unlike changeSalePrice, the results go into the item without another rnd2.
	 */
	private void changeSalePriceToDirectSaleMaxPrice(Delivery aDelivery) {
		DeliveryPriceCalculation aPriceCalc=aDelivery.getPriceCalc();
		
		aPriceCalc.setSalePrice(rnd2(aDelivery.getEditItem().getArticle().getDirectSaleMaxPrice().doubleValue()));
		
		aPriceCalc.resetRecalculationFlags();
		aPriceCalc.setMustRecalculatePharmacyOverrate(true);
		aPriceCalc.calculateAll();
		
		aDelivery.getEditItem().setOverrate(aPriceCalc.getOverrate());
		aDelivery.getEditItem().setSalePrice(aPriceCalc.getSalePrice());
	}
	
	/**
	 * One grid row for an item: row index, article id, NZOK code, name, parcel, quantity text in
	 * the item's measure, measure and shelf names, and formatted prices.
	 */
	private MyJSONObject getGridDelItemObj(DeliveryItem aDelItem,Connection aConn) {
		MyJSONObject aRes=getIdentJSONObj("GridDelItem");
		
		aRes.addField("RowIndex", ""+aDelItem.getRowID());
		
		Article aArticle=aDelItem.getArticle();
		
		aRes.addField("ArtID", ""+aArticle.getID());
		aRes.addField("ArtNZOKCode", aArticle.getNZOKCode());
		aRes.addField("ArtCyrName", aArticle.getCyrName());
		aRes.addField("ParcelNo", aDelItem.getParcelNo());
		
		aRes.addField("Quantity", DeliveryController.quantityToString(aDelItem.getQuantity(), 
				aDelItem.getMeasureID(), aArticle));
		
		aRes.addField("MeasureName", ArticleController.getMeasureName(aDelItem.getMeasureID(), aConn));
		
		aRes.addField("BuyPrice", ObjectHTMLUtils.getFormattedDouble(aDelItem.getBuyPrice()));
		
		aRes.addField("SupplierDiscount", ObjectHTMLUtils.getFormattedDouble(aDelItem.getSupplierDiscount()));
		
		aRes.addField("SalePrice", ObjectHTMLUtils.getFormattedDouble(aDelItem.getSalePrice()));
		
		aRes.addField("ShelfName", ShelfCentralController.getShelfName(aDelItem.getShelfID(), aConn));
		
		return aRes;
	}
	
	
	/**
	 * Handles in-page requests and returns true when it wrote a reply, or false for a normal page
	 * load. The first matching parameter decides: delitemaddorupd, delitemdtchng, getAjaxCmdKey
	 * with getAjaxCmdValue, DeliverySupplierIDSearchTxt, then supplRegCheck. Item replies are a
	 * JSON array printed through ArrayList.toString and include a ResultInfo object.
	 */
	private boolean checkIsAJAXRequest(HttpServletRequest aRequest,HttpServletResponse aResponse,
			PrintWriter out,Delivery aDelivery,Connection aConn) {
		
		if(aRequest.getParameter("delitemaddorupd")!=null) {
			//Confirm modification
			setAJAXResponseHeader(aResponse, "x-json");
			
			ArrayList<MyJSONObject> aJSONArray=new ArrayList<MyJSONObject>();
			
			MyJSONObject aResInfo=getIdentJSONObj("ResultInfo");
			
			// Without a session delivery nothing can be edited, so the reply is only the error.
			if(aDelivery==null) {
				addErrorRes(aResInfo, "Неинициализирана доставка!");
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// Row selection loads the chosen grid row into the edit slot and returns its measures,
			// grid data, parcel, prices and lookup info so the form shows that row.
			if(aRequest.getParameter("rowSel")!=null) {
				//Select edit row
				String aSelRowIDStr=aRequest.getParameter("rowSel");
				
				int aSelRowID=-1;
				
				try {
					// A non-numeric row parameter leaves aSelRowID at -1, and that value is still
					// passed to getDeliveryItemByRowID.
					aSelRowID=Integer.parseInt(aSelRowIDStr);
				} catch(Exception e) {
					
				}
				
				DeliveryItem aEditItem=
						DeliveryController.getDeliveryItemByRowID(aDelivery, aSelRowID);
				
				if(aEditItem==null) {
					addErrorRes(aResInfo, "Позицията не е намерена в списъка!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				// The edit slot is initialised before the chosen item is placed in it, and the
				// price calculation is set up only afterwards, so the calculation is built for the
				// selected item.
				DeliveryController.InitDeliveryEditItem(aDelivery, aConn);
				
				aDelivery.setEditItem(aEditItem);
				
				DeliveryController.InitSelectedEditItemPriceCalc(aDelivery, aConn);
				
				aJSONArray.add(getJSArtMeasuresObj(aEditItem.getArticle(),aConn));
				
				MyJSONObject aGridItemObj=getGridDelItemObj(aEditItem,aConn);
				
				aJSONArray.add(aGridItemObj);
				
				MyJSONObject aArtParcelObj=getArtParcelObj(aDelivery,aConn);
				aJSONArray.add(aArtParcelObj);
				
				MyJSONObject aPriceInfoObj=getArtPriceInfoObj(aEditItem);
				
				aJSONArray.add(aPriceInfoObj);
				
				aJSONArray.add(getArtLookupObj(aDelivery,aEditItem.getArticle(),aConn));
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// Deletion works by row id; a non-numeric or unknown id gives the not-found error.
			if(aRequest.getParameter("rowDel")!=null) {
				//Delete row (the items are stored on "Приключване")
				DeliveryItem aDelItem=null;
				
				try {
					aDelItem=DeliveryController.getDeliveryItemByRowID(aDelivery, 
							Integer.parseInt(aRequest.getParameter("rowDel")));
				} catch(Exception e) {
					
				}
				
				if(aDelItem==null) {
					addErrorRes(aResInfo, "Позицията не е намерена в списъка!");
				} else {
					aDelivery.getDeliveryItems().remove(aDelItem);
					aDelItem.setRowID(-1); //If it is being edited, "Добави" adds it anew
					addPositiveRes(aResInfo);
				}
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// Confirming the edit item: validation errors (entry 0 equal to "0") return Res 0 with
			// details in the raw add string. Warnings return as a question unless the client
			// repeats the request with WarnConfirm.
			try {
				MyJSONObject aActInfoObj=getIdentJSONObj("ActionData");
				
				DeliveryItem aEditItem=aDelivery.getEditItem();
				
				String[] aCheckRes=DeliveryController.
						checkDeliveryItemForAddOrUpdate(aEditItem);
				
				if(aCheckRes[0].equals("0")) {
					aResInfo.setAddString(aCheckRes[1]);
					addErrorRes(aResInfo, "");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				String aWarnConfirm=aRequest.getParameter("WarnConfirm");
				
				if(aWarnConfirm==null) {
					String[] aCheckWarn=DeliveryController.
							checkDeliveryItemWarnings(aEditItem);
					
					if(aCheckWarn[0].equals("0")) {
						aResInfo.setAddString(aCheckWarn[1]);
						addQuestionRes(aResInfo);
						aJSONArray.add(aResInfo);
						out.println(aJSONArray);
						return true;
					}
				}
				
				// ActID is read before confirmEditItem runs: 0 when the item's row id was -1,
				// otherwise 1.
				aActInfoObj.addField("ActID", (aEditItem.getRowID()==-1)?"0":"1");
				
				DeliveryController.confirmEditItem(aDelivery);
				
				MyJSONObject aGridRefreshItem=getGridDelItemObj(aEditItem,aConn);
				
				aJSONArray.add(aGridRefreshItem);
				
				// A fresh item replaces the confirmed one, and its empty parcel, price and lookup
				// objects are sent so the form is cleared for the next entry.
				aEditItem=new DeliveryItem(aDelivery);
				
				aDelivery.setEditItem(aEditItem);
				
				MyJSONObject aArtParcelObj=getArtParcelObj(aDelivery,aConn);
				aJSONArray.add(aArtParcelObj);
				
				MyJSONObject aPriceInfoObj=getArtPriceInfoObj(aEditItem);
				
				aJSONArray.add(aPriceInfoObj);
				
				aJSONArray.add(getArtLookupObj(aDelivery,aEditItem.getArticle(),aConn));
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				
				return true;
				
			} catch(Exception e) {
				addErrorRes(aResInfo, "Грешка при добавяне на позицията!");
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				
				return true;
			}
		}
		
		// Field change: the sender is the first known field name present, and the reply echoes the
		// accepted value as NewData in the Sender object.
		if(aRequest.getParameter("delitemdtchng")!=null) {
			//Delivery item ajax data change
			setAJAXResponseHeader(aResponse, "x-json");
			
			ArrayList<MyJSONObject> aJSONArray=new ArrayList<MyJSONObject>();
			
			MyJSONObject aSenderParamObj=getIdentJSONObj("Sender");
			
			String aSenderParam=getDelItemAJSender(aRequest);
			
			if(aSenderParam!=null) {
				aSenderParamObj.addField("SenderName", aSenderParam);
				aJSONArray.add(aSenderParamObj);
			}
			
			MyJSONObject aResInfo=getIdentJSONObj("ResultInfo");
			
			if(aDelivery==null) {
				addErrorRes(aResInfo, "Неинициализирана доставка!");
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			DeliveryItem aEditItem=aDelivery.getEditItem();
			
			// A request without a field name but with qstResp is the answer to a question. For the
			// sale price question, answer "1" caps the price at the direct sale maximum, and any
			// other answer applies the price in qstData, which becomes 0 when it does not parse.
			// When the answer parameter is absent the price is left as it was.
			if((aSenderParam==null)&&(aRequest.getParameter("qstResp")!=null)) {
				String aQstType=getAJQuestionType(aRequest);
				
				if((aQstType!=null)&&(aQstType.equals("qstMedDirSaleMaxPrice"))) {
					
					aSenderParam="DelItemSalePrice";
					
					String aAns=aRequest.getParameter(aQstType);
					
					if(aAns!=null) {
						if(aAns.equals("1")) { //Limit to the direct sale max price
							
							changeSalePriceToDirectSaleMaxPrice(aDelivery);
							
						} else {
							double aSalePrice=0;
							
							try {
								aSalePrice=ObjectHTMLUtils.checkDouble(aRequest.getParameter("qstData"), -1.0, -1.0);
							} catch(Exception e) {
								
							}
							
							changeSalePrice(aDelivery, aSalePrice);
						}
					}
					
					aSenderParamObj.addField("NewData", ObjectHTMLUtils.
						getFormattedDouble(rnd2(aEditItem.getSalePrice())).trim());
					
					addPositiveRes(aResInfo);
					aJSONArray.add(aResInfo);
					aJSONArray.add(getArtPriceInfoObj(aEditItem));
					
					aJSONArray.add(getArtRealOverrateObj(aDelivery));
					
					out.println(aJSONArray);
					return true;
				}
			}
			
			// Each branch below updates only the session edit item and replies; nothing is written
			// to the database.
			if(aSenderParam.equals("DelItemSticker")) {
				String aSticker=aRequest.getParameter(aSenderParam);
				
				aEditItem.setSticker(aSticker);
				
				aSenderParamObj.addField("NewData", ""+aEditItem.getSticker());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// The shelf id must pass checkInt; on failure the shelf stays as it was and an error
			// is returned.
			if(aSenderParam.equals("DelItemArtShelfID")) {
				String aShelfIDStr=aRequest.getParameter(aSenderParam);
				
				try {
					aEditItem.setShelfID(ObjectHTMLUtils.checkInt(aShelfIDStr, -1, -1));
				} catch(Exception e) {
					addErrorRes(aResInfo, "Грешка при промяна на рафта!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				aSenderParamObj.addField("NewData", ""+aEditItem.getShelfID());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// A typed parcel number first detaches the item from any known parcel (id -1), then
			// looks the number up. When found, the id and expiry are taken over; an expiry that
			// fails to parse leaves the date null.
			if(aSenderParam.equals("DelItemParcelNo")) {
				String aParcelNo=aRequest.getParameter(aSenderParam);
				
				aEditItem.setParcelID(-1);
				aEditItem.setParcelNo(aParcelNo);
				
				try {
					String[] aParcelInfo=ArticleController.getParcelInfoByParcelNo(aParcelNo, aConn);
					
					aEditItem.setParcelID(ObjectHTMLUtils.checkInt(aParcelInfo[0], -1, -1));
					
					Date aParcelDate=null;
					
					try {
						aParcelDate=ObjectHTMLUtils.checkMonthYearDate(aParcelInfo[1], -1,-1);
					} catch(Exception e) {
						
					}
					
					aEditItem.setExpiryDate(aParcelDate);
				} catch(Exception e) {
					addErrorRes(aResInfo, "Грешка при проверка на данни за партидата!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				aSenderParamObj.addField("NewData", aEditItem.getParcelNo());
				
				aJSONArray.add(getArtParcelObjFromDelItem(aEditItem));
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				
				out.println(aJSONArray);
				return true;
			}
			
			// An expiry that fails checkMonthYearDate is stored as null rather than rejected, and
			// NewData is whatever getFormattedDate gives for that value.
			if(aSenderParam.equals("DelItemParcelExpiryDate")) {
				String aParcelExpiryDate=aRequest.getParameter(aSenderParam);
				
				Date aDate=null;
				
				try {
					aDate=ObjectHTMLUtils.checkMonthYearDate(aParcelExpiryDate, -1, -1);
				} catch(Exception e) {
					
				}
				
				aEditItem.setExpiryDate(aDate);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDate(aDate, "MM.yy"));
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// Article lookup is allowed only while the edit item has no article; changing the
			// article of an existing line is refused with a message to delete the line and enter a
			// new one.
			if(aSenderParam.equals("DelItemArtIDParam")) {
				if(aEditItem.getArticle().getID()!=-1) {
					
					addErrorRes(aResInfo, "Опитвате да промените стоката на съществуваща позиция от доставката!"+
							" Първо изтрийте позицията, след което въведете нова!");
					
					aJSONArray.add(aResInfo);
					
					aSenderParamObj.addField("NewData", ""+aEditItem.getArticle().getID());
					
					out.println(aJSONArray);
					
					return true;
				}
				
				try {
					Article aArticle=aEditItem.getArticle();
					
					// The article object is reset and refilled in place by lookup, so the edit
					// item keeps the same Article instance.
					aArticle.reset();
					
					boolean aLookupRes=ArticleController.lookup(aArticle, 
							aRequest.getParameter(aSenderParam), false, false, aConn);
					
					aEditItem.setArticleID(aArticle.getID());
					
					String aLookupErrMsg="";
					
					if(aLookupRes) {
						// In a type 2 delivery the article must have an NZOK code and be active;
						// either failure resets the article and returns only the error, without
						// measures or prices.
						if(aDelivery.getDelTypeID()==2) {
							
							if(aArticle.getNZOKCode().equals("")) {
								aLookupErrMsg=String.format("Стоката %1$s не е от списъка на НЗОК!\n"+
			    					 "В доставка по здравна каса можете да доставяте само стоки от този списък."
			    					 , aArticle.getCyrName());
								aArticle.reset();
								
								addErrorRes(aResInfo, aLookupErrMsg);
								aJSONArray.add(aResInfo);
								
								out.println(aJSONArray);
								return true;
							}
							
							if(!aArticle.isActive()) {
								aLookupErrMsg="Стоката не е активна! Не може да се доставя или редактира."+
										"Опитайте да я изтриете или да я инвентаризирате.";
								aArticle.reset();
								
								addErrorRes(aResInfo, aLookupErrMsg);
								aJSONArray.add(aResInfo);
								
								out.println(aJSONArray);
								return true;
							}
						}
						
						// On success the edit slot and article data are reloaded. Then the parcel,
						// the quantity text (DelItemArtQnt in the Sender object) and the prices
						// are returned along with the lookup and measures.
						DeliveryController.InitDeliveryEditItem(aDelivery, aConn);
						DeliveryController.reloadArticleData(aDelivery, aConn);
						
						MyJSONObject aArtParcelObj=getArtParcelObj(aDelivery,aConn);
						aJSONArray.add(aArtParcelObj);
						
						aSenderParamObj.addField("DelItemArtQnt", aEditItem.getQuantityVisual());
						
						MyJSONObject aPriceInfoObj=getArtPriceInfoObj(aEditItem);
						
						aJSONArray.add(aPriceInfoObj);
					} else aArticle.reset();
					
					MyJSONObject aArtLookupResObj=getArtLookupObj(aDelivery,aArticle,aConn);
					
					aJSONArray.add(aArtLookupResObj);
					
					aSenderParamObj.addField("NewData", ""+aArticle.getID());
					
					if(aLookupErrMsg.equals("")) {
						addPositiveRes(aResInfo);
						aJSONArray.add(getJSArtMeasuresObj(aArticle,aConn));
					} else addErrorRes(aResInfo,aLookupErrMsg);
					
					aJSONArray.add(aResInfo);
					
					out.println(aJSONArray);
					
					return true;
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, "Грешка при извличането на данни!");
					aJSONArray.add(aResInfo);
					
					out.println(aJSONArray);
					
					return true;
				}
				
			}
			
			// Only setMeasureID is called; the reply shows the quantity as getQuantityVisual
			// renders it after the change.
			if(aSenderParam.equals("DelItemArtMeasureID")) {
				String aDelItemArtMeasureIDParam=aRequest.getParameter(aSenderParam);
				
				try {
					int aMeasureID=Integer.parseInt(aDelItemArtMeasureIDParam);
					
					aEditItem.setMeasureID(aMeasureID);
					
					aSenderParamObj.addField("NewData", aEditItem.getQuantityVisual());
					
					addPositiveRes(aResInfo);
					aJSONArray.add(aResInfo);
					
					out.println(aJSONArray);
					return true;
				} catch(Exception e) {
					addErrorRes(aResInfo, "Невалидни параметри!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
			}
			
			// A false checkErrQuantity is reported as no value entered. getQuantityFromString
			// returns a flag in entry 0, where 0 rejects, and the quantity in entry 1, which must
			// not be negative.
			if(aSenderParam.equals("DelItemArtQnt")) {
				String aQntString=aRequest.getParameter(aSenderParam);
				
				if(!DeliveryController.checkErrQuantity(aEditItem,aQntString)) {
					addErrorRes(aResInfo, "Не е въведена стойност!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				int[] aQntCheck=DeliveryController.getQuantityFromString(aQntString, 
						aEditItem.getMeasureID(), aEditItem.getArticle());
				
				if((aQntCheck[0]==0)||(aQntCheck[1]<0)) {
					addErrorRes(aResInfo, "Невалидна стойност!");
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
					
				aEditItem.setQuantity(aQntCheck[1]);
				
				aSenderParamObj.addField("NewData", aEditItem.getQuantityVisual());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				out.println(aJSONArray);
				return true;
			}
			
			// The supplier unit price goes through checkDouble with arguments 0.0 and -1.0. On
			// failure the unchanged real overrate is sent along with the error; on success the
			// full price set and the new real overrate are returned.
			if(aSenderParam.equals("DelItemSUPrice")) {
				String aSUPriceStr=aRequest.getParameter(aSenderParam);
				
				double aSUPrice=0;
				
				try {
					aSUPrice=rnd2(ObjectHTMLUtils.checkDouble(aSUPriceStr,0.0,-1.0));
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, "Невалидна стойност!");
					aJSONArray.add(aResInfo);
					aJSONArray.add(getArtRealOverrateObj(aDelivery));
					
					out.println(aJSONArray);
					return true;
				}
				
				changeSupplierPrice(aDelivery,aSUPrice);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getSupplierUnitPrice())).trim());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				
				aJSONArray.add(getArtPriceInfoObj(aEditItem));
				
				aJSONArray.add(getArtRealOverrateObj(aDelivery));
				
				out.println(aJSONArray);
				return true;
			}
			
			// The discount goes through checkDouble with arguments 0.0 and 100.0, and the
			// checker's exception message becomes the error text.
			if(aSenderParam.equals("DelItemDiscount")) {
				String aDiscountStr=aRequest.getParameter(aSenderParam);
				
				double aDiscount=0;
				
				try {
					aDiscount=rnd2(ObjectHTMLUtils.checkDouble(aDiscountStr, 0.0, 100.0));
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, e.getMessage());
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				changeDiscount(aDelivery,aDiscount);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getSupplierDiscount())).trim());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				
				aJSONArray.add(getArtPriceInfoObj(aEditItem));
				
				aJSONArray.add(getArtRealOverrateObj(aDelivery));
				
				out.println(aJSONArray);
				return true;
			}
			
			// The buy price goes through checkDouble with arguments 0.0 and -1.0; after
			// changeBuyPrice every dependent price and the real overrate are returned.
			if(aSenderParam.equals("DelItemBuyPrice")) {
				String aBuyPriceStr=aRequest.getParameter(aSenderParam);
				
				double aBuyPrice=0;
				
				try {
					aBuyPrice=rnd2(ObjectHTMLUtils.checkDouble(aBuyPriceStr,0.0,-1.0));
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, e.getMessage());
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				changeBuyPrice(aDelivery,aBuyPrice);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getBuyPrice())).trim());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				
				aJSONArray.add(getArtPriceInfoObj(aEditItem));
				
				aJSONArray.add(getArtRealOverrateObj(aDelivery));
				
				out.println(aJSONArray);
				return true;
			}
			
			// The overrate goes through checkDouble with arguments 0.0 and 99999.99 before
			// changeOverrate recalculates the sale price.
			if(aSenderParam.equals("DelItemOverrate")) {
				String aOverrateStr=aRequest.getParameter(aSenderParam);
				
				double aOverrate=0;
				
				try {
					aOverrate=rnd2(ObjectHTMLUtils.checkDouble(aOverrateStr, 0.0, 99999.99));
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, e.getMessage());
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				changeOverrate(aDelivery,aOverrate);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getOverrate())).trim());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				aJSONArray.add(getArtPriceInfoObj(aEditItem));
				
				aJSONArray.add(getArtRealOverrateObj(aDelivery));
				
				out.println(aJSONArray);
				return true;
			}
			
			// Any exception from parsing or from checkZeroSalePrice is reported with its message.
			// For a non-type-2 medicine with a positive direct sale maximum, a higher price is not
			// applied; a question is returned instead. For example, maximum 10.00 and typed 12.50
			// give YesAns 10.00 and NoAns 12.50, and NewData keeps the old price.
			if(aSenderParam.equals("DelItemSalePrice")) {
				String aSalePriceStr=aRequest.getParameter(aSenderParam);
				
				double aSalePrice=0;
				
				try {
					aSalePrice=rnd2(ObjectHTMLUtils.checkDouble(aSalePriceStr,0.0,-1.0));
					
					DeliveryController.checkZeroSalePrice(aDelivery, aSalePrice);
					
					// Uses & so every operand is evaluated, including the direct sale maximum,
					// even for non-medicines or type 2.
					if((aDelivery.getDelTypeID()!=2)&
							aDelivery.getEditItem().getArticle().isMedicine()&
							(rnd2(aDelivery.getEditItem().getArticle().getDirectSaleMaxPrice().doubleValue()) > 0)&
							(aSalePrice > rnd2(aDelivery.getEditItem().getArticle().getDirectSaleMaxPrice().doubleValue())))
					{
						aJSONArray.add(getQuestionTypeObj("qstMedDirSaleMaxPrice",
								"Продажната цена надвишава максималната цена на стоката според списъка на лекарствените продукти, "+
							    "които се отпускат без лекарско предписание! Желаете ли цената да бъде ограничена до максималната?",
								ObjectHTMLUtils.getFormattedDouble(
										rnd2(aEditItem.getArticle().getDirectSaleMaxPrice().doubleValue())).trim(), 
								ObjectHTMLUtils.getFormattedDouble(
										rnd2(aSalePrice)).trim()));
						
						aSenderParamObj.addField("NewData", 
								ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getSalePrice())).trim());
						
						addQuestionRes(aResInfo);
						aJSONArray.add(aResInfo);
						aJSONArray.add(getArtPriceInfoObj(aEditItem));
						
						aJSONArray.add(getArtRealOverrateObj(aDelivery));
						
						out.println(aJSONArray);
						return true;
					}
					
				} catch(Exception e) {
					e.printStackTrace();
					addErrorRes(aResInfo, e.getMessage());
					aJSONArray.add(aResInfo);
					out.println(aJSONArray);
					return true;
				}
				
				changeSalePrice(aDelivery,aSalePrice);
				
				aSenderParamObj.addField("NewData", 
						ObjectHTMLUtils.getFormattedDouble(rnd2(aEditItem.getSalePrice())).trim());
				
				addPositiveRes(aResInfo);
				aJSONArray.add(aResInfo);
				aJSONArray.add(getArtPriceInfoObj(aEditItem));
				
				aJSONArray.add(getArtRealOverrateObj(aDelivery));
				
				out.println(aJSONArray);
				return true;
			}
			
			// A sender name that matches no branch above gets a Res 0 reply.
			aResInfo.addField("Res", "0");
			aResInfo.addField("ErrMsg", "Not handled yet!");
			aJSONArray.add(aResInfo);
			
			if(aResInfo.getFieldData("Res").equals("1")) {
				getIdentJSONObj("DelItemArtInfo");
			}
			
			out.println(aJSONArray);
			
			return true;
		}
		
		// Generic key/value AJAX command; both parameters must be present, and the reply is the
		// plain string from getAjaxResponse.
		String aAjaxRequestKeyParam=aRequest.getParameter("getAjaxCmdKey");
		
		String aAjaxRequestValueParam=aRequest.getParameter("getAjaxCmdValue");
		
		if(aAjaxRequestKeyParam!=null&aAjaxRequestValueParam!=null) {
			
			String aAjaxResponseStr=getAjaxResponse(aAjaxRequestKeyParam,aAjaxRequestValueParam);
			
			setAJAXResponseHeader(aResponse,"x-javascript");
			
			out.println(aAjaxResponseStr);
			
			return true;
		}
		
		String aAjaxRequestParam=aRequest.getParameter("DeliverySupplierIDSearchTxt");
		
		if(aAjaxRequestParam!=null) {
			setAJAXResponseHeader(aResponse,"x-javascript");
			
			String aConvString="";
			try {
				// Takes the parameter's bytes in the platform default charset and decodes them as
				// UTF-8 before searching; if decoding threw, the search text would stay empty.
				aConvString = new String(aAjaxRequestParam.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			out.println(ObjectHTMLUtils.getSupplierAjaxResponseList(aConvString,aConn));
			
			return true;
		}
		
		String aAjaxSupplRegCheck=aRequest.getParameter("supplRegCheck");
		
		// Tax-registration check for a supplier, answered as plain "1" or "0"; a non-numeric id is
		// passed on as -1.
		if(aAjaxSupplRegCheck!=null) {
			setAJAXResponseHeader(aResponse,"x-javascript");
			
			int aSupplierID=-1;
			
			try {
				aSupplierID=Integer.parseInt(aAjaxSupplRegCheck);
			} catch(Exception e) {
				aSupplierID=-1;
			}
			
			out.println(SupplierController.getSupplierIsTaxRegistered(aSupplierID, aConn)?"1":"0");
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shows the setProperty messages in one error dialog above the header form that is displayed
	 * again.
	 */
	private void displayNewPropertiesDataErrors(ArrayList<String> aErrorList,PrintWriter out) {
		out.println(HTMLDialogs.getErrors("", aErrorList,true));
	}
	
    /**
     * Entry point for pages and AJAX. synchronized serialises all requests on this servlet
     * instance, so another request cannot replace the aConn field set here while one is running.
     * AJAX handling is tried only for action ids 0, 1 and 2 (0 when missing); when it writes a
     * reply nothing else runs, otherwise the page action is performed.
     */
    protected synchronized void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
    	
    	// Parameters are decoded and the reply encoded as cp1251, matching the page's meta charset
    	// and the AJAX content type; setCharacterEncoding must run before any parameter is read to
    	// take effect.
    	aRequest.setCharacterEncoding("cp1251");
    	
    	HttpSession session=aRequest.getSession();
    	
    	aResponse.setCharacterEncoding("cp1251");
        PrintWriter out = aResponse.getWriter();
        
        // One connection per HTTP session, opened on first use and reused by every later request
        // of that session.
        aConn=(Connection)session.getAttribute("db_connection");
        if(aConn==null) {
        	aConn=DatabaseConnector.getConnection();
        	session.setAttribute("db_connection", aConn);
        }
        
        String aDeliveryID=aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
        
        String aActionId=aRequest.getParameter(ACTION_ID_PARAM);
        
        String aDelTypeID=aRequest.getParameter(DEL_TYPE_PARAM);
        
        if(aActionId==null) aActionId="0";
        
        Delivery aDelivery=(Delivery)session.getAttribute(EDIT_SESSION_OBJECT);
        
        if(!((aActionId.equals("0")||aActionId.equals("1")||aActionId.equals("2"))&&
        		checkIsAJAXRequest(aRequest,aResponse,out,aDelivery,aConn)))
        {
        
	        // Action -1 abandons the edit: the session delivery is dropped and the list opens for
	        // the same type.
	        if(aActionId.equals("-1")) {
	        	session.removeAttribute(EDIT_SESSION_OBJECT);
	        	aResponse.sendRedirect(VIEW_NOM_SERVLET+"?"+DEL_TYPE_PARAM+"="+aDelTypeID);
	        	return;
	        }
		        
	        // Action 1 starts a new delivery: the old session object is dropped and the id forced
	        // to -1, so a fresh Delivery is created below.
	        if(aActionId.equals("1")) {
	        	aDeliveryID="-1";
	        	session.removeAttribute(EDIT_SESSION_OBJECT);
	        }
	        
	        if(aActionId.equals("3")) {
	        	aResponse.sendRedirect("main.jsp");
	        	return;
	        }
	        
	        int aDeliveryIDInt;
	        
	        try {
	        	aDeliveryIDInt=Integer.parseInt(aDeliveryID);
	        } catch(Exception e) {
	        	aDeliveryIDInt=-1;
	        }
	        
	        // Action 2 edits a stored delivery and needs a numeric id; without one the list is
	        // shown instead.
	        if(aActionId.equals("2")&&(aDeliveryIDInt==-1)) {
	        	aResponse.sendRedirect(VIEW_NOM_SERVLET);
	        	return;
	        }
	        
	        SessionUtils.getAppUserId(aRequest);
	        
	        String aOffset=aRequest.getParameter("offset");
	        
	        if(aOffset==null) aOffset="0";
	        
	        int aIntOffset=0;
	        try {
	        	aIntOffset=Integer.parseInt(aOffset);
	        } catch(Exception e) {
	        	aIntOffset=0;
	        }
	        
	        // The delivery type defaults to 1 when missing or not numeric; it is used only when a
	        // new Delivery is created below.
	        int aDelTypeIDInt=1;
	        try {
	        	aDelTypeIDInt=Integer.parseInt(aDelTypeID);
	        } catch(Exception e) {
	        	aDelTypeIDInt=1;
	        }
	        
	        // A delivery already in the session is reused as is; otherwise a new one of the
	        // requested type gets a price calculation and is stored. A failure to assign the
	        // calculation is only printed.
	        if(aDelivery==null) {
	        	aDelivery=new Delivery();
	        	aDelivery.setDelTypeID(aDelTypeIDInt);
	        	try {
					DeliveryController.assignDeliveryPriceCalc(aDelivery, aConn);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	session.setAttribute(EDIT_SESSION_OBJECT, aDelivery);
	        }
	        
	        // The page head, header and menu are written before any action runs; actions 1, 2 and
	        // 4 then add their body.
	        out.println("<html>");
	        
	        out.println("<head><title>"+DELIVERY_HEADER_FORM_CAPTION+"</title>");
	        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
	        out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
	        
	        out.println(getJavaScriptStatements(aActionId));
	       
	        out.println("</head>");
	        
	        out.println("<body onLoad='javascript:checkControls();'>");
	        
	        getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
	        
	        getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
	        out.println("<center>");
	        try {
	        	
		        // The delivery is loaded from the database only when the session holds a different
		        // one, so a repeated action 2 for the same id keeps unsaved edits.
		        if(aActionId.equals("2")&&(aDelivery.getID()!=aDeliveryIDInt)) {
		        	 DeliveryController.load(aDelivery, aDeliveryIDInt, aConn);
		        }
		        
		        // A document number of 0 is replaced with a generated one before display or save.
		        if(aDelivery.getDocumentNo()==0) {
		        	DeliveryController.generateDeliveryDocNo(aDelivery, aConn);
		        }
		        
		        //Store the entered delivery (button "Приключване") and return to the list
		        if(aActionId.equals("5")) {
		        	// The session user id is stored with the delivery. The session object is
		        	// removed only after save returns, so a failing save goes to displayError and
		        	// the edits remain.
		        	DeliveryController.save(aDelivery, SessionUtils.getAppUserId(aRequest), aConn);
		        	session.removeAttribute(EDIT_SESSION_OBJECT);
		        	aResponse.sendRedirect(VIEW_NOM_SERVLET+"?"+DEL_TYPE_PARAM+"="+aDelivery.getDelTypeID());
		        	return;
		        }
		        
		        //Show edit detail HTML form
		        if(aActionId.equals("1")||aActionId.equals("2")) {
		        	displayHeaderParams(aDelivery,out);
		        }
		        
		        //Apply submitted header data
		        if(aActionId.equals("4")) {
		        	// Header data is applied to the session delivery field by field. Any messages
		        	// show the header form again with the values accepted so far; otherwise the
		        	// item view opens.
		        	ArrayList<String> aErrors=setObjProperties(aDelivery,aRequest,aConn);
		        	
		        	if(aErrors.size()>0) {
		        		displayNewPropertiesDataErrors(aErrors,out);
		        		displayHeaderParams(aDelivery,out);
		        	} else displayItemsView(aDelivery,out,aConn);
		        }
		        
	        } catch(Exception e) {
	        	// Any exception from loading, numbering, saving or rendering becomes an error
	        	// dialog that links back to the list at the current offset.
	        	displayError(e,out,aIntOffset);
	        }
	        out.println("</center>");
	        getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);
	        out.println("</body>");
	        out.println("</html>");
        }
    }
    
    /**
     * The exception message is HTML-escaped before it goes into the dialog.
     */
    private void displayError(Exception e,PrintWriter out,int aIntOffset) {
    	out.println(HTMLDialogs.getError("", HtmlUtils.htmlEscape(e.getMessage()), 
    			VIEW_NOM_SERVLET+"?offset="+aIntOffset));
    }
    
    /**
     * GET is handled exactly like POST, so plain links such as the confirmDelivery navigation to
     * action 5 reach the same code.
     */
    protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        doPost(aRequest, aResponse);
    }
}
