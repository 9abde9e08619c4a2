package dortetor.controller;

import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

/**
 * This class includes logic for order functions.
 *
 */
public class OrderController {

    /**
     * Fills temp table TmpSpNewOrderDataType4_<PharmID> with the denied articles of the pharmacy
     * for the order period, together with their reserves and prices.
     */
    public static void genOrderDataType4DataSet(Order aOrder, int aPharmID) {
        String cSql, cCreateTmpTbl;
        
        prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);
        
        String cGenSpNewOrderDataType4 = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType4_%1$s;";
        cCreateTmpTbl = "CREATE TEMPORARY TABLE TmpSpNewOrderDataType4_%1$s ( \n" +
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
        cSql = "insert into TmpSpNewOrderDataType4_%8$s \n" +
                "select \n" +
                "	 spr1.ARTICLE_ID, \n" +
                "	 (spr1.TOTAL_QUANTITY * spr2.ATOMIC_FACTOR) QUANTITY_SOLD, \n" +
                "	 spr1.ARTICLE_GROUP_ID, \n" +
                "	 spr2.ARTICLE_NAME, \n" +
                "	 spr1.ARTICLE_CYR_NAME, \n" +
                String.format("spr2.%1$sMIN_RESERVE_MEASURE_ID, \n", aOrder.getDeliveryTypeID() == 2 ? "NZOK_" : "") +
                String.format("spr2.%1$sMIN_RESERVE, \n", aOrder.getDeliveryTypeID() == 2 ? "NZOK_" : "") +
                String.format("spr2.%1$sMAX_RESERVE, \n", aOrder.getDeliveryTypeID() == 2 ? "NZOK_" : "") +
                "	 spr2.ARTICLE_GENERICA, \n" +
                "  spr2.AARTICLE_IS_DRUG, \n" +
                "  spr2.ARTICLE_ACTIVE_QUANTITY, \n" +
                "	 spr1.ARTICLE_NZOK_CODE, \n" +
                "	 spr2.ARTICLE_NZOK_IS_ACTIVE, \n" +
                "	 spr2.ARTICLE_NZOK_IS_FREE, \n" +
                "	 spr2.ATOMIC_MEASURE_ID, \n" +
                "	 spr2.ATOMIC_FACTOR, \n" +
                "  spr2.AUTO_DELIVERY_MEASURE_ID, \n" +
                "	 spr2.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
                "	 spr2.AUTO_DELIVERY_MEASURE_NAME, \n" +
                "  0 QUANTITY_LEFT, \n" +
                "	 (spr1.TOTAL_QUANTITY * spr2.ATOMIC_FACTOR) QUANTITY_ORDERED, \n" +
                "	 %1$s  as DELIVERY_PRICE, \n" +
                "  %2$s  as BUY_PRICE, \n" +
                "	 %3$s as SUPPLIER_NAME, \n" +
                "  %4$s as SUPPLIER_ID \n" +
                "	from \n" +
                "	( \n" +
                "	SELECT \n" +
                "	  D.ARTICLE_ID, \n" +
                "	  SUM(D.DENIED_QUANTITY) TOTAL_QUANTITY, \n" +
                "	  A.`CYR_NAME` ARTICLE_CYR_NAME, \n" +
                "	  A.`GROUP_ID` ARTICLE_GROUP_ID, \n" +
                "	  AN.`NZOK_CODE` ARTICLE_NZOK_CODE, \n" +
                "	  MN.NAME MEASURE_NAME, \n" +
                "	  SP.BUY_PRICE_STAT LAST_BUY_PRICE \n" +
                "	FROM DENIAL D \n" +
                "	  INNER JOIN ARTICLE A ON (A.`ID` = D.`ARTICLE_ID`) \n" +
                "	  LEFT OUTER JOIN ARTICLE_NZOK AN ON (AN.`ID` = A.`ID`) \n" +
                "	  LEFT OUTER JOIN MEASURE M ON (M.ARTICLE_ID = A.ID) AND (M.FACTOR = 1) \n" +
                "	  LEFT OUTER JOIN MEASURE_NAME MN ON (MN.ID = M.MEASURE_NAME_ID) \n" +
                "	  LEFT OUTER JOIN ( \n" +
                "	    SELECT D1.BUY_PRICE_STAT, D1.`ARTICLE_ID` \n" +
                "	      FROM DENIAL D1 \n" +
                "	    WHERE (D1.`PHARM_ID` = %8$s) AND \n" +
                "       (D1.DEL_TYPE_ID = %5$s) AND \n" +
                "	      (D1.DENIAL_DATE BETWEEN '%9$s' AND '%10$s') \n" +
                "	    ORDER BY D1.DENIAL_DATE DESC LIMIT 1 \n" +
                "	  ) SP ON (SP.ARTICLE_ID = A.`ID`) \n" +
                "	WHERE \n" +
                "	   (D.`PHARM_ID` = %8$s) \n" +
                "	   AND (D.DENIAL_DATE BETWEEN '%9$s' AND '%10$s') \n" +
                "	 AND (D.DEL_TYPE_ID = %5$s) \n" +
                "	 %6$s \n" +
                "  %11$s \n" +
                "	     AND   (A.IS_SALABLE = 'T') \n" +
                "	GROUP BY D.ARTICLE_ID \n" +
                "	) spr1 \n" +
                "	left outer join TmpSpNewOrderArtInfo%8$s spr2 on (spr2.ARTICLE_ID = spr1.ARTICLE_ID) \n" +
                "	%7$s ";

