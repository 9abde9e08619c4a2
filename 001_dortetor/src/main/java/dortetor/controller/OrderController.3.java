package dortetor.controller;

import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderController {

    /**
     * Builds the temporary tables for the type 2 order data set and fills them
     * from the sales, inventory corrections and last deliveries of the pharmacy.
     */
    public static void genOrderDataType2DataSet(Order aOrder, int aPharmID) {
      prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);      
      prepareTmpInvCorDeltaQuantityForSoldItems(aOrder, aPharmID);
      prepareSpNewOrderInvDataTable(aOrder, aPharmID);      
      
      String cDropTmpSpNewOrderDataType2Temp = "DROP TEMPORARY TABLE IF EXISTS TmpTempSpNewOrderDataType2_%1$s;";
      String cCreateTmpSpNewOrderDataType2Temp = 
          "CREATE TEMPORARY TABLE TmpTempSpNewOrderDataType2_%1$s ( \n" + 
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
          "QUANTITY_LEFT int, \nprimary" + " key(article_id));";
      
      String cInsertTmpSpNewOrderDataType2Temp = 
          "insert into TmpTempSpNewOrderDataType2_%1$s \n" + 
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
          "FROM \n" + 
          "( \n" + 
          "SELECT \n" + 
          "  SI.ARTICLE_ID, \n" + 
          "  COALESCE(SUM(SI.GIVEN_QUANTITY), 0) QUANTITY_SOLD, \n" + 
          "  COALESCE(SUM(SCI.DELTA_QUANTITY), 0) SALE_COR_QUANTITY \n" + 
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
          "GROUP BY TS1.ARTICLE_ID \n";
      
      Object cMainSelectArgs[] = new Object[] { 
           aPharmID, 
          DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()), 
          DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime()), 
        aOrder.getDeliveryTypeID(),
        (aOrder.getSupplierID() > -1) ? 
        " AND (D.SUPPLIER_ID = " +  aOrder.getSupplierID() + ") " : "" 
      };
      
      DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderDataType2Temp, aPharmID), aOrder.getConnection());
      DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderDataType2Temp, aPharmID), aOrder.getConnection());      
      
      DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderDataType2Temp, cMainSelectArgs), aOrder.getConnection());
      
      String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);

      String cDropSpNewOrderDataType2 = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType2_%1$s;";
      String cCreateSpNewOrderDataType2 = 
          "CREATE TEMPORARY TABLE TmpSpNewOrderDataType2_%1$s ( \n" + 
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
          "primary key(article_id));";
      String cInsertSpNewOrderDataType2 = 
          "insert into TmpSpNewOrderDataType2_%1$s \n" + 
          "SELECT \n" + 
          "  TP.ARTICLE_ID, \n" + 
          "  TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY QUANTITY_SOLD, \n" + 
          "  TP.ARTICLE_GROUP_ID, \n" + 
          "  TP.ARTICLE_NAME, \n" + 
          "  TP.ARTICLE_CYR_NAME, \n" + 
          
          (aOrder.getDeliveryTypeID() == 1 ? 
          "  TP.MIN_RESERVE_MEASURE_ID, \n" + 
          "  TP.MIN_RESERVE, \n" + 
          "  TP.MAX_RESERVE, \n" : 
          "  TP.NZOK_MIN_RESERVE_MEASURE_ID, \n" + 
          "  TP.NZOK_MIN_RESERVE, \n" + 
          "  TP.NZOK_MAX_RESERVE, \n") + 
          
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
          "  TP.QUANTITY_LEFT, \n" + 
          "  TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY QUANTITY_ORDERED, \n" + 
          "  spr1.DeliveryPrice, \n" + 
          "  spr1.BuyPrice, \n" + 
          "  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n" + 
          "  spr1.SupplierID \n" + 
          "FROM TmpTempSpNewOrderDataType2_%1$s TP \n" + 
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
          "WHERE ((TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY) > 0) \n" + 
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
          "  TP.QUANTITY_LEFT, \n" + 
          "  - TP.GIVEN_QUANTITY QUANTITY_ORDERED, \n" + 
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
          "WHERE ((- TP.GIVEN_QUANTITY) > 0) ";
      
      DatabaseConnector.executeSQL(String.format(cDropSpNewOrderDataType2, aPharmID), aOrder.getConnection());
      DatabaseConnector.executeSQL(String.format(cCreateSpNewOrderDataType2, aPharmID), aOrder.getConnection());      
      
      Object cInsertSpNewOrderDataType2Args[] = new Object[] { 
        aPharmID,
        cSpGetLastDelItemGeneral};
            
      DatabaseConnector.executeSQL(String.format(cInsertSpNewOrderDataType2, cInsertSpNewOrderDataType2Args), aOrder.getConnection());
    }

}
