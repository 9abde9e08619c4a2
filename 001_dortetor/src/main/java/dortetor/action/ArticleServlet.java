/*
 * Shows and handles a four-tab HTML form for creating, editing and deleting an Article, and keeps
 * the object being edited in the HTTP session between requests. GET and POST follow one flow.
 * doPost reads the action parameters and checks permission. It then applies the posted fields to
 * the session Article through ArticleController.setProperty, and either saves, deletes, loads,
 * redirects to the list or measures servlet, or renders the form. displayDetailFrm writes the tabs
 * and buttons and calls one of four builders by page index; those builders run their lookup
 * queries through the instance field aConn, which doPost sets inside a block synchronized on the
 * servlet just before rendering.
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
import dortetor.businessobjects.Article;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.controller.ArticleController;
import dortetor.data.DatabaseConnector;
import dortetor.exception.NomenclatureLoadException;
import dortetor.myutils.HTMLDialogs;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * One servlet instance serves every request, so per-request state lives in locals and the session;
 * aConn is the only field that changes.
 */
public class ArticleServlet extends HttpServlet {

       /**
        * Connection the tab builders use for their lookup queries. doPost assigns it and renders
        * in the same synchronized(this) block, so only one request renders at a time and each one
        * reads the connection it stored.
        */
       private Connection aConn = null;
 
	private static final long serialVersionUID = 1L;

	/**
	 * Request parameter with the article id; isServiceParam keeps this parameter, the active page
	 * index and offset out of ArticleController.setProperty.
	 */
	private static final String EDIT_OBJECT_KEY_PARAM = "article_id";
	private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	/**
	 * Incoming action code: 1 starts a new article, 3 deletes, and 2 or 4 send a still-unsaved
	 * article back to the list; a missing value is treated as 0.
	 */
	private static final String ACTION_ID_PARAM = "action_id";
	
	/**
	 * Hidden form field that submitIt1 sets from the buttons: 4 opens measures, 1 confirms and
	 * saves, 2 cancels; the rendered form starts it at 0.
	 */
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_article_action_id";
	/**
	 * Session key that holds the Article being edited across form posts and across the trip to the
	 * measures servlet and back.
	 */
	private static final String EDIT_SESSION_OBJECT = "edit_article_object";
	/**
	 * List URL that cancel, delete, save and error dialogs return to, usually with the current
	 * offset appended.
	 */
	private static final String VIEW_NOM_SERVLET = "doViewArticleNom";
	
	private static final String HTML_FORM_NAME = "artfrm";
	private static final String EDIT_OBJECT_SERVLET = "doEditArticle";
	private static final String MEASURES_EDIT_SERVLET = "doEditMeasures";
	private static final String FORM_CAPTION = "Данни за стока";
	
