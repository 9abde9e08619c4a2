package dortetor.controller;
import java.util.ArrayList;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;

public class OrderController {

	/**
	 * Adds to this pharmacy's type 4 data set a row for each article other pharmacies hold in the
	 * saved order, with quantities sold and ordered at 0. The order must already have its ID and
	 * items.
	 */
	private static void genDummyItemsOrderDataType4DataSet(Order aOrder, int aPharmID) {
		String cDropIfExistsTmpDummySpNewOrderDataType4 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType4_%1$s;";
		String cCreateTmpDummySpNewOrderDataType4 = "create temporary table TmpDummySpNewOrderDataType4_%1$s ( \n"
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
				+ "  QUANTITY_SOLD int, \n"
				+ "  ARTICLE_NZOK_IS_ACTIVE char(1), \n"
				+ "  ARTICLE_IS_DRUG char(1), \n"
				+ "  primary key(article_id));";		
		
		// Selects the articles that other pharmacies already have as items of this order but this
		// pharmacy does not: the left join on sp2 keeps only rows with no match for aPharmID.
		// TmpSpNewOrderArtInfo<pharmID> must already exist on the same connection.
		String cInsertTmpDummySpNewOrderDataType4 = "insert into TmpDummySpNewOrderDataType4_%1$s \n"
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
				+ "  0 /*NULL*/ as QUANTITY_SOLD, \n"
				+ "  SP.ARTICLE_NZOK_IS_ACTIVE, \n"
				+ "  SP.AARTICLE_IS_DRUG \n"
				+ "FROM \n"
				+ "(select \n"
				+ "  distinct(doic.ARTICLE_ID) ARTICLE_ID \n"
				+ "from delivery_order_item_central doic \n"
				+ "left outer join \n"
				+ "(select \n"
				+ "  distinct(doic1.article_id) article_id \n"
				+ " from delivery_order_item_central doic1 \n"
                                + " where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = "+ aOrder.getID() +") \n"
				+ ") sp2 on (sp2.article_id = doic.article_id) \n"
				+ "where (doic.delivery_order_id = "+ aOrder.getID() +") and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) \n"
				+ ") sp1 \n"
				+ "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) \n"
				+ "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ \n"
				+ "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) \n"
				+ "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";

		// Converts reserves from their own measure to atomic units, e.g. a min reserve of 2 in a
		// measure with factor 10 and atomic factor 30 gives 2 / 10 * 30 = 6. A missing NZOK
		// measure comes from the outer join as NULL and becomes 0. Both branches must end with a
		// comma because the column list continues after %2$s.
		String aMinMaxReserveFields
				= aOrder.getDeliveryTypeID() == 1
				? "  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), "
				: "  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),";

		Object[] insertArgs = {aPharmID + "", aMinMaxReserveFields};

		// The table is per connection and suffixed with the pharmacy ID. Dropping it first lets
		// the method run again on the same connection.
		DatabaseConnector.executeSQL(
					String.format(cDropIfExistsTmpDummySpNewOrderDataType4, aPharmID),
					aOrder.getConnection());
		DatabaseConnector.executeSQL(
					String.format(cCreateTmpDummySpNewOrderDataType4, aPharmID),
					aOrder.getConnection());		
		// razmqrzenite tablici se zapylvat s danni-te
		DatabaseConnector.executeSQL(
				String.format(cInsertTmpDummySpNewOrderDataType4, insertArgs),
				aOrder.getConnection());		
		
		
		// The insert has no column list, so the select order must match
		// TmpSpNewOrderDataType4_<pharmID>, which must already exist. The two branches differ only
		// in the reserve measure ID. Articles with no matching delivery keep NULL prices and get
		// the placeholder supplier name.
		String cSpNewOrderDataType4 = "insert into TmpSpNewOrderDataType4_%1$s \n"
				+ "select \n"
				+ "  TP1.ARTICLE_ID, \n"
				+ "  0 as QUANTITY_SOLD, \n"
				+ "  TP1.GROUP_ID, \n"
				+ "  TP1.NAME, \n"
				+ "  TP1.CYR_NAME, \n"
				+ ((aOrder.getDeliveryTypeID() == 1) ?
					"  TP1.RESERVE_MEASURE_ID, \n"
				+   "  TP1.QUANTITY_MIN_RESERVE, \n"
				+  "  TP1.QUANTITY_MAX_RESERVE, \n" 
					: 
					"  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, \n"
				+   "  TP1.QUANTITY_MIN_RESERVE, \n"
				+  "  TP1.QUANTITY_MAX_RESERVE, \n"
				)
				+ "  TP1.GENERICA, \n"
				+ "  TP1.ARTICLE_IS_DRUG, \n"
				+ "  TP1.ACTIVE_QUANTITY, \n"
				+ "  TP1.NZOK_CODE, \n"
				+ "  TP1.ARTICLE_NZOK_IS_ACTIVE, \n"
				+ "  TP1.ARTICLE_NZOK_IS_FREE, \n"
				+ "  TP1.ATOMIC_MEASURE_ID, \n"
				+ "  TP1.ATOMIC_FACTOR, \n"
				+ "  TP1.AUTO_DELIVERY_MEASURE_ID, \n"
				+ "  TP1.AUTO_DELIVERY_MEASURE_FACTOR, \n"
				+ "  TP1.AUTO_DELIVERY_MEASURE_NAME, \n"
				+ "  TP1.QUANTITY_LEFT, \n"
				+ "  0 QUANTITY_ORDERED, \n"
				+ "  spr1.DeliveryPrice, \n"
				+ "  spr1.BuyPrice, \n"
				+ "  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n"					
				+ "  spr1.SupplierID \n"									
				+ "from TmpDummySpNewOrderDataType4_%1$s tp1 \n"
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
				+ ") spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n";
		
		// Spliced in as %2$s. It must expose a DeliveryItemID column for the join on Spr.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		Object[] selectArgs = {aPharmID, cSpGetLastDelItemGeneral};
		DatabaseConnector.executeSQL(
					String.format(cSpNewOrderDataType4, selectArgs),
					aOrder.getConnection());
	}

