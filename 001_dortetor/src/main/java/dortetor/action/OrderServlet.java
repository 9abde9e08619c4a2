/*
 * Serves the delivery-order pages and their AJAX calls from one servlet, with doGet forwarding to
 * doPost. doPost keeps a JDBC connection and an Order object in the HTTP session, checks a
 * permission, then branches. When no parameter form was posted, it tries several AJAX handlers in
 * a fixed order: add, update and delete order articles, article and supplier lookups, and
 * per-pharmacy details. Each handler writes a JSON or script body and returns. Otherwise doPost
 * renders a full page: action 1 shows the parameter form built by getNewOrderParamsHTML, a
 * submitted form is copied into the Order by handleOrderParams and processed through
 * OrderController, action 2 loads and shows an order, and action 3 deletes one.
 */
package dortetor.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;

import dortetor.HtmlUtils;
import dortetor.businessobjects.JSONOrderItem;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.OrderInfo;
import dortetor.businessobjects.Pharmacy;
import dortetor.controller.OrderController;
import dortetor.controller.ReportController;
import dortetor.controller.SupplierController;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;
import dortetor.myutils.SecurityUtils;

/**
 * One instance serves all requests, so per-user state lives in the session; the only instance
 * field is the connection holder below.
 */
public class OrderServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all concurrent requests. It is assigned only inside the synchronized block in
	 * doPost, right before getAjaxResponse, so that getSupplierNameById queries through the
	 * calling session's connection. doPost's local aConn shadows this field everywhere else.
	 */
	private Connection aConn = null;

	/**
	 * Request parameter carrying the order key that actions 2 and 3 in doPost parse as an int.
	 */
	private static final String EDIT_OBJECT_KEY_PARAM = "order_id";
	private static final String ACTIVE_PAGE_INDEX_PARAM = "active_page_index";
	/**
	 * doPost reads values 1 (new order form), 2 (show order) and 3 (delete order); an absent value
	 * is treated as 0.
	 */
	private static final String ACTION_ID_PARAM = "action_id";
	private static final String EDIT_OBJECT_ACTION_ID_PARAM = "edit_order_action_id";
	/**
	 * Session key of the Order that carries parameters and items across requests; doPost removes
	 * it when action_id is 1.
	 */
	private static final String EDIT_SESSION_OBJECT = "order_object";
	/**
	 * Redirect target after a cancelled form or a deleted order.
	 */
	private static final String VIEW_NOM_SERVLET = "doViewOrderList";
	private static final String HTML_FORM_NAME = "orderfrm";
	/**
	 * Form action of the parameter form and target of the supplier lookup script, so both post
	 * back to doPost.
	 */
	private static final String EDIT_OBJECT_SERVLET = "doEditOrder";

	private boolean isServiceParam(String name) {
		boolean aRes = false;

		if (name.equals(EDIT_OBJECT_KEY_PARAM) || name.equals(ACTIVE_PAGE_INDEX_PARAM)
				|| name.equals("offset")) {
			aRes = true;
		}

		return aRes;
	}

	/**
	 * Builds the parameter panel as one nested HTML table, with month defaults taken from
	 * ReportController. Group, producer and pharmacy lists are filled by SQL through aConnection,
	 * so the connection must be open. The base names GroupID, ProducerID, PharmacyID and
	 * SupplierID are passed to ObjectHTMLUtils helpers, while handleOrderParams reads
	 * GroupIDParam, ProducerIDParam, PharmacyIDParam and SupplierIDParam.
	 */
	public static String getOrderParamsDetailHTML(Connection aConnection) {
		StringBuilder sb = new StringBuilder();
		sb.append("<table>");
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("<tr><td>\n");
		sb.append("<table cellpadding='0' cellspacing='0' height='100%' valign='top' border='0' width='100%' style=\"width: 100%\"><tr>\n");
		sb.append("<td class='ctrlDataStyle' width='380' valign='top'>Критерий за поръчано количество : </td>\n");
		sb.append("</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// Option values 0 to 4 become Order.orderType. Any value above 0 makes the four sales
		// period fields required in handleOrderParams; 0 (manual entry) leaves them optional.
		// checkControls is the same script the body onLoad runs for action 1.
		sb.append("<select id=\"OrderTypeParam\" name=\"OrderTypeParam\"  size=\"1\" value=\"0\" width=\"100%\" style=\"width: 100%\" onChange='javascript:checkControls();'>\n");
		sb.append("<option value=\"0\" selected >Ръчно попълване</option>\n");
		sb.append("<option value=\"1\">Според мин./макс. запас</option>\n");
		sb.append("<option value=\"2\">Според продажбите за периода</option>\n");
		sb.append("<option value=\"3\">Според продажбите и наличността за периода</option>\n");
		sb.append("<option value=\"4\">Според отказите за периода</option>\n</select>\n");
		sb.append("</td></tr>\n");
		
		sb.append("<tr>\n<td class='rptCtrlDataStyle' valign='middle' NOWRAP>\n");
		// The dates default to the first and last day of the current month and the times to
		// 00:00:00 and 23:59:59, so an untouched form covers the whole month.
		sb.append("<div id='DelSalesPeriodPan'>\n");
		sb.append("<br>");
		sb.append("От: ");
		sb.append("<input type='text' value='" + ReportController.getMonthFirstDateStr() + "' "
				+ " style='width: " + 80 + "px'" + " id='SalesStartDateParam' name='SalesStartDateParam' "
				+ " onBlur='javascript:checkDateFieldValue(this);'" + ">");
		sb.append("&nbsp;");
		sb.append("<input type='text' value='00:00:00'  style='width: 80px' id='SalesStartTimeParam' name='SalesStartTimeParam'  onBlur='javascript:checkTimeFieldValue(this);'>");		sb.append("&nbsp;");
		sb.append("До: ");
		sb.append("<input type='text' value='" + ReportController.getMonthLastDateStr() + "' "
				+ " style='width: " + 80 + "px'" + " id='SalesEndDateParam' name='SalesEndDateParam' "
				+ " onBlur='javascript:checkDateFieldValue(this);'" + ">");
		sb.append("&nbsp;");
		sb.append("<input type='text' value='23:59:59'  style='width: 80px' id='SalesEndTimeParam' name='SalesEndTimeParam'  onBlur='javascript:checkTimeFieldValue(this);'>");
		sb.append("</div>");
		sb.append("</td>\n</tr>\n");

		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		sb.append("<div id='ArtWithDelOnlyPan'>\n");
		// Checked boxes submit T, the only value getRequestParamBoolData reads as true.
		sb.append("<input type='checkbox' id ='ArticlesWithDeliveriesOnlyParam' name='ArticlesWithDeliveriesOnlyParam' value='T'>Само за стоки, по които има доставки\n");
		sb.append("</div>");
		sb.append("</td>\n</tr>\n");

		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// When checked, handleOrderParams requires a SupplierIDParam integer and rejects it unless
		// SupplierController reports that supplier as existing.
		sb.append("<input type='checkbox' id ='ArticlesFromCertainSupplerOnlyParam' name='ArticlesFromCertainSupplerOnlyParam' onClick='javascript:changeArtFromSupplier();' value='T'>Само за стоки от конкретен доставчик\n");
		sb.append("</td>\n</tr>\n");

		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		sb.append("<div id='SupplierCodePan'>\n");
		sb.append("Доставчик: ");
		// The lookup target doEditOrder equals EDIT_OBJECT_SERVLET. The initial value 0 pairs with
		// an empty caption until the user picks a supplier.
		sb.append(ObjectHTMLUtils.getNomSelectInputCtrlHTML("SupplierID", "0", 50, "doEditOrder",
				"Изберете доставчик...", 2, ""));
		sb.append("</div>");
		sb.append("</td>\n</tr>\n");

		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// When checked, both best-price dates below become required in handleOrderParams.
		sb.append("<input type='checkbox' id ='BestDeliveryPricesParam' name='BestDeliveryPricesParam' onClick='javascript:changeBestDeliveryPrices();' value='T'>Най-ниска покупна цена за периода:\n");
		sb.append("</td>\n</tr>\n");
		
		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		sb.append("<div id='BestDeliveryPricesPan'>\n");
		sb.append("<br>");
		sb.append("От: ");
		sb.append("<input type='text' value='" + ReportController.getMonthFirstDateStr() + "' "
				+ " style='width: " + 80 + "px'" + " id='BestPricesStartDateParam' name='BestPricesStartDateParam' "
				+ " onBlur='javascript:checkDateFieldValue(this);'" + ">");		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append("До: ");
		sb.append("<input type='text' value='" + ReportController.getMonthLastDateStr() + "' "
				+ " style='width: " + 80 + "px'" + " id='BestPricesEndDateParam' name='BestPricesEndDateParam' "
				+ " onBlur='javascript:checkDateFieldValue(this);'" + ">");
		sb.append("</div>");
		sb.append("</td>\n</tr>\n");


		sb.append("<tr>\n<td class='ctrlDataStyle' width='380' valign='top'>Склад : </td>\n</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// The chosen value, 1 or 2, is stored as the order's delivery type ID and is always
		// required.
		sb.append("<select id=\"DeliveryTypeParam\" name=\"DeliveryTypeParam\"  size=\"1\" value=\"1\" width=\"100%\" style=\"width: 100%\">\n");
		sb.append("<option value=\"1\" selected >Свободна продажба</option>\n");
		sb.append("<option value=\"2\">Здрава каса НЗОК</option>\n");
		sb.append("</select>\n");
		sb.append("</td></tr>\n");

		sb.append("<tr>\n<td class='ctrlDataStyle' width='380' valign='top'>Група : </td>\n</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// Multi-selection of groups ordered by name. Submitting none makes getParameterValues
		// return null, which handleOrderParams rejects with a missing-group message.
		sb.append(ObjectHTMLUtils.getCheckedListBoxHTML("GroupID", 10, "-1", -1, true, true,
				aConnection, "select ag.id, ag.name from article_group ag order by ag.name;", "id",
				"name"));
		sb.append("</td></tr>\n");

		sb.append("<tr>\n<td class='ctrlDataStyle' width='380' valign='top'>Производител : </td>\n</tr>\n");
		sb.append("<tr>\n");
		sb.append("<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// handleOrderParams reads the producer as a single required integer, unlike the group and
		// pharmacy lists, which are joined with commas.
		sb.append(ObjectHTMLUtils.getCheckedListBoxHTML("ProducerID", 1, "-1", -1, false, true,
				aConnection, "select pr.id, pr.name from producer pr order by pr.name;", "id",
				"name"));
		sb.append("</td></tr>\n");
		
		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// handleOrderParams does not read this checkbox; it reads the hidden
		// ShowInactiveArticlesParamData field written by getNewOrderParamsHTML.
		sb.append("<div id='ShowInactiveArticlesPan' name='ShowInactiveArticlesPan'>");
		sb.append("<input type='checkbox' id ='ShowInactiveArticlesParam' name='ShowInactiveArticlesParam'value='T'>Включително неактивни стоки\n");
		sb.append("</div>");
		sb.append("</td>\n</tr>\n");

		sb.append("</table>\n");
		sb.append("</td></tr>\n");
		sb.append("<tr>\n<td class='ctrlDataStyle' width='380' valign='top'>Аптека : </td>\n</tr>\n");
		sb.append("<tr>\n<td class= 'rptCtrlDataStyle' valign='middle'>\n");
		// Pharmacy choices feed Order.setSelectedPharmacies as a comma list. An empty selection is
		// rejected, and the AJAX add-article branch depends on at least one pharmacy being
		// selected.
		sb.append(ObjectHTMLUtils.getCheckedListBoxHTML("PharmacyID", 10, "-1", -1, true, true,
				aConnection, "select ph.id, ph.name from pharmacy ph order by ph.name;", "id",
				"name"));
		sb.append("</td>\n</tr>\n");
		
		sb.append(ObjectHTMLUtils.getHorizontalMarginHTML(10, 1));
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Writes the complete parameter form to out, wrapping getOrderParamsDetailHTML built with the
	 * Order's own connection. The form posts to EDIT_OBJECT_SERVLET. The confirm and cancel
	 * buttons call submOrdParam with 1 and 2, and doPost treats a submitted ordFrmActionIdParam of
	 * 2 as cancel and anything else as a request to parse the parameters.
	 */
	public static void getNewOrderParamsHTML(Order aOrder, PrintWriter out) {
		out.println("<form name=\"orderParamsFrm\" method='post' action='" + EDIT_OBJECT_SERVLET
				+ "'>");

		// Its mere presence in a request, whatever the value, makes doPost skip every AJAX branch
		// and handle the request as a form submission.
		out.println("<input type='hidden' id='ordFrmActionIdParam' name='ordFrmActionIdParam' value='0'>");
		// Starts at 0, which getRequestParamBoolData reads as false; only the value T counts as
		// including inactive articles.
		out.println("<input type='hidden' id='ShowInactiveArticlesParamData' name='ShowInactiveArticlesParamData' value='0'>");
		out.println("<table cellpadding=\"0\" cellspacing=\"0\" width='420px'>");
		out.println("<tr><td>");
		out.println("<table class=\"edtDetailContent\" cellpadding=\"0\" cellspacing=\"0\">");
		out.println("<tr><td class=\"edtDetailContentVertBrdr\"></td>");
		out.println("<td width=\"10px\"></td>");
		out.println("<td>");

		out.println(getOrderParamsDetailHTML(aOrder.getConnection()));

		out.println("</td>");
		out.println("<td class=\"edtDetailContentVertBrdr\"></td></tr>");
		out.println("<tr><td colspan=4 class=\"edtDetailContentBottomBrdr\"></td></tr>");
		out.println("</table>");
		out.println("</td></tr>");

		out.println("<tr><td colspan=4 class=\"edtDetailPanBottom\">");
		// Edit detail form buttons
		out.println("<table cellspacing='5px'>");
		out.println("<tr align='right'>");
		// button's cell
		out.println("<td width='220px'>");
		out.println("</td>");
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Потвърди&nbsp;",
				"javascript:submOrdParam(1);", "images/btnOK1.png", 0, 0));
		out.println(ObjectHTMLUtils.getButtonTdHTML("&nbsp;Откажи&nbsp;",
				"javascript:submOrdParam(2);", "images/btnCancel1.png", 0, 0));
		out.println("</tr>");
		out.println("</table>");
		// end of edit detail form buttons
		out.println("</td>");
		out.println("</tr>");
		out.println("</table>");

		out.println("</form>");
	}

	/**
	 * Turns the text into a supplier id and returns that supplier's name, or an empty string.
	 * Unparsable text becomes -1, and any negative id skips the query, so "abc" or "-5" both
	 * return "". The lookup uses the aConn field, which doPost must set under the instance lock
	 * before calling.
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
			aRes = DatabaseConnector.getSQLValue("select name from supplier where id = "
					+ aSupplierID, aConn);
		}

		return aRes;
	}

	/**
	 * Dispatches on the command key. Only getSupplierNameById is recognised, the key doPost's
	 * supplier lookup script is configured with; any other key yields an empty string.
	 */
	private String getAjaxResponse(String aAjaxRequestKeyParam, String aAjaxRequestValueParam) {
		String aRes = "";
		if (aAjaxRequestKeyParam.equals("getSupplierNameById")) {
			aRes = getSupplierNameById(aAjaxRequestValueParam);
		}

		return aRes;
	}

	/**
	 * Returns the parsed int or throws; the -1 initial value is never returned. A missing required
	 * parameter throws the required-data message naming aDisplayName. Any other unparsable text
	 * throws the incorrect-data message, including null for an absent optional parameter, since
	 * parseInt rejects null. Example: "12" gives 12, while "x" throws.
	 */
	public static int getRequestParamIntData(HttpServletRequest aRequest, String aParamName,
			String aDisplayName, boolean aIsRquired) throws Exception {
		int aRes = -1;
		String aStr = aRequest.getParameter(aParamName);

		if (aStr == null && aIsRquired) {
			throw new Exception(String.format(
					"Не са подадени задължителните данни за поле \"%1$s\"!", aDisplayName));
		}

		try {
			aRes = Integer.parseInt(aStr);

		} catch (Exception e) {
			throw new Exception(String.format("Некоректни данни за поле \"%1$s\"!", aDisplayName));
		}

		return aRes;
	}

	/**
	 * Returns the raw value, which may be null when the parameter is optional and absent; callers
	 * store that null directly in the Order.
	 */
	public static String getRequestParamStrData(HttpServletRequest aRequest, String aParamName,
			String aDisplayName, boolean aIsRquired) throws Exception {
		String aStr = aRequest.getParameter(aParamName);

		if (aStr == null && aIsRquired) {
			throw new Exception(String.format(
					"Не са подадени задължителните данни за поле \"%1$s\"!", aDisplayName));
		}

		return aStr;
	}

	/**
	 * Only the exact string T yields true. An absent optional parameter or any other text, such as
	 * "t" or "1", yields false.
	 */
	public static boolean getRequestParamBoolData(HttpServletRequest aRequest, String aParamName,
			String aDisplayName, boolean aIsRquired) throws Exception {
		String aStr = aRequest.getParameter(aParamName);

		if (aStr == null && aIsRquired) {
			throw new Exception(String.format(
					"Не са подадени задължителните данни за поле \"%1$s\"!", aDisplayName));
		}

		if (aStr != null && aStr.equals("T")) {
			return true;
		}

		return false;
	}

	/**
	 * Joins the values with commas in request order; for example ["3","7"] becomes "3,7" and an
	 * empty array becomes "". The caller must not pass null.
	 */
	public static String getMultiParamValues(String[] aParameterValues) {
		StringBuilder sb = new StringBuilder();
		for (String aStr : aParameterValues) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(aStr);
		}
		return sb.toString();
	}

	/**
	 * Copies the submitted form into the Order in a fixed order, because later requirements depend
	 * on values set earlier. orderType decides whether the sales period is required, and
	 * useBestPrices decides the same for the best-price dates. The first failing parameter skips
	 * all later ones, prints its message to out and returns false. The Order then keeps whatever
	 * was already set, and doPost does not call processOrder.
	 */
	public static boolean handleOrderParams(Order aOrder, HttpServletRequest aRequest,
			PrintWriter out) {
		boolean aRes = true;

		try {
			int aIntParam;
			String aStrParam;
			boolean aBoolParam;

			aIntParam = getRequestParamIntData(aRequest, "OrderTypeParam",
					"Критерий за поръчано количество", true);
			aOrder.setOrderType(aIntParam);

			// The required flag reads the orderType just stored; for example, type 2 makes a
			// missing start date throw, while type 0 stores null.
			aStrParam = getRequestParamStrData(aRequest, "SalesStartDateParam",
					"Начална дата на период за продажби", (aOrder.getOrderType() > 0) ? true : false);
			aOrder.setParamStartDate(aStrParam);

			aStrParam = getRequestParamStrData(aRequest, "SalesStartTimeParam",
					"Начален час на период за продажби", (aOrder.getOrderType() > 0) ? true : false);
			aOrder.setParamStartTime(aStrParam);

			aStrParam = getRequestParamStrData(aRequest, "SalesEndDateParam",
					"Крайна дата на период за продажби", (aOrder.getOrderType() > 0) ? true : false);
			aOrder.setParamEndDate(aStrParam);

			aStrParam = getRequestParamStrData(aRequest, "SalesEndTimeParam",
					"Краен час на период за продажби", (aOrder.getOrderType() > 0) ? true : false);
			aOrder.setParamEndTime(aStrParam);

			aBoolParam = getRequestParamBoolData(aRequest, "ArticlesWithDeliveriesOnlyParam",
					"Само за стоки, по които има доставки", false);
			aOrder.setArticlesWithDeliveriesOnly(aBoolParam);

			aBoolParam = getRequestParamBoolData(aRequest, "ArticlesFromCertainSupplerOnlyParam",
					"Само за стоки, по които има доставки", false);

			// Reset before the checkbox test, so an unchecked box clears a supplier left on the
			// session Order by an earlier submission.
			aOrder.setSupplierID(-1);
			if (aBoolParam) {
				aIntParam = getRequestParamIntData(aRequest, "SupplierIDParam", "Доставчик", true);
				if (SupplierController.getSupplierExists(aIntParam, aOrder.getConnection()) == false) {
					throw new Exception("Не е избран доставчик!");
				}

				aOrder.setSupplierID(aIntParam);
			}

			aBoolParam = getRequestParamBoolData(aRequest, "BestDeliveryPricesParam",
					"Най-ниска покупна цена за периода", false);
			// Stored before the two dates are read, because their required flag comes from
			// isUseBestPrices.
			aOrder.setUseBestPrices(aBoolParam);

			aStrParam = getRequestParamStrData(aRequest, "BestPricesStartDateParam",
					"Начална дата на период за доставки", aOrder.isUseBestPrices() ? true : false);
			aOrder.setBestPricesStartDate(aStrParam);

			aStrParam = getRequestParamStrData(aRequest, "BestPricesEndDateParam",
					"Крайна дата на период за доставки", aOrder.isUseBestPrices() ? true : false);
			aOrder.setBestPricesEndDate(aStrParam);

			aIntParam = getRequestParamIntData(aRequest, "DeliveryTypeParam",
					"Тип на заявката", true);
			aOrder.setDeliveryTypeID(aIntParam);

			String[] aGroupIDValues;
			aGroupIDValues = aRequest.getParameterValues("GroupIDParam");
			// A null from getParameterValues, meaning nothing was selected, is the only case
			// rejected here.
			aStrParam = (aGroupIDValues == null) ? null : getMultiParamValues(aGroupIDValues);
			if (aStrParam == null) {
				throw new Exception("Не е указана стокова група!");
			}
			aOrder.setArticleGroupIDs(aStrParam);

			aIntParam = getRequestParamIntData(aRequest, "ProducerIDParam", "Производител", true);
			aOrder.setProducerID(aIntParam);

			// Reads the hidden field, not the visible ShowInactiveArticlesParam checkbox.
			aBoolParam = getRequestParamBoolData(aRequest, "ShowInactiveArticlesParamData",
					"Включително неактивни стоки", false);
			aOrder.setShowInactiveArticles(aBoolParam);

			String[] aPharmacyIDValues;
			aPharmacyIDValues = aRequest.getParameterValues("PharmacyIDParam");
			aStrParam = (aPharmacyIDValues == null) ? null : getMultiParamValues(aPharmacyIDValues);
			if (aStrParam == null) {
				throw new Exception("Не е указана аптека!");
			}
			aOrder.setSelectedPharmacies(aStrParam);

		} catch (Exception e) {
			out.println("Грешно подадени параметри: <br>");
			out.println(e.getMessage());
			aRes = false;
		}

		return aRes;
	}

	/**
	 * The data set must be generated by OrderController before the grid is rendered from it, so
	 * the two calls stay in this order.
	 */
	public static void processOrder(Order aOrder, PrintWriter out, String aSortField) {
		OrderController.genOrderDataSet(aOrder);
		displayOrderDetails(aOrder, out, aSortField);
	}

	/**
	 * Renders the editable master grid from whatever items the Order currently holds, sorted by
	 * aMasterSortField; it does not regenerate them.
	 */
	public static void displayOrderDetails(Order aOrder, PrintWriter out, String aMasterSortField) {
		// Master data
		ObjectHTMLUtils.getOrderEditableMasterDetailGridHTML(aOrder, out, aMasterSortField);
	}

	/**
	 * Pads to width 9 with two decimals, so 3.5f becomes "     3.50". String.format uses the JVM
	 * default locale, which decides the decimal separator.
	 */
	public static String getFormattedFloat(float aFloat) {
		return String.format("%9.2f", aFloat);
	}

	/**
	 * Wraps the text in double quotes; callers pass key names, numbers, or text already run
	 * through HtmlUtils.htmlEscape.
	 */
	private static String getQuottedStr(String aStr) {
		return "\"" + aStr + "\"";
	}

	/**
	 * Hand-builds one flat JSON object of an article's order quantities and totals, with every
	 * value as a quoted string, for example {"ArticleID":"15",...}. Only the last pair lacks a
	 * trailing comma, so the text ends in exactly one }. getJSONArtFullInfo depends on that when
	 * it strips the final character.
	 */
	public static String getJSONArtInfo(OrderInfo aOrderInfo) {
		StringBuilder sb = new StringBuilder();

		sb.append("{");
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleID"),
				getQuottedStr("" + aOrderInfo.getArticleID())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleQuantityOrdered"),
				getQuottedStr("" + aOrderInfo.getArticleQuantityOrdered())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleTotalBuyPrice"),
				getQuottedStr(getFormattedFloat(aOrderInfo.getArticleTotalBuyPrice()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("TotalArticleCount"),
				getQuottedStr("" + aOrderInfo.getTotalArticleCount())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("QuantityOrdered"),
				getQuottedStr("" + aOrderInfo.getQuantityOrdered())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("TotalBuyPrice"),
				getQuottedStr(getFormattedFloat(aOrderInfo.getTotalBuyPrice()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleAtomicFactor"),
				getQuottedStr("" + aOrderInfo.getArticleAtomicFactor())));
		sb.append(String.format("%1$s:%2$s",getQuottedStr("ArticleAutoDelFactor"),
			getQuottedStr("" + aOrderInfo.getArticleAutoDelFactor())));

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Extends the short object with name, code, reserve, stock and sales fields for the AJAX
	 * add-article reply.
	 */
	public static String getJSONArtFullInfo(OrderInfo aOrderInfo) {
		StringBuilder sb = new StringBuilder();

		sb.append(getJSONArtInfo(aOrderInfo));
		// reopen the JSON object to append the extended fields
		sb.deleteCharAt(sb.length() - 1);
		sb.append(",");
		// Text fields from the database are HTML-escaped before quoting; numeric fields are
		// written directly or through getFormattedFloat.
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleNZOKCode"),
				getQuottedStr(HtmlUtils.htmlEscape(aOrderInfo.getArticleNZOKCode()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleCyrName"),
				getQuottedStr(HtmlUtils.htmlEscape(aOrderInfo.getArticleCyrName()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleQntMinRes"),
				getQuottedStr("" + aOrderInfo.getArticleQuantityMinReserve())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleQntMaxRes"),
				getQuottedStr("" + aOrderInfo.getArticleQuantityMaxReserve())));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleQuantityLeft"),
				getQuottedStr(getFormattedFloat(aOrderInfo.getArticleQuantityLeft()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleQuantitySold"),
				getQuottedStr(getFormattedFloat(aOrderInfo.getArticleQuantitySold()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleMeasureName"),
				getQuottedStr(HtmlUtils.htmlEscape(aOrderInfo.getArticleMeasureName()))));
		sb.append(String.format("%1$s:%2$s,", getQuottedStr("ArticleAtomicFactor"),
				getQuottedStr("" + aOrderInfo.getArticleAtomicFactor())));
		sb.append(String.format("%1$s:%2$s",getQuottedStr("ArticleAutoDelFactor"),
			getQuottedStr("" + aOrderInfo.getArticleAutoDelFactor())));

		sb.append("}");

		return sb.toString();
	}

	@Override
	protected void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		// Set before any parameter is read, so that all values decode as cp1251.
		aRequest.setCharacterEncoding("cp1251");
		HttpSession session = aRequest.getSession();
		aResponse.setCharacterEncoding("cp1251");
		PrintWriter out = aResponse.getWriter();

		// One connection per session, created on the first request and reused by every later
		// request in that session.
		Connection aConn = (Connection) session.getAttribute("db_connection");
		if (aConn == null) {
			aConn = DatabaseConnector.getConnection();
			session.setAttribute("db_connection", aConn);
		}

		// The Order persists across requests, and a new one receives the session connection before
		// it is stored.
		Order aOrder = (Order) session.getAttribute(EDIT_SESSION_OBJECT);
		if (aOrder == null) {
			aOrder = new Order();
			aOrder.setConnection(aConn);

			session.setAttribute(EDIT_SESSION_OBJECT, aOrder);
		}

		// An ID of -1 marks an Order that has not been loaded. A parsable ordObjElemId loads that
		// order into the session object; a missing or bad value leaves it at -1. This happens
		// before the permission check below.
		if (aOrder.getID() == -1) {
			int aOrderIDParam = -1;
			try {
				aOrderIDParam = Integer.parseInt(aRequest.getParameter("ordObjElemId"));
			} catch (Exception e) {

			}

			if (aOrderIDParam != -1) {
				OrderController.loadOrder(aOrder, aOrderIDParam);
			}
		}

		// Users without the permission are redirected, and no AJAX branch or page output runs for
		// them.
		if (!SecurityUtils.getHasPermission(
				(Integer) (session.getAttribute("CURRENT_USER_ID")),
				SecurityUtils.getPermissionId(2), aConn)) {

			aResponse.sendRedirect("no_permission.jsp");
			return;
		}

		// If no branch below finds its parameter, processing falls through to full page rendering.
		// The branches are tested in the order written, and the first match returns.
		String aFormActionParam = aRequest.getParameter("ordFrmActionIdParam");
		if (aFormActionParam == null) { // it is AJAX string request
			String aAddOrdArticleParam = aRequest.getParameter("addOrderArticleID");
			if (aAddOrdArticleParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-json;charset=windows-1251");
				int aAddArticleID = -1;
				try {
					aAddArticleID = Integer.parseInt(aAddOrdArticleParam);
				} catch (Exception e) {

				}
				// Nothing is written unless both the article id and the first selected pharmacy id
				// are at least 0, so the client then receives an empty body.
				if (aAddArticleID > -1) {
					int aFirstSelectedPharmID = OrderController.getFirstSelectedPharmacyID(aOrder);
					if (aFirstSelectedPharmID > -1) {
						// add the article to every selected pharmacy, quantity 1 for the first one
						for (Pharmacy ph : OrderController.getSelectedPharmacies(aOrder)) {
							OrderController.InsertOrUpdateOrderItem(aOrder, aAddArticleID,
									(aFirstSelectedPharmID == ph.getID()) ? 1 : 0, ph.getID());
						}

						String aJSONArtInfo = getJSONArtFullInfo(OrderController
								.getArticleFullOrderInfo(aOrder, aAddArticleID));
						out.println(aJSONArtInfo);
					}
				}

				return;
			}

			String aSelOrdArticleParam = aRequest.getParameter("artSelectFilterField");
			if (aSelOrdArticleParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-javascript;charset=windows-1251");
				// getBytes() encodes with the platform default charset, and those bytes are then
				// decoded as UTF-8 before the search.
				String aArtConvString = new String(aSelOrdArticleParam.getBytes(), "UTF-8");

				out.println(ObjectHTMLUtils.getArticleAjaxResponseList(aArtConvString, aConn));
				return;
			}

			String aSetArtInfoParam = aRequest.getParameter("setArtDetailInfo");
			if (aSetArtInfoParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-json;charset=windows-1251");

				int aArtInfoArticleID = -1;
				try {
					aArtInfoArticleID = Integer.parseInt(aSetArtInfoParam);
				} catch (Exception e) {
					aArtInfoArticleID = -1;
				}

				// Every parameter whose name contains mfIdRow is taken as one pharmacy's quantity
				// for the article.
				Enumeration<String> aParameters = aRequest.getParameterNames();
				while (aParameters.hasMoreElements()) {
					String aParamName = aParameters.nextElement();
					if (aParamName.indexOf("mfIdRow") > -1) {
						// the pharmacy id follows the "mfIdRow" prefix
						String aPharmStringID = aParamName.substring(7, aParamName.length());
						// substring(7) drops the seven characters of mfIdRow, so mfIdRow12 with
						// value 3 sets quantity 3 for pharmacy 12. Both parts must be integers.
						String aParamData = aRequest.getParameter(aParamName);

						if (aArtInfoArticleID > -1) {
							OrderController.InsertOrUpdateOrderItem(aOrder, aArtInfoArticleID,
									Integer.parseInt(aParamData), Integer.parseInt(aPharmStringID));
						}

					}
				}

				// The totals are returned even when the article id was -1 and no item was updated.
				String aJSONArtInfo = getJSONArtInfo(OrderController.getArticleOrderInfo(aOrder,
						aArtInfoArticleID));
				out.println(aJSONArtInfo);
				return;
			}

			// delete order article control
			String aArtDeleteParam = aRequest.getParameter("deleteOrderArticleID");
			if (aArtDeleteParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-json;charset=windows-1251");
				int aReqDeletionArtId = -1;

				try {
					aReqDeletionArtId = Integer.parseInt(aRequest
							.getParameter("deleteOrderArticleID"));
				} catch (Exception e) {

				}

				// A missing or unparsable id stays -1 and skips the deletion, but the totals
				// lookup below still runs with it.
				if (aReqDeletionArtId > -1) {
					OrderController.deleteOrderArticle(aOrder, aReqDeletionArtId);
				}

				String aJSONArtInfo = getJSONArtInfo(OrderController.getArticleOrderInfo(aOrder,
						aReqDeletionArtId));
				out.println(aJSONArtInfo);
				return;
			}

			String aArtInfoParam = aRequest.getParameter("getArtDetailInfo");
			if (aArtInfoParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-json;charset=windows-1251");

				// Each row of the detail SQL becomes one JSONOrderItem, with names HTML-escaped
				// and amounts formatted. getArtDetailInfo must be an integer.
				JSONArray aJSONArray = new JSONArray();
				ResultSet rs = DatabaseConnector.openSQL(OrderController
						.getOrderArticleDetailInfoSql(aOrder, Integer.parseInt(aArtInfoParam)));
				try {
					while (rs.next()) {
						aJSONArray.add(new JSONOrderItem("" + rs.getInt("object_id"), HtmlUtils
								.htmlEscape(rs.getString("object_name")),
								getFormattedFloat(rs.getFloat("quantity_left")), ""
										+ rs.getInt("quantity_ordered"),
								getFormattedFloat(rs.getFloat("quantity_sold")), HtmlUtils
										.htmlEscape(rs.getString("supplier_name")),
								getFormattedFloat(rs.getFloat("buy_price")),
								getFormattedFloat(rs.getFloat("total_buy_price")), 
								""+rs.getInt("atomic_factor"),
								""+rs.getInt("auto_del_factor")));
					}
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				out.println(aJSONArray.toString());

				return;
			}

			String aAjaxRequestKeyParam = aRequest.getParameter("getAjaxCmdKey");
			String aAjaxRequestValueParam = aRequest.getParameter("getAjaxCmdValue");
			// The non-short-circuit & still requires both the key and the value to be present.
			if ((aAjaxRequestKeyParam != null) & (aAjaxRequestValueParam != null)) {
				// Just prepare ajax response
				String aAjaxResponseStr;
				// The lock covers both assigning the shared field and the query, so concurrent
				// sessions cannot swap connections mid-lookup.
				synchronized (this) {
					this.aConn = aConn;
					aAjaxResponseStr = getAjaxResponse(aAjaxRequestKeyParam,
							aAjaxRequestValueParam);
				}

				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-javascript;charset=windows-1251");
				out.println(aAjaxResponseStr);
				return;
			}

			String aAjaxRequestParam = aRequest.getParameter("SupplierIDSearchTxt");
			if (aAjaxRequestParam != null) {
				aResponse.setHeader("Cache-Control", "no-cache");
				aResponse.setHeader("Content-Type", "application/x-javascript;charset=windows-1251");
				String aConvString = new String(aAjaxRequestParam.getBytes(), "UTF-8");

				out.println(ObjectHTMLUtils.getSupplierAjaxResponseList(aConvString, aConn));
				return;
			}

		}

		// Object key
		String aOrderID = aRequest.getParameter(EDIT_OBJECT_KEY_PARAM);

		// get action id
		String aActionId = aRequest.getParameter(ACTION_ID_PARAM);
		// The value 0 renders the page without any of actions 1 to 3. A posted parameter form
		// still gets processed below.
		if (aActionId == null) {
			aActionId = "0";
		}

		// The Order is dropped from the session so the next request builds a fresh one, while the
		// local aOrder still refers to the old object for the rest of this request.
		if (aActionId.equals("1")) {
			aOrderID = "-1";
			session.removeAttribute(EDIT_SESSION_OBJECT);
		}

		out.println("<html>");
		out.println("<head><title>Заявка за доставка</title>");
		out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
		out.println("<link type=\"text/css\" rel=\"stylesheet\" href=\"style1.css\">");

		// Action 1 adds the parameter-form scripts, including the supplier handler that calls this
		// servlet with the getSupplierNameById key.
		if (aActionId.equals("1")) {
			out.println(ObjectHTMLUtils.getDeliveryOrderParamJSHandler());
			out.println(ObjectHTMLUtils.getNomSelectInputControlHandleScript("SupplierID",
					"getSupplierNameById", EDIT_OBJECT_SERVLET));
			out.println("<script type=\"text/javascript\" src=\"my_js/myDateUtils.js\"></script>");
		} else {
			out.println("<script type=\"text/javascript\" src=\"my_js/browser-detect.js\"></script>");
		}

		out.println("<script type=\"text/javascript\" src=\"my_js/tabHandle.js\"></script>");
		out.println(ObjectHTMLUtils.getNomSelectExternalJS());
		out.println("<script type=\"text/javascript\" src=\"my_js/dataCheck.js\"></script>");
		out.println(ObjectHTMLUtils.getGridJSHandler());
		out.println("</head>");

		// Only the action 1 page runs checkControls on load, which sets up the parameter controls
		// in their initial state.
		out.println(String.format(
				"<body%1$s>",
				(aActionId.equals("1")) ? " onLoad='javascript:checkControls();'"
						: ""));
		// The header and menu JSPs are included into the same response, after the head has been
		// written.
		getServletConfig().getServletContext().getRequestDispatcher("/header.jsp")
				.include(aRequest, aResponse);
		getServletConfig().getServletContext().getRequestDispatcher("/menu.jsp")
				.include(aRequest, aResponse);
		out.println("<center>");

		// Default master grid sort key, used when the request has no ordmgsf; it is passed
		// unchanged to processOrder or displayOrderDetails.
		String aMasterOrdGridSort = aRequest.getParameter("ordmgsf");
		if (aMasterOrdGridSort == null) {
			aMasterOrdGridSort = "article_idsrtd0";
		}

		if (aFormActionParam != null) {
			if (aFormActionParam.equals("2")) {
				// Cancel -> redirect to order browser servlet!!!

				aResponse.sendRedirect(VIEW_NOM_SERVLET);
				return;
			}

			// Form has been submitted -> generate order list
			if (handleOrderParams(aOrder, aRequest, out)) {
				processOrder(aOrder, out, aMasterOrdGridSort);
			}

		}

		if (aActionId.equals("1")) {
			getNewOrderParamsHTML(aOrder, out);
			// For action 1 it runs after the form has been written; for action 2 it runs before
			// the order is loaded.
			DatabaseConnector.autoFixDoubleAtomicMeasures(aConn);
		} else {
			// display order details!!!
			if (aActionId.equals("2")) {
				try {
					// A missing order_id is routed to the same catch as a non-numeric one, which
					// prints the parameter error.
					if (aOrderID == null) {
						throw new Exception();
					}

					DatabaseConnector.autoFixDoubleAtomicMeasures(aConn);

					int aOrderIDInt = Integer.parseInt(aOrderID);
					OrderController.loadOrder(aOrder, aOrderIDInt);
					displayOrderDetails(aOrder, out, aMasterOrdGridSort);

				}

				catch (Exception e) {
					out.println("Некоректно подадени параметри!");
					e.printStackTrace();
				}

			}

			// Delete order
			if (aActionId.equals("3")) {
				try {
					if (aOrderID == null) {
						throw new Exception();
					}

					int aOrderIDInt = Integer.parseInt(aOrderID);
					// After a successful delete, the redirect ends the request; any failure prints
					// the error and falls through to the footer.
					OrderController.deleteOrder(aOrderIDInt, aConn);

					aResponse.sendRedirect(VIEW_NOM_SERVLET);
					return;
				}

				catch (Exception e) {
					out.println("Некоректно подадени параметри!");
					e.printStackTrace();
				}

			}

		}// end of else

		// Every path that did not return, including failed actions, closes the page with the
		// footer.
		out.println("</center>");
		getServletConfig().getServletContext().getRequestDispatcher("/footer.jsp")
				.include(aRequest, aResponse);
		out.println("</body>");
		out.println("</html>");

	}

	@Override
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		// GET is handled exactly like POST, so every AJAX branch and action also accepts
		// query-string parameters.
		doPost(aRequest, aResponse);
	}

}