	/**
	 * Builds tab 1 as a two-column table of label and control rows. The group, producer, shelf,
	 * drug type and measure selects are queried through aConn on every render, so that field must
	 * be set before this runs.
	 */
	private String getArticleGeneralDataHTML(Article aArticle){
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		//Article name (lat.)
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Наименование (лат.) :", aArticle.getName(),
						"ArticleName", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1, 100),
					true, true));
		
		//Article name (cyr.)
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Наименование (кир.) :", aArticle.getCyrName(),
						"ArticleCyrName", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,100),
					true, true));

		//Article generica
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Генерика :", aArticle.getGenerica(),
						"ArticleGenerica", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,100),
					true, true));
		
		//Active quantity
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Активно вещество :", aArticle.getActiveQuantity(),
						"ArticleActiveQuantity", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,50),
					true, true));

		//ATC Code
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("АТЦ код :", aArticle.getATCCode(),
						"ArticleATCCode", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,100),
					true, true));
		
		//Group
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Група :", aArticle.getGroupID()+"",
						"ArticleGroupID", 
						DatabaseConnector.openSQL(
								"select id, name from article_group order by name", aConn),
								"id", "name",1,280));
		
		//Producer
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Производител :", aArticle.getProducerID()+"",
						"ArticleProducerID", 
						DatabaseConnector.openSQL(
								"select id, name from producer order by name", aConn),
								"id", "name",1,280));
		
		ArrayList<String> aMeasureNames = null;
		// Measure names are fetched only for an unsaved article (id -1). Its measures live on the
		// object, while a saved article's measures are read from the measure table by article id
		// in each select below.
		if(aArticle.getID() == -1){
			aMeasureNames = ArticleController.getMeasureNames(aArticle, aConn);
		}
		//Sale default Measure
		if(aArticle.getID() > -1){
			sb.append(ObjectHTMLUtils.
					getSelectControlRow("Мярка за продажби :", aArticle.getSaleDefaultMeasureID() + "",
							"ArticleSaleDefaultMeasureID", 
							DatabaseConnector.openSQL(
									"select m.id, mn.`NAME` MeasureName " +
									"from `measure` m inner join `measure_name` mn " +
									"on (mn.`ID` = m.`MEASURE_NAME_ID`) " + 
									"where m.article_id = " + aArticle.getID() +
									" order by mn.`NAME`;", aConn),
									"id", "MeasureName", 1,280));
		}else{
			// Unsaved article: the options come from the article's own measure list paired with
			// aMeasureNames, not from a query.
			sb.append(ObjectHTMLUtils.
					getSelectControlRow("Мярка за продажби :", aArticle.getSaleDefaultMeasureID() + "",
							"ArticleSaleDefaultMeasureID", 
							aArticle.getMeasures(), aMeasureNames,
									"id", "MeasureName", 1,280));
		}
		
		
		//Shelf
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Рафт :", aArticle.getShelfID()+"",
						"ArticleShelfID", 
						DatabaseConnector.openSQL(
								"select id, name from shelf where (pharm_id = 0) order by name", aConn),
								"id", "name",1,280));

		//Max Overrate/VAT
		sb.append("<tr class='ctrlLabelStyle'>");
		// Max overrate text box and VAT checkbox share one value cell through a nested table; the
		// number is escaped because it is written straight into the value attribute.
		sb.append("<td>Макс. Т.Н. :</td>");
		sb.append("<td>");
		sb.append("<table cellpadding='0' cellspacing='0'>");
		sb.append("<tr class='ctrlDataStyle'>");
		sb.append(
				"<td width='90px'><input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getMaxOverrate())) + "'" +
				" id='ArticleMaxOverrate' name='ArticleMaxOverrate'" +
						" style='width: 70px'></td>");
		
		// The VAT box is checked whenever getVAT() returns a value above zero.
		sb.append(ObjectHTMLUtils.getInputCheckBox("Облага се с 20% ДДС", aArticle.getVAT()>0?true:false, true, "ArticleVAT", true));
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</td>");
		sb.append("</tr>");
		// Hidden field that starts at 0; subm1 overwrites it with 1 or 0 before submit, because a
		// browser posts nothing for an unchecked checkbox, so the form always carries an explicit
		// value for this box.
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleHasVatParam", "0"));

		//Reserves
		sb.append("<tr class='ctrlLabelStyle'>");
		// Min and max reserve share one row and one unit select, which lists the article's
		// measures the same way as the sale measure above.
		sb.append("<td>Мин./Макс. запас :</td>");
		sb.append("<td class='ctrlDataStyle'>");
		sb.append(
				"<input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getMinReserve())) + "'" +
				" id='ArticleMinReserve' name='ArticleMinReserve'" +
						" style='width: 40px'> / ");
		sb.append(
				"<input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getMaxReserve())) + "'" +
				" id='ArticleMinReserve' name='ArticleMaxReserve'" +
						" style='width: 40px'>");
		sb.append("&nbsp;");
		// Saved article: the unit options are queried by article id; otherwise they come from the
		// in-memory measures and aMeasureNames.
		if(aArticle.getID() > -1){
			sb.append(ObjectHTMLUtils.
					getSelectControl("", aArticle.getMinReserveMeasureID() + "",
							"ArticleMinReserveMeasureID", 
							DatabaseConnector.openSQL(
									"select m.id, mn.`NAME` MeasureName " +
									"from `measure` m inner join `measure_name` mn " +
									"on (mn.`ID` = m.`MEASURE_NAME_ID`) " + 
									"where m.article_id = " + aArticle.getID() +
									" order by mn.`NAME`;", aConn),
									"id", "MeasureName", 1,180, false));
		}else{
			sb.append(ObjectHTMLUtils.
					getSelectControl("", aArticle.getMinReserveMeasureID() + "",
							"ArticleMinReserveMeasureID", 
							aArticle.getMeasures(), aMeasureNames,
									"id", "MeasureName", 1, 180, false));
		}
		sb.append("</td>");
		sb.append("</tr>");

		//Default Discount/Print Barcodes
		sb.append("<tr class='ctrlLabelStyle'>");
		// Default discount box and the print-barcode checkbox share one row; the checkbox is
		// mirrored into ArticlePrintBarcodeParam by subm1.
		sb.append("<td>ТО в своб. продажби :</td>");
		sb.append("<td>");
		sb.append("<table cellpadding='0' cellspacing='0'>");
		
		sb.append("<tr>");
		sb.append(
				"<td width='90px'><input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getDefaultDiscount())) + "'" +
				" id='ArticleDefaultDiscount' name='ArticleDefaultDiscount'" +
						" style='width: 70px'></td>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Печатай баркод на стоката", aArticle.isPrintBarcode(), true, "ArticlePrintBarcode", true));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticlePrintBarcodeParam", "0"));
		sb.append("</tr>");
		
		sb.append("</table>");
		sb.append("</td>");
		sb.append("</tr>");
		
		//Barcodes
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Баркод 1 :", aArticle.getBarcode1(),
						"ArticleBarcode1", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,20),
					true, true));
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Баркод 2  :", aArticle.getBarcode2(),
						"ArticleBarcode2", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,20),
					true, true));
		
		//Default Auto delivery measure
		if(aArticle.getID() > -1){
			// Auto-delivery measure select uses the same split between saved and unsaved articles
			// as the other measure selects on this tab.
			sb.append(ObjectHTMLUtils.
					getSelectControlRow("Мярка за авт.завеждане :", aArticle.getAutoDeliveryMeasureID() + "",
							"ArticleAutoDeliveryMeasureID", 
							DatabaseConnector.openSQL(
									"select m.id, mn.`NAME` MeasureName " +
									"from `measure` m inner join `measure_name` mn " +
									"on (mn.`ID` = m.`MEASURE_NAME_ID`) " + 
									"where m.article_id = " + aArticle.getID() +
									" order by mn.`NAME`;", aConn),
									"id", "MeasureName", 1,280));
		}else{
			sb.append(ObjectHTMLUtils.
					getSelectControlRow("Мярка за авт.завеждане :", aArticle.getAutoDeliveryMeasureID() + "",
							"ArticleAutoDeliveryMeasureID", 
							aArticle.getMeasures(), aMeasureNames,
									"id", "MeasureName", 1,280));
		}
		
		//Drug Type
		sb.append(ObjectHTMLUtils.
				getSelectControlRowInsLine("Опиат :", aArticle.getDrugTypeID()+"",
						"ArticleDrugTypeID", "0", "Не е опиат",
						DatabaseConnector.openSQL(
								"select id, name from `n_drug_type`", aConn),
								"id", "name",1,280));
		
		//Is_Medicine/With Prescription Only
		sb.append("<tr class='ctrlLabelStyle'>");
		// The medicine and prescription-only checkboxes sit under an empty label cell, each
		// followed by its hidden Param field that subm1 fills.
		sb.append("<td></td>");
		sb.append("<td>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Стоката е лекарство", aArticle.isMedicine(), true, "ArticleIsMedicine", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsMedicineParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td></td>");
		sb.append("<td>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Изписва се с лекарско предписание", aArticle.isWithPrescriptionOnly(), true, "ArticleWithPrescrOnly", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleWithPrescrOnlyParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		//Max_Direct_Sale_Price/Is Salable
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td>Макс. прод. цена :</td>");
		sb.append("<td class='ctrlDataStyle'>");
		// Max direct sale price is a plain escaped text box with no onblur validation handler,
		// unlike the text rows built through getInputTextFieldRow.
		sb.append(
				"<input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getDirectSaleMaxPrice())) + "'" +
				" id='ArticleDirectSaleMaxPrice' name='ArticleDirectSaleMaxPrice'" +
						" style='width: 90px'>  ");
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td></td>");
		sb.append("<td class='ctrlDataStyle'>");
		// Salable checkbox, mirrored into ArticleIsSalableParam by subm1 like the other tab 1
		// boxes.
		sb.append(ObjectHTMLUtils.getInputCheckBox("Активна стока", aArticle.isSalable(), true, "ArticleIsSalable", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsSalableParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		
		return sb.toString();
	}
	
	/**
	 * Builds tab 2 with NZOK data. Like tab 1, it queries its lookup lists through aConn; its six
	 * checkboxes are mirrored into hidden fields by subm2.
	 */
	private String getArticleNZOKDataHTML(Article aArticle){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));

		//NZOK Code
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("НЗОК код :", aArticle.getNZOKCode(),
						"ArticleNZOKCode", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.STRING,
					false, -1,5),
					true, true));

		//NZOK Group
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Начин на предп. :", aArticle.getNZOKGroup()+"",
						"ArticleNZOKGroup", 
						DatabaseConnector.openSQL(
								"select id, name " +
								"from n_nzok_group order by name", aConn),
								"id", "name",1,280));

		//Prescription Type
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Тип рецепта :", aArticle.getPrescriptionTypeID()+"",
						"ArticlePrescrTypeID", 
						DatabaseConnector.openSQL(
								"select id, name from n_prescription_type where id not in (3, 4) order by id", aConn),
								"id", "name",1,280));
		
		//Product Group
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Група прод. :", aArticle.getProductGroupID()+"",
						"ArticleProductGroupID", 
						DatabaseConnector.openSQL(
								"select id, name from n_product_group order by id", aConn),
								"id", "name",1,280));
		
		//Medical Article Type
		sb.append(ObjectHTMLUtils.
				getSelectControlRow("Мед изд. :", aArticle.getMedicalArticleTypeID()+"",
						"ArticleMedicalArticleTypeID",
						DatabaseConnector.openSQL(
								"select id, name from n_medical_article_type order by id", aConn),
						"id", "name",1,280));

		//Quantity per main pack (NZOK)
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Количество в опак. :", aArticle.getQuantityPerPack()+"",
						"ArticleQuantityPerPack", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.INTEGER,
					true, 1, -1),
					true, true));
		
		//Maximal Price
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Максимална цена :", aArticle.getMaxPrice()+"",
						"ArticleMaxPrice", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.FLOAT,
					true, 0, -1),
					true, true));
		
		//Reimbursment
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Реимбурсация :", aArticle.getReimbursement()+"",
						"ArticleReimbursement", 280, ObjectHTMLUtils.
			   getOnBlurDataValidationHandler(
					DataObjectPropertyType.FLOAT,
					true, 0, -1),
					true, true));
		
		//DayDoseAllowed
		if(aArticle.getID() > -1){
			// The day dose box is followed by the short name of the article's atomic measure
			// (IS_ATOMIC = 'T'). A saved article reads that name from the database; an unsaved one
			// gets it from ArticleController.findAtomicMeasureShortName.
			sb.append(ObjectHTMLUtils.
					getInputTextFieldAfterTextRow("Дневна доза : ", aArticle.getDayDoseAllowed()+"",
							"ArticleDayDoseAllowed",
							70,
							DatabaseConnector.
							getSQLValue("select   mn.`SHORT_NAME` " +
									"from `measure` m inner join `measure_name` mn " +
									"on (mn.`ID` = m.`MEASURE_NAME_ID`) " +
									"where (m.`ARTICLE_ID` = " + aArticle.getID() + ") and (m.`IS_ATOMIC` = 'T')", aConn),
							ObjectHTMLUtils.
							getOnBlurDataValidationHandler(
									DataObjectPropertyType.FLOAT,
									true, 0, -1)));
		}else{
			String aAtomicMeasureName = ArticleController.findAtomicMeasureShortName(aArticle, aConn);
			sb.append(ObjectHTMLUtils.
					getInputTextFieldAfterTextRow("Дневна доза : ", aArticle.getDayDoseAllowed()+"",
							"ArticleDayDoseAllowed",
							70,
							aAtomicMeasureName,
							ObjectHTMLUtils.
							getOnBlurDataValidationHandler(
									DataObjectPropertyType.FLOAT,
									true, 0, -1)));
		}
		
		//Min./Max. reserve (NZOK)
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td>Мин./Макс. запас :</td>");
		sb.append("<td class='ctrlDataStyle'>");
		sb.append(
				"<input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getMinReserveNZOK())) + "'" +
				" id='ArticleMinReserveNZOK' name='ArticleMinReserveNZOK'" +
						" style='width: 40px'> / ");
		sb.append(
				"<input type='text' value='" + HtmlUtils.htmlEscape(String.valueOf(aArticle.getMaxReserveNZOK())) + "'" +
				" id='ArticleMinReserveNZOK' name='ArticleMaxReserveNZOK'" +
						" style='width: 40px'>");
		sb.append("&nbsp;");
		// Only one builder runs per request, so this tab fetches its own measure names for an
		// unsaved article rather than sharing tab 1's list.
		ArrayList<String> aMeasureNames = null;
		if(aArticle.getID() == -1){
			aMeasureNames = ArticleController.getMeasureNames(aArticle, aConn);
		}
		if(aArticle.getID() > -1){
			sb.append(ObjectHTMLUtils.
					getSelectControl("", aArticle.getMinReserveNZOKMeasureID() + "",
							"ArticleMinReserveNZOKMeasureID", 
							DatabaseConnector.openSQL(
									"select m.id, mn.`NAME` MeasureName " +
									"from `measure` m inner join `measure_name` mn " +
									"on (mn.`ID` = m.`MEASURE_NAME_ID`) " + 
									"where m.article_id = " + aArticle.getID() +
									" order by mn.`NAME`;", aConn),
									"id", "MeasureName", 1,180, false));
		}else{
			sb.append(ObjectHTMLUtils.
					getSelectControl("", aArticle.getMinReserveNZOKMeasureID() + "",
							"ArticleMinReserveNZOKMeasureID", 
							aArticle.getMeasures(), aMeasureNames,
									"id", "MeasureName", 1, 180, false));
		}
		sb.append("</td>");
		sb.append("</tr>");
		
		//Min. age
		sb.append(ObjectHTMLUtils.
				getInputTextFieldAfterTextRow("Мин. възраст : ", aArticle.getMinAge()+"",
						"ArticleMinAge", 
						70, "години",
				ObjectHTMLUtils.
				getOnBlurDataValidationHandler(
						DataObjectPropertyType.FLOAT,
						true, 0, -1)));
		
		//Max. age
		sb.append(ObjectHTMLUtils.
				getInputTextFieldAfterTextRow("Макс. възраст : ", aArticle.getMaxAge()+"",
						"ArticleMaxAge",
						70, "години",
				ObjectHTMLUtils.
				getOnBlurDataValidationHandler(
						DataObjectPropertyType.FLOAT,
						true, 0, -1)));

		//Default Discount (NZOK)
		sb.append(ObjectHTMLUtils.
				getInputTextFieldAfterTextRow("ТО в рецепти НЗОК : ", aArticle.getDefaultDiscountNZOK()+"",
						"ArticleDefaultDiscountNZOK",
						70, "", ObjectHTMLUtils.
						getOnBlurDataValidationHandler(
								DataObjectPropertyType.FLOAT,
								true, 0, -1)));
		
		//Prescription Period
		sb.append(ObjectHTMLUtils.
				getInputTextFieldAfterTextRow("Предписва се за : ", aArticle.getPrescriptionPeriod()+"",
						"ArticlePrescriptionPeriod",
						70, "дни",
				ObjectHTMLUtils.
				getOnBlurDataValidationHandler(
						DataObjectPropertyType.INTEGER,
						true, 0, -1)));
		
		//Some Check boxes
		sb.append("<tr height='20px'>");
		sb.append("<td colspan='2'>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("<tr class='ctrlDataStyle'>");
		sb.append("<td colspan='2'>");

		sb.append("<tr class='ctrlLabelStyle'><td>");
		// Each NZOK checkbox is paired with a hidden ...Param field set to 0; subm2 overwrites all
		// six before the form leaves this tab.
		sb.append(ObjectHTMLUtils.getInputCheckBox("Лекарството е делимо", aArticle.isDivisible(), true, "ArticleIsDivisible", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsDivisibleParam", "0"));
		sb.append("<td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td colspan='2'>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Лекарството има стикер", aArticle.isHasSticker(), true, "ArticleHasSticker", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleHasStickerParam", "0"));
		sb.append("<td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td colspan='2'>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Заплаща се на доставчик от ЦУ на НЗОК", aArticle.isFree(), true, "ArticleIsFree", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsFreeParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td colspan='2'>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Лекарството е активно", aArticle.isActive(), true, "ArticleIsActive", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsActiveParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");

		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td colspan='2'>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("НЗОК заплаща ограничена доза", aArticle.isControlledDose(), true, "ArticleIsControlledDose", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsControlledDoseParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr class='ctrlLabelStyle'>");
		sb.append("<td colspan='2'>");
		sb.append(ObjectHTMLUtils.getInputCheckBox("Заплаща се напълно от НЗОК", aArticle.isFullyPaid(), true, "ArticleIsFullyPaid", false));
		sb.append(ObjectHTMLUtils.getInputHiddenField("ArticleIsFullyPaidParam", "0"));
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr height='20px'>");
		sb.append("<td colspan='2'>");
		sb.append("</td>");
		sb.append("</tr>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		
		return sb.toString();
	}
	
	/**
	 * Builds tab 3: a single text area for the description, with an empty 130px row as padding
	 * below it. This tab has no checkboxes, so submitIt copies nothing when leaving it.
	 */
	private String getArticleDescriptionDataHTML(Article aArticle){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));

		//Description
		sb.append("<tr class='ctrlDataStyle'>");
		sb.append("<td></td>");
		sb.append("<td>");
		sb.append(
				ObjectHTMLUtils.getTextArea("ArticleDescription", aArticle.getDescription(), 20, 55));
		sb.append("</td>");
		sb.append("</tr>");
		
		sb.append("<tr height='130px'>");
		sb.append("<td colspan='2'>");
		sb.append("</td>");
		sb.append("</tr>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");

		return sb.toString();
	}
	
	/**
	 * Builds tab 4: the two default sale prices (direct sale and NZOK), each with a FLOAT onblur
	 * validation handler, followed by a 280px padding row.
	 */
	private String getArticleDefaultPricesHTML(Article aArticle){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<table>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		
		//Title
		sb.append("<tr class='ctrlDataStyle'>");
		sb.append("<td colspan='2'>");
		sb.append("Продажни цени по подразбиране :");
		sb.append("</td>");
		sb.append("</tr>");
		
		//Space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));

		//Default Direct Sale Price
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("Своб. продажби :", aArticle.getDefaultDirectSalePrice()+"",
						"ArticleDefaultDirectSalePrice", 70, ObjectHTMLUtils.
						getOnBlurDataValidationHandler(
								DataObjectPropertyType.FLOAT,
								true, 0, -1),
								true, true));
		
		//Default NZOK Sale Price
		sb.append(ObjectHTMLUtils.
				getInputTextFieldRow("НЗОК :", aArticle.getDefaultNZOKSalePrice()+"",
						"ArticleDefaultNZOKSalePrice", 70, ObjectHTMLUtils.
						getOnBlurDataValidationHandler(
								DataObjectPropertyType.FLOAT,
								true, 0, -1),
								true, true));
		
		sb.append("<tr height='280px'>");
		sb.append("<td colspan='2'>");
		sb.append("</td>");
		sb.append("</tr>");
		
		//space
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		
		return sb.toString();
	}
	
	
	/**
	 * Passes every request parameter except the service ones to ArticleController.setProperty as a
	 * name/value pair, and collects each non-empty result as an error message; an empty list means
	 * every value was accepted. Hidden Param fields and the action ids are passed as well, so
	 * setProperty sees them like any other name, in the order getParameterNames yields.
	 */
	private ArrayList<String> setArticleObjProperties(Article aArticle, HttpServletRequest aRequest, Connection aConn){
		ArrayList<String> aRes = new ArrayList<String>();
		
		Enumeration e = aRequest.getParameterNames();
		while(e.hasMoreElements()){
			String aName = ((String)e.nextElement());
			if(isServiceParam(aName)){
				continue;
			}
			// For a name posted more than once, getParameter returns only its first value.
			String aValue = aRequest.getParameter(aName).toString();
			String aPropAssignRes = ArticleController.setProperty(aArticle, aName, aValue, aConn);
			if(!aPropAssignRes.equals("")){
				aRes.add(aPropAssignRes);
			}
		}
		
		return aRes;
	}
	
	/**
	 * Names that steer the request rather than describe the article: the article id, the active
	 * tab and the list offset.
	 */
	private boolean isServiceParam(String name){
		if(name.equals(EDIT_OBJECT_KEY_PARAM) || name.equals(ACTIVE_PAGE_INDEX_PARAM) || name.equals("offset")){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Emits the client script. subm1 and subm2 copy the checkbox states of tab 1 and tab 2 into
	 * hidden fields, submitIt switches tabs by posting the form, and submitIt1 posts a button
	 * action together with the list offset.
	 */
	private String getJavaScriptStatements(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		sb.append("<script type=\"text/javascript\" src=\"my_js/ctrlsHandlers.js\"></script>");
		
		sb.append("<script>\n");
		
		//General data page: copy check box states into the hidden params
		sb.append("function subm1(){\n");
		
		// Each line writes 1 for a checked box and 0 otherwise, so an unchecked box still reaches
		// the server as an explicit 0.
		sb.append("document.getElementById('ArticleHasVatParam').value = (document.getElementById('ArticleVAT').checked)?1:0;\n");
		sb.append("document.getElementById('ArticlePrintBarcodeParam').value = (document.getElementById('ArticlePrintBarcode').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsMedicineParam').value = (document.getElementById('ArticleIsMedicine').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleWithPrescrOnlyParam').value = (document.getElementById('ArticleWithPrescrOnly').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsSalableParam').value = (document.getElementById('ArticleIsSalable').checked)?1:0;\n");
		
		sb.append("}\n");

		
		//NZOK
		sb.append("function subm2(){\n");
		
		sb.append("document.getElementById('ArticleIsDivisibleParam').value = (document.getElementById('ArticleIsDivisible').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleHasStickerParam').value = (document.getElementById('ArticleHasSticker').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsFreeParam').value = (document.getElementById('ArticleIsFree').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsActiveParam').value = (document.getElementById('ArticleIsActive').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsControlledDoseParam').value = (document.getElementById('ArticleIsControlledDose').checked)?1:0;\n");
		sb.append("document.getElementById('ArticleIsFullyPaidParam').value = (document.getElementById('ArticleIsFullyPaid').checked)?1:0;\n");
		
		sb.append("}\n");

		//SUBMIT
		sb.append("function submitIt(aActivePageIndex){\n");
		// The page being left is read before the hidden index is overwritten, because only that
		// tab's checkboxes exist in the page. For example, clicking the NZOK tab while on tab 1
		// runs subm1 and posts active_page_index 2, so the server applies tab 1's values and
		// renders tab 2.
		sb.append("aCurrentActivePageIndex = document.getElementById('active_page_index').value;");
		sb.append("document.getElementById('active_page_index').value=aActivePageIndex;\n");
		sb.append("if (aCurrentActivePageIndex == '1'){\n");
		sb.append("subm1();\n");
		sb.append("}\n");
		sb.append("if (aCurrentActivePageIndex == '2'){\n");
		sb.append("subm2();\n");
		sb.append("}\n");
		sb.append("document.artfrm.submit();\n");
		sb.append("}\n");
		
		//SUBMIT1
		sb.append("function submitIt1(aActionId, aOffset){\n");
		// Only action 1 (confirm) asks the user first and stops if they decline; cancel (2) and
		// measures (4) submit at once.
		sb.append("if ((aActionId == 1) && (!confirm('Сигурни ли сте, че желаете да регистрирате заявка за промяна на стоката?'))) return;");
		sb.append("var aCurrentActivePageIndex = document.getElementById('active_page_index').value;");
		sb.append("if (aCurrentActivePageIndex == '1'){\n");
		sb.append("subm1();\n");
		sb.append("}\n");
		sb.append("if (aCurrentActivePageIndex == '2'){\n");
		sb.append("subm2();\n");
		sb.append("}\n");
		// Offset and action id travel in hidden fields so doPost can act on the button and
		// redirect back to the same list position; the Measures button, for example, posts
		// edit_article_action_id 4.
		sb.append("document.getElementById('offset').value = aOffset;\n");
		sb.append("document.getElementById('" + EDIT_OBJECT_ACTION_ID_PARAM + "').value = aActionId;\n");
		sb.append("document.artfrm.submit();\n");
		sb.append("}\n");
		
		sb.append("</script>");
		
		return sb.toString();
	}
	
	/**
	 * Renders one tab as three cells (left edge, captioned link, right edge); each cell's CSS
	 * class switches between the active and inactive style. aURL is a javascript: call that posts
	 * the form.
	 */
	private String getTabHTML(String aCaption, String aURL, boolean aActive){
		StringBuilder sb = new StringBuilder();
		
		sb.append("<td class=\"" + (aActive?
				"edtActTabLeft":"edtInactTabLeft") + "\"></td>");
		sb.append("<td class=\"" + (aActive?
				"edtActTab":"edtInactTab") + "\">");

		sb.append("<a href=\"" + aURL + "\">" + aCaption + "</a>");
		
		sb.append("</td>");
		sb.append("<td class=\"" + (aActive?
				"edtActTabRight":"edtInactTabRight") + "\"></td>");
		
		return sb.toString();
	}
	
	/**
	 * Writes the assignment errors as one dialog. doPost calls this before displayDetailFrm, so
	 * the messages appear above the re-rendered fields.
	 */
	private void displayNewPropertiesDataErrors(ArrayList<String> aErrorList, PrintWriter out){
		out.println(HTMLDialogs.getErrors("", aErrorList, true));
	}

	/**
	 * Handles every request, and the order of the steps matters. Permission is checked before
	 * anything is written, the measures redirect comes before the other actions, and the posted
	 * values are assigned before a confirm saves, so the save includes the fields sent with the
	 * button.
	 */
	protected void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {

		// The request encoding must be set before the first getParameter call, or the parameters
		// would already be decoded with the container default; cp1251 matches the page charset
		// declared below.
		aRequest.setCharacterEncoding("cp1251");
		String aArticleID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);
		String aActivePageIndex = aRequest.getParameter(ACTIVE_PAGE_INDEX_PARAM);
		String aActionId = aRequest.getParameter(ACTION_ID_PARAM);

		//user is attempting to add a new object: remove the old values from the session
		HttpSession session = aRequest.getSession();	
		if(aActionId == null){
			aActionId = "0";
		}
		
		// Action 1 starts a fresh article: the id is forced to -1 and the session object is
		// dropped, so the null check further down creates a new Article.
		if(aActionId.equals("1")){
			aArticleID = "-1";
			session.removeAttribute(EDIT_SESSION_OBJECT);
		}

		Article aArticle = (Article) session.getAttribute(EDIT_SESSION_OBJECT);
		
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();
		// One connection per session: it is opened on first use and reused by that session's later
		// requests.
		Connection aConn = (Connection)session.getAttribute("db_connection");
		if(aConn == null){
			aConn = DatabaseConnector.getConnection();		
			session.setAttribute("db_connection", aConn);
		}
		// Without the permission the user is redirected and nothing has been written to the
		// response yet.
		if (!SecurityUtils.getHasPermission((Integer)session.getAttribute("CURRENT_USER_ID"), SecurityUtils.getPermissionId(21), aConn)){
			aResponse.sendRedirect("no_permission.jsp");
			return;
		}
		
		//get UserID
		int aAppUserId = SessionUtils.getAppUserId(aRequest);
		
		String aOffset = aRequest.getParameter("offset");
		if(aOffset == null){
			aOffset = "0";
		}
		// Offset falls back to 0 when it is missing or not a number; for example, offset=abc gives
		// 0.
		int aIntOffset = 0;
		try{
			aIntOffset = Integer.parseInt(aOffset);
		}catch(Exception e){
			aIntOffset = 0;
		}

		// The page head, scripts, header and menu are written before the action logic; the finally
		// block below closes the page on every path, including the early returns.
		out.println("<html>");
		out.println("<head><title>" + FORM_CAPTION + "</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");
		out.println(getJavaScriptStatements());
		out.println("</head>");
		out.println("<body onLoad=\"javascript:initFormCtrls('" + HTML_FORM_NAME + "');\">");
		this.getServletConfig().getServletContext().getRequestDispatcher("/header.jsp").include(aRequest, aResponse);
		this.getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp").include(aRequest, aResponse);
		
		
		try{
		
			//check if it is Valid
			int aIntArticleID;
			// A missing or non-numeric article id becomes -1; for example, article_id=12 gives 12
			// and article_id=x gives -1.
			if(aArticleID == null){
				aIntArticleID = -1;
			}else{
				try{
					aIntArticleID = Integer.parseInt(aArticleID);
				}catch(Exception e){
					aIntArticleID = -1;
					aArticleID = null;
				}
			}
			
			//get call for "Maintain Measures" data
			String aCheckMeasuresParam = aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM);
			if((aCheckMeasuresParam != null) && (aCheckMeasuresParam.equals("4"))){
				//no object in the session, so the measures cannot be edited
				if(session.getAttribute(EDIT_SESSION_OBJECT)==null){
					aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
					return;
				}
				//record the form data first; on errors the form is shown again
				ArrayList<String> aErrorList = setArticleObjProperties(aArticle, aRequest, aConn);
				// Only a clean assignment leaves for the measures servlet. With errors the flow
				// continues, the values are assigned again in the session-object branch below, and
				// the messages are shown above the form.
				if(aErrorList.size() <= 0){
					//redirect to measure servlet
					aResponse.sendRedirect(MEASURES_EDIT_SERVLET + "?offset=" + aIntOffset);
					return;
				}
			}
			
			boolean aConfirmatedAction = false;
			// Entered for action_id 3 or any nonzero edit action. An edit action that is not a
			// number counts as 2 (cancel), and 4 matches no branch here, so it falls through to
			// rendering.
			if(aActionId.equals("3") || 
					((aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM) != null) &&
							(!aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM).equals("0")))){
				//user has requested delete/cancel/confirmation
				int aEditActionID;
				try{ 
					if(!aActionId.equals("3")){
						aEditActionID = Integer.parseInt(aRequest.getParameter(EDIT_OBJECT_ACTION_ID_PARAM));
					}else{
						aEditActionID = 3;
					}
				}catch(Exception e){
					aEditActionID = 2;	
				}
				if(aEditActionID == 2){
					//Redirect to list form/servlet
					if(session.getAttribute(EDIT_SESSION_OBJECT) != null){
						session.removeAttribute(EDIT_SESSION_OBJECT);
					}
					aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
					return;
				}else if(aEditActionID == 3){
					//delete
					try{
						// Delete uses the id from the request, not the session object; on failure
						// the error dialog replaces the form.
						ArticleController.delete(aIntArticleID, aAppUserId, aConn);
						aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
						return;
					}catch(Exception e){
						displayError(e, out, aIntOffset);  
						return;
					}
				}else if(aEditActionID == 1){
					//confirmed 
					aConfirmatedAction = true;
				}
			}
			
			//get active page index
			int aIntActivePageIndex;
			// A missing, non-numeric or out-of-range index (outside 1..4) shows tab 1; for
			// example, 7 gives 1.
			try{
				if(aActivePageIndex == null){
					aIntActivePageIndex = 1;
				}else{
					aIntActivePageIndex = Integer.parseInt(aActivePageIndex);
				}
				if((aIntActivePageIndex < 1) || (aIntActivePageIndex > 4)) {
					aIntActivePageIndex = 1;
				}
			}catch(Exception e){
				aIntActivePageIndex = 1;
			}
			
			//if we have a new Object
			//put it into the session
			if(aArticle == null){
				// A new Article gets its default measure from ArticleController before it is
				// stored, so later posts in this session edit the same object.
				aArticle = new Article();
				ArticleController.addDefaultMeasure(aArticle, aConn);
				session.setAttribute(EDIT_SESSION_OBJECT, aArticle);
			}else{
				//Get call/post for measures or coming back from measures
				//need to save the current data
				ArrayList<String> aErrorList = setArticleObjProperties(aArticle, aRequest, aConn);
				// Any rejected value cancels a pending confirm, so nothing is saved and the form
				// is shown again with the messages.
				if(aErrorList.size() > 0){
					aConfirmatedAction = false;
					displayNewPropertiesDataErrors(aErrorList, out);
				}
			}
			
			//no valid ID requested: keep editing the article already in the session
			if((aIntArticleID == 0) && (aArticle.getID() >= 0)){
				// For example, article_id=0 while the session holds article 57 keeps editing 57,
				// so the reload check below does not fire.
				aIntArticleID = aArticle.getID();
			}
			
			//After we set the parameters
			//check if user has requested confirm
			if(aConfirmatedAction){
				//save and redirect to the View List Servlet/Form
				try{
					// After a successful save the redirect goes to the list without the offset.
					ArticleController.save(aArticle, aAppUserId, aConn);
					aResponse.sendRedirect(VIEW_NOM_SERVLET);
					return;
				}catch(Exception e){
					displayError(e, out, aIntOffset);
					return;
				}
			}
			
			// Both sides of each & are plain comparisons, so the result matches &&. A load is
			// needed when another saved id is requested (for example, the session holds 57 and
			// article_id=60 arrives); for a new, unmodified article with id -1 nothing is loaded.
			if(((aArticle.getID() == -1) & (!aArticle.isModified())) ||
					((aIntArticleID > -1) & (aIntArticleID != aArticle.getID()))){
				//unmodified new object or a different article requested: load it
				if(aIntArticleID > -1){
					//display error NOM Load Exception
					try{
						ArticleController.load(aArticle, aIntArticleID, aConn);
					}catch(NomenclatureLoadException e){
						displayError(e, out, aIntOffset);
						return;
					}
				}
			}
			
			//still a new object for actions 2 and 4: back to the list
			if((aArticle.getID() == -1) && 
					(aActionId.equals("2") || aActionId.equals("4"))){
				//Redirect to list form/servlet
				aResponse.sendRedirect(VIEW_NOM_SERVLET + "?offset=" + aIntOffset);
				// An article that is still unsaved after the load step cannot be edited under
				// actions 2 or 4, so the user is sent back to the list.
				return;
			}

			// The builders read the shared field, so assigning it and rendering happen under one
			// lock on the servlet instance; another request cannot swap the connection while this
			// form is being built.
			synchronized(this){
				this.aConn = aConn;
				displayDetailFrm(out, aArticle, aIntActivePageIndex, aIntOffset);
			}
	
		}finally{
		
			// Runs on every exit, including after redirects and error dialogs, adding the footer
			// and the closing body and html tags.
			this.getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp").include(aRequest, aResponse);		
		   
		 	out.println("</body>");
		   out.println("</html>");
		 
		}	
	}
	
	/**
	 * Writes the form that posts to doEditArticle, with three hidden fields the scripts update,
	 * the four tabs, the body of the active tab, and the Measures, Confirm and Cancel buttons,
	 * which send edit actions 4, 1 and 2 with the current offset.
	 */
	private void displayDetailFrm(PrintWriter out, Article aArticle, int aIntActivePageIndex, int aIntOffset){
		out.println("<center>");
		out.println("<form name=\"artfrm\" method='post' action='" + EDIT_OBJECT_SERVLET + "'>");
		out.println("<input type='hidden' id='" + ACTIVE_PAGE_INDEX_PARAM + "' name='" + ACTIVE_PAGE_INDEX_PARAM + "' value='" + aIntActivePageIndex + "'>");
		out.println("<input type='hidden' id='" + EDIT_OBJECT_ACTION_ID_PARAM + "' name='" + EDIT_OBJECT_ACTION_ID_PARAM + "' value='0'>");
		out.println("<input type='hidden' id='offset' name='offset' value='" + aIntOffset + "'>");
		
		out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
		out.println(ObjectHTMLUtils.getTitleRowHTML(FORM_CAPTION));
		out.println("<tr><td>");
		out.println("<table cellpadding=\"0\" cellspacing=\"0\" class=\"edtTabClass\">");
		out.println("<tr class=\"edtDetailTabs\">");
		out.println(getTabHTML("Основни данни", "javascript:submitIt('1');", (aIntActivePageIndex==1)));
		out.println(getTabHTML("НЗОК", "javascript:submitIt('2');", (aIntActivePageIndex==2)));
		out.println(getTabHTML("Лекарствен справочник", "javascript:submitIt('3');", (aIntActivePageIndex==3)));
		out.println(getTabHTML("Цени по подразбиране", "javascript:submitIt('4');", (aIntActivePageIndex==4)));
		out.println("</tr>");
		out.println("</table>");
		out.println("</td></tr>");
		out.println("<tr><td>");
		out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
			out.println("<td width=\"10px\"></td>");		
			out.println("<td>");				
		
			// doPost has already clamped the index to 1..4, so exactly one builder runs.
			switch (aIntActivePageIndex){
				case 1:
					out.println(getArticleGeneralDataHTML(aArticle));
					break;
				case 2:
					out.println(getArticleNZOKDataHTML(aArticle));
					break;
				case 3:
					out.println(getArticleDescriptionDataHTML(aArticle));
					break;
				case 4:
					out.println(getArticleDefaultPricesHTML(aArticle));
					break;
			}
		
		
			out.println("</td>");
		
		out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
		out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
		out.println("</table>");
		out.println("</td></tr>");
		out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");		
		//print control buttons
		out.println("<table cellspacing='5px'>");
		out.println("<tr align='right'>");
		//measures btn
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Мерки&nbsp;", "javascript:submitIt1(4, " + aIntOffset + ");", "", 0, 0));
			
		//spacer
		out.println("<td width='90px'>");
		out.println("</td>");
			
		//OK btn
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;", "javascript:submitIt1(1, " + aIntOffset + ");", "images/btnOK1.png", 0, 0));
		
		//Cancel btn	
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;", "javascript:submitIt1(2, " + aIntOffset + ");", "images/btnCancel1.png", 0, 0));		
		out.println("</tr>");
		out.println("</table>");
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");//<!-- End of the main Form -->
		
		out.println("</form>");
		out.println("</center>");
	}
	
	/**
	 * The exception message is HTML-escaped before it goes into the dialog, which links back to
	 * the list at the saved offset.
	 */
	private void displayError(Exception e, PrintWriter out, int aIntOffset){
		out.println(HTMLDialogs.getError("", HtmlUtils.htmlEscape(e.getMessage()), VIEW_NOM_SERVLET + "?offset=" + aIntOffset));
	}

	
	/**
	 * GET requests follow exactly the same path as POST, including the permission check and
	 * session handling.
	 */
	protected void doGet(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		doPost(aRequest,aResponse);
	}
	

}