	/**
	 * Keeps only non-blank tokens, parsed as ints, e.g. " 3, ,5," gives "3,5". Empty input gives
	 * "". A non-numeric token throws NumberFormatException.
	 */
	private static String toIdList(String aIDs) {
		StringBuilder sb = new StringBuilder();
		for (String idStr : aIDs.split(",")) {
			if (!idStr.trim().isEmpty()) {
				sb.append(sb.length() > 0 ? "," : "").append(Integer.parseInt(idStr.trim()));
			}
		}
		return sb.toString();
	}

	private static boolean isPartOfAnArray(int aInt, String[] aStrArray) {
		boolean aRes = false;
		for (String idStr : aStrArray) {
			// A non-numeric entry throws NumberFormatException. An empty array gives false.
			if (Integer.parseInt(idStr) == aInt) {
				aRes = true;
				break;
			}
		}
		return aRes;
	}

	private static ArrayList<Pharmacy> getSelectedPharmacyList(ArrayList<Pharmacy> aPharmacyList, String[] aPharmacyIDs) {
		ArrayList<Pharmacy> aSelected = new ArrayList<>(); // {-1} ili -1 ili 2, 3
		for (Pharmacy ph : aPharmacyList) {
			// && binds tighter than ||: a lone "-1" selects every pharmacy. The result follows the
			// order of aPharmacyList, not of the IDs.
			if ((aPharmacyIDs.length == 1) && (aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)) {
				aSelected.add(ph);
			}
		}
		return aSelected;
	}
	