        Object[] args = 								 {
                aOrder.isUseBestPrices() ? "spr3.SupplierUnitPrice" : "0", 
                aOrder.isUseBestPrices() ? "spr3.BuyPrice" : "spr1.LAST_BUY_PRICE",
                aOrder.isUseBestPrices() ? "spr3.SupplierName" : "''",
                aOrder.isUseBestPrices() ? "spr3.SupplierID" : "0",
                aOrder.getDeliveryTypeID()+"",
                "",
                aOrder.isUseBestPrices() ? String.format("join (%1$s) spr3 on (spr3.ArticleID = spr1.ARTICLE_ID) ", getGetLastDelItemGeneralSql(aOrder, aPharmID, -1)) : "",
                aPharmID+"",
                DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate())+" "+DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()),
                DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate())+" "+DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime()),
                ""
              };

        DatabaseConnector.executeSQL(String.format(cGenSpNewOrderDataType4, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTmpTbl, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cSql, args), aOrder.getConnection());
    }

    /**
     * Fills temp table TmpDummySpNewOrderDataType1_<PharmID> with the articles ordered by other
     * pharmacies in the same order and adds them to TmpSpNewOrderDataType1_<PharmID>.
     * 
     */
    private static void genDummyItemsOrderDataType1DataSet(Order aOrder, int aPharmID) {
        String cSql;
        /* Caution, temporary table TmpSpNewOrderArtInfo<PharmID> must exist! 
         * You must call function prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID)
         */
        String cGenDummyItemsTmpTbl = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType1_%1$s;";

        String cCreateDummyItemsOrderTmpTbl = "create temporary table TmpDummySpNewOrderDataType1_%1$s ( \n" +
                "  ARTICLE_ID int, \n" +
                "  GROUP_ID int, \n" +
                "  NAME varchar(100), \n" +
                "  CYR_NAME varchar(100), \n" +
                "  NZOK_CODE  varchar(5), \n" +
                "  RESERVE_MEASURE_ID int, \n" +
                "  ANZOK_MIN_RESERVE_MEASURE_ID int, \n" +
                "  GENERICA varchar(100), \n" +
                "  ACTIVE_QUANTITY varchar(50), \n" +
                "  ARTICLE_NZOK_IS_FREE  char(1), \n" +
                "  QUANTITY_MIN_RESERVE int, \n" +
                "  QUANTITY_MAX_RESERVE int, \n" +
                "  ATOMIC_MEASURE_ID int, \n" +
                "  ATOMIC_FACTOR int, \n" +
                "  AUTO_DELIVERY_MEASURE_ID int, \n" +
                "  AUTO_DELIVERY_MEASURE_FACTOR int, \n" +
                "  AUTO_DELIVERY_MEASURE_NAME varchar(100), \n" +
                "  QUANTITY_LEFT int, \n" +
                "  QUANTITY_SOLD int, \n" +
                "  ARTICLE_NZOK_IS_ACTIVE char(1), \n" +
                "  ARTICLE_IS_DRUG char(1), \n" +
                "  primary key(article_id));";

        cSql = "insert into TmpDummySpNewOrderDataType1_%1$s \n" +
                "SELECT \n" +
                "  SP.ARTICLE_ID, \n" +
                "  SP.ARTICLE_GROUP_ID, \n" +
                "  SP.ARTICLE_NAME, \n" +
                "  SP.ARTICLE_CYR_NAME, \n" +
                "  SP.ARTICLE_NZOK_NZOK_CODE, \n" +
                "  SP.MIN_RESERVE_MEASURE_ID, \n" +
                "  SP.NZOK_MIN_RESERVE_MEASURE_ID, \n" +
                "  SP.ARTICLE_GENERICA, \n" +
                "  SP.ARTICLE_ACTIVE_QUANTITY, \n" +
                "  SP.ARTICLE_NZOK_IS_FREE, \n" +
                "%2$s \n" +
                "  SP.ATOMIC_MEASURE_ID, \n" +
                "  SP.ATOMIC_FACTOR, \n" +
                "  SP.AUTO_DELIVERY_MEASURE_ID, \n" +
                "  SP.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
                "  SP.AUTO_DELIVERY_MEASURE_NAME, \n" +
                "  SP.QUANTITY_LEFT, \n" +
                "  0 /*NULL*/ as QUANTITY_SOLD \n" +
                "FROM \n" +
                "(select \n" +
                "  distinct(doic.ARTICLE_ID) ARTICLE_ID \n" +
                "from delivery_order_item_central doic \n" +
                "left outer join \n" +
                "(select \n" +
                "  distinct(doic1.article_id) article_id \n" +
                " from delivery_order_item_central doic1 \n" +
                " where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = "+aOrder.getID()+") \n" +
                ") sp2 on (sp2.article_id = doic.article_id) \n" +
                "where (doic.delivery_order_id = "+aOrder.getID()+") " +
                "and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) \n" +
                ") sp1 \n" +
                "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) \n" +
                "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ \n" +
                "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) \n" +
                "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";

        // Reserves are converted from the reserve measure to the atomic measure
        String aMinMaxReserveFields;
        if (aOrder.getDeliveryTypeID() == 1)
            aMinMaxReserveFields = "  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n" +
                                   " coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), ";
        else
            aMinMaxReserveFields = "  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n" +
                                   " coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),";

        Object[] args = { aPharmID+"", aMinMaxReserveFields };

        DatabaseConnector.executeSQL(String.format(cGenDummyItemsTmpTbl, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateDummyItemsOrderTmpTbl, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cSql, args), aOrder.getConnection());

        cSql = "insert into TmpSpNewOrderDataType1_%1$s \n" +
                "select \n" +
                "  TP1.ARTICLE_ID, \n" +
                "  0 as QUANTITY_SOLD, \n" +
                "  TP1.GROUP_ID, \n" +
                "  TP1.NAME, \n" +
                "  TP1.CYR_NAME, \n" +
                (aOrder.getDeliveryTypeID() == 1 ? "  TP1.RESERVE_MEASURE_ID, \n  TP1.QUANTITY_MIN_RESERVE, \n  TP1.QUANTITY_MAX_RESERVE, \n" : "  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, \n  TP1.QUANTITY_MIN_RESERVE, \n  TP1.QUANTITY_MAX_RESERVE, \n") +
                "  TP1.GENERICA, \n" +
                "  TP1.ARTICLE_IS_DRUG, \n" +
                "  TP1.ACTIVE_QUANTITY, \n" +
                "  TP1.NZOK_CODE, \n" +
                "  TP1.ARTICLE_NZOK_IS_ACTIVE, \n" +
                "  TP1.ARTICLE_NZOK_IS_FREE, \n" +
                "  TP1.ATOMIC_MEASURE_ID, \n" +
                "  TP1.ATOMIC_FACTOR, \n" +
                "  TP1.AUTO_DELIVERY_MEASURE_ID, \n" +
                "  TP1.AUTO_DELIVERY_MEASURE_FACTOR, \n" +
                "  TP1.AUTO_DELIVERY_MEASURE_NAME, \n" +
                "  TP1.QUANTITY_LEFT, \n" +
                "  0 QUANTITY_ORDERED, \n" +
                "  spr1.DeliveryPrice, \n" +
                "  spr1.BuyPrice, \n" +
                "  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, \n" +
                "  spr1.SupplierID \n" +
                "from TmpDummySpNewOrderDataType1_%1$s tp1 \n" +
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
                ") spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n";
        Object[] args1 = { aPharmID+"", getGetLastDelItemGeneralSql(aOrder, aPharmID, -1) };

        DatabaseConnector.executeSQL(String.format(cSql, args1), aOrder.getConnection());
    }
}
