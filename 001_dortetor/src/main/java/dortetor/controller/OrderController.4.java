package dortetor.controller;

import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderController {

	public static void genOrderDataType3DataSet(Order aOrder, int aPharmID) {
		
	    // #region Подготвяне на помощни таблици
	    
	    prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);
	    
	    prepareTmpInvCorDeltaQuantityForSoldItems(aOrder, aPharmID);
	    
	    prepareSpNewOrderInvDataTable(aOrder, aPharmID);
	    
	    // #endregion
	    
	    String cDropTmpSpNewOrderDataType3Temp = "DROP TEMPORARY TABLE IF EXISTS TmpTempSpNewOrderDataType3_%1$s;";
	    
	    String cCreateTmpSpNewOrderDataType3Temp = "CREATE TEMPORARY TABLE TmpTempSpNewOrderDataType3_%1$s ( \n" +
			"ARTICLE_ID int, \n" +
			"QUANTITY_SOLD int, \n" +
			"SALE_COR_QUANTITY int, \n" +
			"DELTA_QUANTITY int, \n" +
			"ARTICLE_GROUP_ID int, \n" +
			"ARTICLE_NAME varchar(100), \n" +
			"ARTICLE_CYR_NAME varchar(100), \n" +
			"MIN_RESERVE_MEASURE_ID int, \n" +
			"MIN_RESERVE int, \n" +
			"MAX_RESERVE int, \n" +
			"ARTICLE_GENERICA varchar(100), \n" +
			"AARTICLE_IS_DRUG char(1), \n" +
			"ARTICLE_ACTIVE_QUANTITY varchar(50), \n" +
			"ARTICLE_NZOK_NZOK_CODE varchar(5), \n" +
			"NZOK_MIN_RESERVE_MEASURE_ID int, \n" +
			"NZOK_MIN_RESERVE int, \n" +
			"NZOK_MAX_RESERVE int, \n" +
			"ARTICLE_NZOK_IS_ACTIVE char(1), \n" +
			"ARTICLE_NZOK_IS_FREE char(1), \n" +
			"ATOMIC_MEASURE_ID int, \n" +
			"ATOMIC_FACTOR int, \n" +
			"AUTO_DELIVERY_MEASURE_ID int, \n" +
			"AUTO_DELIVERY_MEASURE_FACTOR int, \n" +
			"AUTO_DELIVERY_MEASURE_NAME varchar(100), \n" +
			"QUANTITY_LEFT int, \n" +
			"primary key(article_id)" +
		");";
	    
	    String cInsertTmpSpNewOrderDataType3Temp = "insert into TmpTempSpNewOrderDataType3_%1$s \n" +
		"SELECT \n" +  
		"  TS1.ARTICLE_ID, \n" +
		"  TS1.QUANTITY_SOLD, \n" +
		"  TS1.SALE_COR_QUANTITY, \n" +
		"  COALESCE(SUM(TIC.DELTA_QUANTITY), 0) DELTA_QUANTITY, \n" +
		"  TSP.ARTICLE_GROUP_ID, \n" +
		"  TSP.ARTICLE_NAME, \n" +
		"  TSP.ARTICLE_CYR_NAME, \n" +
		"  TSP.MIN_RESERVE_MEASURE_ID, \n" +
		"  TSP.MIN_RESERVE, \n" +
		"  TSP.MAX_RESERVE, \n" +
		"  TSP.ARTICLE_GENERICA, \n" +
		"  TSP.AARTICLE_IS_DRUG, \n" +
		"  TSP.ARTICLE_ACTIVE_QUANTITY, \n" +
		"  TSP.ARTICLE_NZOK_NZOK_CODE, \n" +
		"  TSP.NZOK_MIN_RESERVE_MEASURE_ID, \n" +
		"  TSP.NZOK_MIN_RESERVE, \n" +
		"  TSP.NZOK_MAX_RESERVE, \n" +
		"  TSP.ARTICLE_NZOK_IS_ACTIVE, \n" +
		"  TSP.ARTICLE_NZOK_IS_FREE, \n" +
		"  TSP.ATOMIC_MEASURE_ID, \n" +
		"  TSP.ATOMIC_FACTOR, \n" +
		"  TSP.AUTO_DELIVERY_MEASURE_ID, \n" +
		"  TSP.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
		"  TSP.AUTO_DELIVERY_MEASURE_NAME, \n" +
		"  TSP.QUANTITY_LEFT \n" +
		" FROM (  SELECT \n" + 
		"    SI.ARTICLE_ID, \n" +
		"    COALESCE(SUM(SI.GIVEN_QUANTITY), 0) QUANTITY_SOLD, \n" +
		"    COALESCE(SUM(SCI.DELTA_QUANTITY), 0) SALE_COR_QUANTITY \n" +
		"  FROM SALE S \n" +
		"  INNER JOIN SALE_ITEM SI ON (SI.SALE_ID = S.ID) AND (SI.`PHARM_ID` = S.`PHARM_ID`) \n" +
		"  LEFT OUTER JOIN SALE_COR_ITEM SCI ON (SCI.SALE_ITEM_ID = SI.ID) AND (SCI.`PHARM_ID` = SI.`PHARM_ID`) \n" +
		"  INNER JOIN DELIVERY_ITEM DI ON (DI.ID = SI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = SI.`PHARM_ID`) \n" +
		"  INNER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n" +
		"WHERE \n" +
		"  (S.`PHARM_ID` = %1$s) AND \n" +
		"  (S.SALE_DATE BETWEEN '%2$s' AND '%3$s') \n" +
		"  AND (S.SALE_TYPE_ID = %4$s) \n" +
		" \n" +
		" %5$s \n" +
		"GROUP BY \n" +
		"  SI.ARTICLE_ID ) TS1 " + 
		"  LEFT OUTER JOIN TmpSpNewOrderArtInfo%1$s TSP ON (TSP.ARTICLE_ID = TS1.ARTICLE_ID) \n" +
		"  LEFT OUTER JOIN TmpInvCorDelQnt%1$s TIC ON (TIC.ARTICLE_ID = TS1.ARTICLE_ID) \n" +
		"  GROUP BY TS1.ARTICLE_ID";

		// optional filter by supplier
		String supplierCondition;
		if (aOrder.getSupplierID() > -1) {
			supplierCondition = " AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") ";
		} else {
			supplierCondition = "";
		}
		
		Object[] insertTmpSpNewOrderDataType3TempParams = new Object[] {
				aPharmID,
				DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()),
				DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime()), 
				aOrder.getDeliveryTypeID(),
				supplierCondition,
		};
	    
		DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderDataType3Temp, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderDataType3Temp, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderDataType3Temp, insertTmpSpNewOrderDataType3TempParams), aOrder.getConnection());
		
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		
		
		String cDropSpNewOrderDataType3 = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType3_%1$s;";
		
		String cCreateSpNewOrderDataType3 = "CREATE TEMPORARY TABLE TmpSpNewOrderDataType3_%1$s ( \n" +
			"ARTICLE_ID int, \n" +
			"QUANTITY_SOLD int, \n" +
			"ARTICLE_GROUP_ID int, \n" +
			"ARTICLE_NAME varchar(100), \n" +
			"ARTICLE_CYR_NAME varchar(100), \n" +
			"MIN_RESERVE_MEASURE_ID int, \n" +
			"MIN_RESERVE int, \n" +
			"MAX_RESERVE int, \n" +
			"ARTICLE_GENERICA varchar(100), \n" +
			"AARTICLE_IS_DRUG char(1), \n" +
			"ARTICLE_ACTIVE_QUANTITY varchar(50), \n" +
			"NZOK_CODE varchar(5), \n" +
			"ARTICLE_NZOK_IS_ACTIVE char(1), \n" +
			"ARTICLE_NZOK_IS_FREE char(1), \n" +
			"ATOMIC_MEASURE_ID int, \n" +
			"ATOMIC_FACTOR int, \n" +
			"AUTO_DELIVERY_MEASURE_ID int, \n" +
			"AUTO_DELIVERY_MEASURE_FACTOR int, \n" +
			"AUTO_DELIVERY_MEASURE_NAME varchar(100), \n" +
			"QUANTITY_LEFT int, \n" +
			"QUANTITY_ORDERED int, \n" +
			"DELIVERY_PRICE double precision, \n" +
			"BUY_PRICE double precision, \n" +
			"SUPPLIER_NAME varchar(100), \n" +
			"SUPPLIER_ID int, \n" +
			"primary key(article_id)" +
		");";
			
		String cInsertSpNewOrderDataType3 = "insert into TmpSpNewOrderDataType3_%1$s \n" +
		"SELECT \n" +
		"  TP.ARTICLE_ID, \n" +
		"  TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY QUANTITY_SOLD, \n" +
		"  TP.ARTICLE_GROUP_ID, \n" +
		"  TP.ARTICLE_NAME, \n" +
		"  TP.ARTICLE_CYR_NAME, \n";
		
		if (aOrder.getDeliveryTypeID() == 1) { 
		cInsertSpNewOrderDataType3 = cInsertSpNewOrderDataType3 + "  TP.MIN_RESERVE_MEASURE_ID, \n" +
		"  TP.MIN_RESERVE, \n" +
		"  TP.MAX_RESERVE, \n";
		} else {
		cInsertSpNewOrderDataType3 = cInsertSpNewOrderDataType3 + "  TP.NZOK_MIN_RESERVE_MEASURE_ID, \n" +
		"  TP.NZOK_MIN_RESERVE, \n" +
		"  TP.NZOK_MAX_RESERVE, \n";
		} // if
		cInsertSpNewOrderDataType3 = cInsertSpNewOrderDataType3 + "  TP.ARTICLE_GENERICA, \n" +
		"  TP.AARTICLE_IS_DRUG, \n" +
		"  TP.ARTICLE_ACTIVE_QUANTITY, \n" +
		"  TP.ARTICLE_NZOK_NZOK_CODE, \n" +
		"  TP.ARTICLE_NZOK_IS_ACTIVE, \n" +
		"  TP.ARTICLE_NZOK_IS_FREE, \n" +
		"  TP.ATOMIC_MEASURE_ID, \n" +
		"  TP.ATOMIC_FACTOR, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_ID, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_NAME, \n" +
		"  COALESCE(TP.QUANTITY_LEFT, 0), \n" +
		"  TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY - COALESCE(TP.QUANTITY_LEFT, 0) QUANTITY_ORDERED, \n" +
		"  spr1.DeliveryPrice, \n" +
		"  spr1.BuyPrice, \n" +
		"  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n" +
		"  spr1.SupplierID \n" +
		"FROM TmpTempSpNewOrderDataType3_%1$s TP \n" +
		"left outer join \n" +
		"( \n" +
		"SELECT \n" +
		"  DI.ID DeliveryItemID, \n" +
		"  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, \n" +
		"  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, \n" +
		"  DI.`ARTICLEID` ArticleID, \n" +
		"  S.`NAME` SupplierName, \n" +
		"  D.SUPPLIER_ID SupplierID \n" +
		"FROM DELIVERY_ITEM DI \n" +
		"  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n" +
		"  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) \n" +
		"  INNER JOIN \n" +
		"    ( \n" +  
		"        %2$s \n" +
		"    ) Spr on (Spr.DeliveryItemID = DI.`ID`) \n" +
		"  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) \n" +
		"WHERE \n" +
		"  (DI.`PHARM_ID` = %1$s) \n" +
		" \n" +
		"GROUP BY \n" +
		"  DI.ID, DI.SUPPLIER_UNIT_PRICE, \n" +
		"  DI.BUY_PRICE, D.DEL_DATE \n" +
		"ORDER BY \n" +
		"  D.DEL_DATE DESC, DI.ID DESC \n" +
		") spr1 on (spr1.ARTICLEID = tp.`ARTICLE_ID`) \n" +
		"WHERE (TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY - COALESCE(TP.QUANTITY_LEFT, 0) > 0) \n" +
		" UNION ALL \n" +
		"SELECT \n" +
		"  TP.ARTICLE_ID, \n" +
		"  - TP.GIVEN_QUANTITY QUANTITY_SOLD, \n" +
		"  TP.ARTICLE_GROUP_ID, \n" +
		"  TP.ARTICLE_NAME, \n" +
		"  TP.ARTICLE_CYR_NAME, \n" +
		"  NULL, -- TP.MIN_RESERVE_MEASURE_ID, \n" +
		"  NULL, -- TP.MIN_RESERVE, \n" +
		"  NULL, -- TP.MAX_RESERVE, \n" +
		"  TP.ARTICLE_GENERICA, \n" +
		"  TP.AARTICLE_IS_DRUG, \n" +
		"  TP.ARTICLE_ACTIVE_QUANTITY, \n" +
		"  TP.ARTICLE_NZOK_NZOK_CODE, \n" +
		"  TP.ARTICLE_NZOK_IS_ACTIVE, \n" +
		"  TP.ARTICLE_NZOK_IS_FREE, \n" +
		"  TP.ATOMIC_MEASURE_ID, \n" +
		"  TP.ATOMIC_FACTOR, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_ID, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
		"  TP.AUTO_DELIVERY_MEASURE_NAME, \n" +
		"  COALESCE(TP.QUANTITY_LEFT, 0), \n" +
		"  - TP.GIVEN_QUANTITY - COALESCE(TP.QUANTITY_LEFT, 0) QUANTITY_ORDERED, \n" +
		"  spr1.DeliveryPrice, \n" +
		"  spr1.BuyPrice, \n" +
		"  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n" +
		"  spr1.SupplierID \n" +
		"FROM TmpSpNewOrderInvDataTable%1$s TP \n" +
		"left outer join \n" +
		"( \n" +
		"SELECT \n" +
		"  DI.ID DeliveryItemID, \n" +
		"  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, \n" +
		"  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, \n" +
		"  DI.`ARTICLEID` ArticleID, \n" +
		"  S.`NAME` SupplierName, \n" +
		"  D.`SUPPLIER_ID` SupplierID \n" +
		"FROM DELIVERY_ITEM DI \n" +
		"  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n" +
		"  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) \n" +
		"  INNER JOIN \n" +
		"    ( \n" +  
		"        %2$s \n" +
		"    ) Spr on (Spr.DeliveryItemID = DI.`ID`) \n" +
		"  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) \n" +
		"WHERE \n" +
		"  (DI.`PHARM_ID` = %1$s) \n" +
		" \n" +
		"GROUP BY \n" +
		"  DI.ID, DI.SUPPLIER_UNIT_PRICE, \n" +
		"  DI.BUY_PRICE, D.DEL_DATE \n" +
		"ORDER BY \n" +
		"  D.DEL_DATE DESC, DI.ID DESC \n" +
		") spr1 on (spr1.ARTICLEID = tp.`ARTICLE_ID`) \n" +
		"WHERE (- TP.GIVEN_QUANTITY - COALESCE(TP.QUANTITY_LEFT, 0) > 0) ";
		
		// #region Execute SQL
		
		Object[] spNewOrderDataType3Params = new Object[] { aPharmID, cSpGetLastDelItemGeneral };
		
		DatabaseConnector.executeSQL(String.format(cDropSpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cCreateSpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertSpNewOrderDataType3, spNewOrderDataType3Params), aOrder.getConnection());
		
		// #endregion
		
	}

}