	public static ArrayList<Pharmacy> getSelectedPharmacies(Order aOrder) {
		String[] aPharmacyIDs = aOrder.getSelectedPharmacies().split(",");
		// "".split(",") yields {""}, so an empty selection becomes {"-1"}, meaning all pharmacies.
		if ((aPharmacyIDs.length == 0) || ((aPharmacyIDs.length == 1) & aPharmacyIDs[0].equals(""))) {
			aPharmacyIDs = new String[]{"-1"};
		}		
		ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(), aPharmacyIDs);
		return aSelectedPharmacyList;		
	}	
	
	/**
	 * Order types other than 1 to 4 do nothing.
	 */
	public static void genOrderDataTypeXTempDataSet(Order aOrder, int aPharmID) {
		switch (aOrder.getOrderType()) {
			case 1: {
				genOrderDataType1DataSet(aOrder, aPharmID);
				break;
			}
			case 2: {
				genOrderDataType2DataSet(aOrder, aPharmID);
				break;
			}
			case 3: {
				genOrderDataType3DataSet(aOrder, aPharmID);
				break;
			}	
			case 4: {
				genOrderDataType4DataSet(aOrder, aPharmID);
				break;
			}			
				
		}

	}
	
	public static void getDummyItemsForDataTypeXTempDataSet(Order aOrder, int aPharmID) {
		switch (aOrder.getOrderType()) {
			case 1: {
				genDummyItemsOrderDataType1DataSet(aOrder, aPharmID);
				break;
			}
			case 2: {
				genDummyItemsOrderDataType2DataSet(aOrder, aPharmID);
				break;
			}
			case 3: {
				genDummyItemsOrderDataType3DataSet(aOrder, aPharmID);
				break;
			}	
			case 4: {
				genDummyItemsOrderDataType4DataSet(aOrder, aPharmID);
				break;
			}			
				
		}

	}	
	
	/**
	 * Returns "" for an unknown order type. The %1$s placeholder takes the pharmacy ID and must
	 * match the temp table names the generators create.
	 */
	public static String getObjectTempTableName(Order aOrder) {
		String aRes = "";
		switch (aOrder.getOrderType()) {
			case 1: {
				aRes = "TmpSpNewOrderDataType1_%1$s";
				break;
			}
			case 2: {
				aRes = "TmpSpNewOrderDataType2_%1$s";
				break;
			}
			case 3: {
				aRes = "TmpSpNewOrderDataType3_%1$s";
				break;
			}	
			case 4: {
				aRes = "TmpSpNewOrderDataType4_%1$s";
				break;
			}			
		}
		return aRes;
	}
	
	/**
	 * Builds one SELECT per pharmacy joined by UNION ALL. Each branch lists the columns of every
	 * selected pharmacy, suffixed by its ID: real values for its own pharmacy and 0 for the rest.
	 * This keeps column count and order equal across branches. For pharmacies 2 and 3, branch 2
	 * has QUANTITY_LEFT2 from TP and QUANTITY_LEFT3 as 0. An empty list gives "".
	 */
	public static String getGeneralSQL(Order aOrder, ArrayList<Pharmacy> aSelected) {
		StringBuilder sb = new StringBuilder();
		String aTempTableName = getObjectTempTableName(aOrder);
		for (Pharmacy ph: aSelected) {	
			sb.append("SELECT \n"
				+ "  TP.ARTICLE_ID, \n" 
				+ "  TP.NZOK_CODE ARTICLE_NZOK_CODE, \n"
				+ "  TP.ARTICLE_NAME ARTICLE_NAME, \n"
				+ "  TP.ARTICLE_CYR_NAME ARTICLE_CYR_NAME, \n"
				+ "  AG.NAME ARTICLE_GROUP_NAME, \n"
				+ "  TP.ARTICLE_GENERICA ARTICLE_GENERICA, \n"
				+ "  TP.ARTICLE_ACTIVE_QUANTITY, \n"
				+ "  TP.ARTICLE_NZOK_IS_FREE, \n"
				+ "  TP.MIN_RESERVE, \n"
				+ "  TP.MAX_RESERVE, \n"
				+ "  TP.MIN_RESERVE_MEASURE_ID, \n"
				+ "  TP.ATOMIC_MEASURE_ID, \n"
				+ "  TP.ATOMIC_FACTOR, \n"
				+ "  TP.AUTO_DELIVERY_MEASURE_ID, \n"
				+ "  TP.AUTO_DELIVERY_MEASURE_FACTOR, \n"
				+ "  TP.AUTO_DELIVERY_MEASURE_NAME, \n");			
			StringBuilder sb1 = new StringBuilder();
			for (Pharmacy ph1: aSelected) {
				if (ph1.getID() == ph.getID()) {
					sb1.append(String.format("\n"
						+ "TP.QUANTITY_LEFT as QUANTITY_LEFT%1$s, \n"
						+ "TP.QUANTITY_SOLD as QUANTITY_SOLD%1$s, \n"
						+ "TP.QUANTITY_ORDERED as QUANTITY_ORDERED%1$s, \n"
						+ "TP.DELIVERY_PRICE as DELIVERY_PRICE%1$s, \n"
						+ "TP.BUY_PRICE as BUY_PRICE%1$s, \n"
						+ "TP.SUPPLIER_ID as SUPPLIER_ID%1$s,", ph1.getID() + ""));
				} else {
					sb1.append(String.format("\n"
						+ "0 as QUANTITY_LEFT%1$s, \n"
						+ "0 as QUANTITY_SOLD%1$s, \n"
						+ "0 as QUANTITY_ORDERED%1$s, \n"
						+ "0 as DELIVERY_PRICE%1$s, \n"
						+ "0 as BUY_PRICE%1$s, \n"
						+ "0 as SUPPLIER_ID%1$s,", ph1.getID() + ""));
				}
			}
			// Drops the trailing comma of the last per-pharmacy column.
			sb.append(sb1.toString().substring(0, sb1.toString().length() - 1) + " \n");
		
			sb.append(String.format("FROM %1$s TP \n"
				+ "INNER JOIN ARTICLE_GROUP AG ON (AG.ID = TP.ARTICLE_GROUP_ID) \n", String.format(aTempTableName, ph.getID() + "")));
			// No UNION ALL after the branch whose ID equals the last pharmacy's.
			if (ph.getID() != aSelected.get(aSelected.size() - 1).getID()) {			
				sb.append("UNION ALL \n");
			}
		}
		return sb.toString();
	}
	
	public static String getArticleGroupIDFilter(Order aOrder) {
		StringBuilder sb = new StringBuilder();
		// A "-1" anywhere in the group IDs turns the group filter off.
		sb.append(aOrder.getArticleGroupIDs().indexOf("-1") != -1 ? "" : toIdList(aOrder.getArticleGroupIDs()));
		return sb.toString();
	}
	
	public static String getArticleProducerIDFilter(Order aOrder) {
		// A producer ID below 0 means no producer filter.
		return aOrder.getProducerID() > -1 ? aOrder.getProducerID() + "" : "";
	}
	
	public static String getGeneralArticleFilter(Order aOrder) {
		StringBuilder sb = new StringBuilder();
		String aFilterStr = "";
		aFilterStr = getArticleGroupIDFilter(aOrder);
		if (!aFilterStr.equals("")) {
			sb.append(String.format(" (TP.`GROUP_ID` IN (%1$s)) ", aFilterStr));
		}
		aFilterStr = getArticleProducerIDFilter(aOrder);
		if (!aFilterStr.equals("")) {
			sb.append((sb.length() > 0) ? " AND " : "");
			sb.append(String.format(" (A.`PRODUCER_ID` IN (%1$s))", aFilterStr));
		}
		aFilterStr = (aOrder.isShowInactiveArticles()) ? "" : " (A.`IS_SALABLE`='T') ";
		if (!aFilterStr.equals("")) {
			sb.append((sb.length() > 0) ? " AND " : "");
			sb.append(aFilterStr);
		}		
		// every condition starts with a space, so WHERE and the join go in right after it
		if (sb.length() > 0) { sb.insert(1, "WHERE "); }
		// Inserted at the same position as WHERE, so the join ends up ahead of it, e.g. " INNER
		// JOIN ARTICLE A ON (...) WHERE  (A.`IS_SALABLE`='T') ". It is added only when a condition
		// refers to A.
		if (sb.toString().indexOf("(A.`") != -1) {
			sb.insert(1, " INNER JOIN ARTICLE A ON (A.`ID` = TP.`ARTICLE_ID`) ");
		}
		return sb.toString();
	}	

	public static void insertDelOrderEmptyMaster(Order aOrder, ArrayList<Pharmacy> aSelected) {
			// The next document number after the current highest, 1 on an empty table.
			int aOrderDocNo = Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(document_no), 0) + 1 from delivery_order_central; ", aOrder.getConnection()));
			DatabaseConnector.executeSQL(String.format("insert into delivery_order_central ( \n`SUPPLIER_ID`, `ORDER_TYPE_ID`,`DOCUMENT_NO`, `DOCUMENT_DATE`, `DEL_TYPE_ID`, `PHARM_IDS`) values (\n%1$d, %2$d, %3$d, CURRENT_TIMESTAMP, '%4$d', '%5$s');", aOrder.getSupplierID(), aOrder.getOrderType(), aOrderDocNo, aOrder.getDeliveryTypeID(), toIdList(aOrder.getSelectedPharmacies())), aOrder.getConnection());	
			// The order ID is read back as the highest ID. It must be set before items are
			// inserted, since every item row uses getID().
			aOrder.setID(Integer.parseInt(DatabaseConnector.getSQLValue("select max(id) from delivery_order_central;", aOrder.getConnection())));
	}	

	/**
	 * Creates the order header, then copies each pharmacy's temp table into the items under that
	 * pharmacy's ID, with NULL values stored as 0. The temp tables must have been built on the
	 * same connection.
	 */
	public static void insertGeneratedOrderData(Order aOrder, ArrayList<Pharmacy> aSelected) {
			int aOrderDocNo = Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(document_no), 0) + 1 from delivery_order_central; ", aOrder.getConnection()));
			DatabaseConnector.executeSQL(String.format("insert into delivery_order_central ( \n`SUPPLIER_ID`, `ORDER_TYPE_ID`,`DOCUMENT_NO`, `DOCUMENT_DATE`, `DEL_TYPE_ID`, `PHARM_IDS`) values (\n%1$d, %2$d, %3$d, CURRENT_TIMESTAMP, '%4$d', '%5$s');", aOrder.getSupplierID(), aOrder.getOrderType(), aOrderDocNo, aOrder.getDeliveryTypeID(), toIdList(aOrder.getSelectedPharmacies())), aOrder.getConnection());	
			aOrder.setID(Integer.parseInt(DatabaseConnector.getSQLValue("select max(id) from delivery_order_central;", aOrder.getConnection())));
			String aObjTempTableName = getObjectTempTableName(aOrder);
			String cInsertOrderData = "insert into delivery_order_item_central ( \n"
					+ "`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, \n"
					+ "`QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `PHARM_ID`, `SUPPLIER_ID`) \n"
					+ "SELECT %1$d, TP.`ARTICLE_ID`, coalesce(TP.`QUANTITY_ORDERED`, 0), coalesce(TP.`QUANTITY_SOLD`, 0), \n"
					+ "coalesce(TP.`QUANTITY_LEFT`, 0), coalesce(TP.`DELIVERY_PRICE`, 0), coalesce(TP.`BUY_PRICE`, 0), %2$d, coalesce(TP.`SUPPLIER_ID`, 0) FROM %3$s TP %4$s \n";
			for (Pharmacy aPharmacy : aSelected) {
				DatabaseConnector.executeSQL(String.format(cInsertOrderData,
						aOrder.getID(),
						aPharmacy.getID(),
						String.format(aObjTempTableName, aPharmacy.getID()),						
						getGeneralArticleFilter(aOrder)), aOrder.getConnection());	
			}
	}
	
	/**
	 * Same copy as insertGeneratedOrderData, but no header is created. aOrder must already carry
	 * the ID of a saved order.
	 */
	public static void insertGeneratedDummyOrderData(Order aOrder, ArrayList<Pharmacy> aSelected) {
			String aObjTempTableName = getObjectTempTableName(aOrder);
			String cInsertOrderData = "insert into delivery_order_item_central ( \n"
					+ "`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, \n"
					+ "`QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `PHARM_ID`, `SUPPLIER_ID`) \n"
					+ "SELECT %1$d, TP.`ARTICLE_ID`, coalesce(TP.`QUANTITY_ORDERED`, 0), coalesce(TP.`QUANTITY_SOLD`, 0), \n"
					+ "coalesce(TP.`QUANTITY_LEFT`, 0), coalesce(TP.`DELIVERY_PRICE`, 0), coalesce(TP.`BUY_PRICE`, 0), %2$d, coalesce(TP.`SUPPLIER_ID`, 0) FROM %3$s TP %4$s \n";
			for (Pharmacy aPharmacy : aSelected) {
				DatabaseConnector.executeSQL(String.format(cInsertOrderData,
						aOrder.getID(),
						aPharmacy.getID(),
						String.format(aObjTempTableName, aPharmacy.getID()),						
						getGeneralArticleFilter(aOrder)), aOrder.getConnection());	
			}
	}	
	
}
