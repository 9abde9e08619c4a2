package dortetor.controller;

import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderController {

	/**
	 * Builds the SQL that picks one delivery item per article for this pharmacy; an aArticleID of
	 * -1 drops the article filter so every article is covered. Both variants expose a
	 * DeliveryItemID column, which genOrderDataType1DataSet joins on, so keep that alias.
	 */
	public static String getGetLastDelItemGeneralSql(Order aOrder, int aPharmID,
			int aArticleID) {
		String cSpGetLastDelItemGeneral = "";
		// Vzimame poslednoto ID na postupvane
		if (!aOrder.isUseBestPrices()) {
			// Without best prices, the highest delivery item ID per article among deliveries of
			// the matching type is taken.
			String cSpGetLastArticleDelItemNoBestPrices = ""
					+ "select \n"
					+ "  max(di1.id) DeliveryItemID \n"
					+ "from delivery_item di1 \n"
					+ "inner join delivery d1 on (d1.`PHARM_ID` = di1.`PHARM_ID`) and (d1.id = di1.`DELIVERY_ID`) \n"
					+ "where \n"
					+ "  (di1.pharm_id = %1$s) "
					+ (aArticleID != -1 ? String.format(
							" and (di1.`ARTICLEID` = %1$d)", aArticleID) : "")
					+ " and (d1.`DEL_TYPE_ID` %2$s) \n" + "group by di1.`ARTICLEID`";
			// Delivery type 1 also covers DEL_TYPE_ID 3; every other type matches only 2.
			Object[] cSpGetLastArticleDelItemParamList = { aPharmID,
					aOrder.getDeliveryTypeID() == 1 ? " in (1, 3)" : " = 2" };
			cSpGetLastDelItemGeneral = String.format(
					cSpGetLastArticleDelItemNoBestPrices,
					cSpGetLastArticleDelItemParamList);
		} else {
			// With best prices, each article gets its lowest corrected buy price (buy price plus
			// summed inv_cor_item deltas) within the period. Rows with a buy price of 0.001 or
			// less are skipped.
			String cSpGetLastArticleDelItemWithBestPrices = ""
					+ "select \n"
					+ "  tmp_spr.DeliveryItemID, \n"
					+ "  tmp_spr.ArticleID, \n"
					+ "  min(tmp_spr.BuyPrice) BuyPrice, \n"
					+ "  tmp_spr.SupplierUnitPrice, \n"
					+ "  tmp_spr.SupplierName, \n"
					+ "  tmp_spr.SupplierID \n"
					+ "from \n"
					+ "(select \n"
					+ "  di1.`ID` DeliveryItemID, \n"
					+ "  di1.`ARTICLEID` ArticleID, \n"
					+ "  di1.`SUPPLIER_UNIT_PRICE` SupplierUnitPrice, \n"
					+ "  di1.`BUY_PRICE` + coalesce(sum(ici1.`DELTA_PRICE`), 0) BuyPrice, \n"
					+ "  suppl1.`NAME` SupplierName, \n"
					+ "  suppl1.`ID` SupplierID \n"
					+ "from delivery_item di1 \n"
					+ "  left outer join delivery d1 on (d1.`PHARM_ID` = di1.`PHARM_ID`) and (d1.id = di1.`DELIVERY_ID`) \n"
					+ "  left outer join inv_cor_item ici1 on (ici1.`PHARM_ID` = di1.`PHARM_ID`) and (ici1.`DELIVERY_ITEM_ID` = di1.`ID`) \n"
					+ "  left outer join supplier suppl1 on (suppl1.`ID` = d1.`SUPPLIER_ID`) \n"
					+ "where \n"
					+ "  (di1.`PHARM_ID` = %1$s) and \n"
					+ (aArticleID != -1 ? String.format(
							"(di1.`ARTICLEID` = %1$d) and \n", aArticleID) : "")
					+ "  (d1.`DEL_TYPE_ID` %2$s) and \n"
					+ "  (di1.`BUY_PRICE` > 0.001) \n"
					+ "  %3$s \n"
					+ "group by \n"
					+ "  di1.`ID`) tmp_spr \n"
					+ "group by \n"
					+ "  tmp_spr.ArticleID ";

			// Get the best prices period
			String cBestPricesPeriod = DBAdapter
					.convertParamDateToSqlFormattedDate(
							aOrder.getBestPricesStartDate())
					+ " "
					+ DBAdapter.convertParamTimeToSqlFormattedTime("00:00:00");

			// The end date also gets 00:00:00, so with BETWEEN, deliveries made later on the end
			// day fall outside the window.
			String cEndOfBestPricesPeriod = DBAdapter
					.convertParamDateToSqlFormattedDate(
							aOrder.getBestPricesEndDate())
					+ " "
					+ DBAdapter.convertParamTimeToSqlFormattedTime("00:00:00");

			Object[] cSpGetLastArticleDelItemParamList = { aPharmID,
					aOrder.getDeliveryTypeID() == 1 ? " in (1, 3)" : " = 2",
					String.format("and (d1.`DEL_DATE` between '%1$s' and '%2$s') ",
							cBestPricesPeriod, cEndOfBestPricesPeriod) };
			cSpGetLastDelItemGeneral = String.format(
					cSpGetLastArticleDelItemWithBestPrices,
					cSpGetLastArticleDelItemParamList);
		}
		return cSpGetLastDelItemGeneral;
	}

	/**
	 * Temporary tables are per connection, so every step must use aOrder.getConnection(). The
	 * pharmacy ID suffix keeps tables of different pharmacies apart on one connection.
	 */
	public static void genOrderDataType1DataSet(Order aOrder, int aPharmID) {

		// Preparing the main table for farmacy
		prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);

		String cDropIfExistsTmpSpNewOrderDataType1 = "DROP TEMPORARY TABLE IF EXISTS TmpTempSpNewOrderDataType1_%1$s;";
		String cCreateTmpTempSpNewOrderDataType1 = ""
				+ "create temporary table TmpTempSpNewOrderDataType1_%1$s ( \n"
				+ "  ARTICLE_ID int, \n"
				+ "  GROUP_ID int, \n"
				+ "  NAME varchar(100), \n"
				+ "  CYR_NAME varchar(100), \n"
				+ "  NZOK_CODE  varchar(5), \n"
				+ "  RESERVE_MEASURE_ID int, \n"
				+ "  ANZOK_MIN_RESERVE_MEASURE_ID int, \n"
				+ "  GENERICA varchar(100), \n"
				+ "  ACTIVE_QUANTITY varchar(50), \n"
				+ "  ARTICLE_NZOK_IS_FREE  char(1), \n"
				+ "  QUANTITY_MIN_RESERVE int, \n"
				+ "  QUANTITY_MAX_RESERVE int, \n"
				+ "  ATOMIC_MEASURE_ID int, \n"
				+ "  ATOMIC_FACTOR int, \n"
				+ "  AUTO_DELIVERY_MEASURE_ID int, \n"
				+ "  AUTO_DELIVERY_MEASURE_FACTOR int, \n"
				+ "  AUTO_DELIVERY_MEASURE_NAME varchar(100), \n"
				+ "  QUANTITY_LEFT int, \n"
				+ "  QUANTITY_SOLD int, \n" + "  primary key(article_id));";

		// Fill TmpTempSpNewOrderDataType1_<pharmacy> from the article info table
		String cInsertTmpSpNewOrderDataType1 = ""
				+ "insert into TmpTempSpNewOrderDataType1_%1$s \n"
				+ "SELECT \n"
				+ "  SP.ARTICLE_ID, \n"
				+ "  SP.ARTICLE_GROUP_ID, \n"
				+ "  SP.ARTICLE_NAME, \n"
				+ "  SP.ARTICLE_CYR_NAME, \n"
				+ "  SP.ARTICLE_NZOK_NZOK_CODE, \n"
				+ "  SP.MIN_RESERVE_MEASURE_ID, \n"
				+ "  SP.NZOK_MIN_RESERVE_MEASURE_ID, \n"
				+ "  SP.ARTICLE_GENERICA, \n"
				+ "  SP.ARTICLE_ACTIVE_QUANTITY, \n"
				+ "  SP.ARTICLE_NZOK_IS_FREE, \n"
				+ "%2$s \n"
				+ "  SP.ATOMIC_MEASURE_ID, \n"
				+ "  SP.ATOMIC_FACTOR, \n"
				+ "  SP.AUTO_DELIVERY_MEASURE_ID, \n"
				+ "  SP.AUTO_DELIVERY_MEASURE_FACTOR, \n"
				+ "  SP.AUTO_DELIVERY_MEASURE_NAME, \n"
				+ "  SP.QUANTITY_LEFT, \n"
				+ "  0 /*NULL*/ as QUANTITY_SOLD /*Wmesto izli6noto SUM(SP.QUANTITY_SOLD)*/ \n"
				+ "FROM TmpSpNewOrderArtInfo%1$s SP \n"
				+ "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ \n"
				+ "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) \n"
				+ "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";
		// Reserves are converted to the atomic measure, e.g. MIN_RESERVE 2 with FACTOR 1 and
		// ATOMIC_FACTOR 10 gives 20. Delivery type 1 uses the regular reserves, any other type the
		// NZOK ones. The trailing comma is needed because the template puts the next column right
		// after %2$s.
		String aMinMaxReserveFields = aOrder.getDeliveryTypeID() == 1 ? "  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n"
				+ " coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), "
				: "  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n"
						+ " coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),";
		// Order matters: %1$s is the pharmacy ID, %2$s the reserve columns.
		Object[] aInsertTmpSpNewOrderDataType1ParamArray = {
				new StringBuilder().append(aPharmID).toString(), aMinMaxReserveFields };

		// Dropping before creating lets the method run again on the same connection without a
		// "table exists" error.
		DatabaseConnector.executeSQL(String.format(
				cDropIfExistsTmpSpNewOrderDataType1, aPharmID), aOrder
				.getConnection());
		DatabaseConnector.executeSQL(String.format(
				cCreateTmpTempSpNewOrderDataType1, aPharmID),
				aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(
				cInsertTmpSpNewOrderDataType1,
				aInsertTmpSpNewOrderDataType1ParamArray), aOrder.getConnection());

		// Vzimame poslednoto delivery item ID
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder,
				aPharmID, -1);

		String cDropTmpSpNewOrderDataType1IfExists = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType1_%1$s;";
		String cCreateTmpSpNewOrderDataType1 = ""
				+ "create temporary table TmpSpNewOrderDataType1_%1$s ( \n"
				+ "  ARTICLE_ID int, \n"
				+ "  ARTICLE_GROUP_ID int, \n"
				+ "  ARTICLE_NAME varchar(100), \n"
				+ "  ARTICLE_CYR_NAME varchar(100), \n"
				+ "  NZOK_CODE  varchar(5), \n"
				+ "  MIN_RESERVE_MEASURE_ID int, \n"
				+ "  ANZOK_MIN_RESERVE_MEASURE_ID int, \n"
				+ "  ARTICLE_GENERICA varchar(100), \n"
				+ "  ARTICLE_ACTIVE_QUANTITY varchar(50), \n"
				+ "  ARTICLE_NZOK_IS_FREE  char(1), \n"
				+ "  MIN_RESERVE int, \n"
				+ "  MAX_RESERVE int, \n"
				+ "  ATOMIC_MEASURE_ID int, \n"
				+ "  ATOMIC_FACTOR int, \n"
				+ "  AUTO_DELIVERY_MEASURE_ID int, \n"
				+ "  AUTO_DELIVERY_MEASURE_FACTOR int, \n"
				+ "  AUTO_DELIVERY_MEASURE_NAME varchar(100), \n"
				+ "  QUANTITY_LEFT int, \n"
				+ "  QUANTITY_SOLD int, \n"
				+ "  QUANTITY_ORDERED int, \n"
				+ "  DELIVERY_PRICE double precision, \n"
				+ "  BUY_PRICE double precision, \n"
				+ "  SUPPLIER_NAME varchar(100), \n"
				+ "  SUPPLIER_ID int, \n"
				+ "  primary key(article_id));";
		// Positional insert: tp1.* must match the first twenty target columns in order. Example of
		// the ordered amount: min 20, max 50, left 15 gives 50 - 15 = 35.
		String cSpNewOrderDataType1 = ""
				+ "insert into TmpSpNewOrderDataType1_%1$s \n"
				+ "select \n"
				+ "  tp1.*, \n"
				+ "  case \n"
				+ "  when (tp1.QUANTITY_LEFT < tp1.QUANTITY_MIN_RESERVE) then \n"
				+ "    tp1.QUANTITY_MAX_RESERVE - tp1.QUANTITY_LEFT \n"
				+ "  else \n"
				+ "    0 \n"
				+ "  end as quantity_ordered, \n"
				+ "  spr1.DeliveryPrice, \n"
				+ "  spr1.BuyPrice, \n"
				+ "  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n"
				+ "  spr1.SupplierID \n"
				+ "from TmpTempSpNewOrderDataType1_%1$s tp1 \n"
				+ "left outer join \n"
				+ "( \n"
				+ "SELECT \n"
				+ "  DI.ID DeliveryItemID, \n"
				+ "  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, \n"
				+ "  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, \n"
				+ "  DI.`ARTICLEID` ArticleID, \n"
				+ "  S.`NAME` SupplierName, \n"
				+ "  D.`SUPPLIER_ID` SupplierID \n"
				+ "FROM DELIVERY_ITEM DI \n"
				+ "  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n"
				+ "  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) \n"
				+ "  INNER JOIN \n"
				+ "    ( \n"
				+ "        %2$s \n"
				+ "    ) Spr on (Spr.DeliveryItemID = DI.`ID`) \n"
				+ "  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) \n"
				+ "WHERE \n"
				+ "  (DI.`PHARM_ID` = %1$s) \n"
				+ " \n"
				+ "GROUP BY \n"
				+ "  DI.ID, DI.SUPPLIER_UNIT_PRICE, \n"
				+ "  DI.BUY_PRICE, D.DEL_DATE \n"
				+ "ORDER BY \n"
				+ "  D.DEL_DATE DESC, DI.ID DESC \n"
				+ ") spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n"
				+ "where (tp1.QUANTITY_LEFT - tp1.QUANTITY_MIN_RESERVE) > 0 ";
		// %2$s is the selected-delivery-item query. The inner join on it limits DI to that item
		// per article, and articles without one still appear through the outer left join with the
		// fallback supplier text.
		Object[] aSpNewOrderDataType1ParamArray = { aPharmID,
				cSpGetLastDelItemGeneral };

		DatabaseConnector.executeSQL(String.format(
				cDropTmpSpNewOrderDataType1IfExists, aPharmID), aOrder
				.getConnection());
		DatabaseConnector.executeSQL(String.format(
				cCreateTmpSpNewOrderDataType1, aPharmID), aOrder
				.getConnection());
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType1,
				aSpNewOrderDataType1ParamArray), aOrder.getConnection());
	}

}
