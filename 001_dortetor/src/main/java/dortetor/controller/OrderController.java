package dortetor.controller;
import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderController {

    public static void prepareTmpInvCorDeltaQuantityForSoldItems(Order aOrder, int aPharmID) {
        String cDropTmpInvCorDeltaQuantityIfExists
                = "DROP TEMPORARY TABLE IF EXISTS TmpInvCorDelQnt%1$s;";

        String cCreateTmpInvCorDeltaQuantity
                = "CREATE TEMPORARY TABLE TmpInvCorDelQnt%1$s ( \n"
                + "ARTICLE_ID int, \n"
                + " DELTA_QUANTITY int, \n"
                + " primary key(article_id));";

        String cTmpInvCorDeltaQuantityForSoldItems
                = "insert into TmpInvCorDelQnt%1$s \n"
                + "SELECT \n"
                + "  DI.`ARTICLEID` ARTICLE_ID, \n"
                + "  SUM(ICI.QUANTITY) DELTA_QUANTITY \n"
                + "FROM INV_COR_ITEM ICI \n"
                + "  INNER JOIN INV_COR IC ON (IC.ID = ICI.INV_COR_ID) AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) \n"
                + "  INNER JOIN DELIVERY_ITEM DI ON (DI.ID = ICI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = ICI.`PHARM_ID`) \n"
                + "  INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) \n"
                + "  INNER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n"
                + "   WHERE \n"
                + "      (IC.`PHARM_ID` = %1$s) AND \n"
                + "      IC.DOCUMENT_DATE BETWEEN '%2$s' AND '%3$s' \n"
                + "   AND IC.DOCUMENT_TYPE_ID IN (3, 4, 7, 8, 10, 11) \n"
                + "  %4$s \n"
                + "  %5$s \n"
                + "group by DI.`ARTICLEID` ";

        String aDateTimeMinValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate())
                + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime());
        String aDateTimeMaxValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate())
                + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime());
        String aDelTypeFilterStr = " AND " + ((aOrder.getDeliveryTypeID() == 1) ? "(D.DEL_TYPE_ID IN (1, 3)) " : "(D.DEL_TYPE_ID = 2)");
        String aSupplierIDFilterStr = aOrder.getSupplierID() > -1 ? " AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") " : "";

        Object[] args = {aPharmID,
            aDateTimeMinValue,
            aDateTimeMaxValue,
            aDelTypeFilterStr,
            aSupplierIDFilterStr
        };

        DatabaseConnector.executeSQL(String.format(cDropTmpInvCorDeltaQuantityIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTmpInvCorDeltaQuantity, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cTmpInvCorDeltaQuantityForSoldItems, args), aOrder.getConnection());

    }

    public static void prepareSpNewOrderArtInfoTmpTable(Order aOrder, int aPharmID) {
        String cDropTableNewArtInfoIfExists = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderArtInfo%1$s;";
        String cCreateTableNewArtInfo
                = "CREATE TEMPORARY TABLE TmpSpNewOrderArtInfo%1$s ( \n"
                + "ARTICLE_ID int, \n"
                + "ARTICLE_GROUP_ID int, \n"
                + "ARTICLE_NAME varchar(100), \n"
                + "ARTICLE_CYR_NAME varchar(100), \n"
                + "MIN_RESERVE_MEASURE_ID int, \n"
                + "MIN_RESERVE int, \n"
                + "MAX_RESERVE int, \n"
                + "ARTICLE_GENERICA varchar(100), \n"
                + "AARTICLE_IS_DRUG char(1), \n"
                + "ARTICLE_ACTIVE_QUANTITY varchar(50), \n"
                + "ARTICLE_NZOK_NZOK_CODE varchar(5), \n"
                + "NZOK_MIN_RESERVE_MEASURE_ID int, \n"
                + "NZOK_MIN_RESERVE int, \n"
                + "NZOK_MAX_RESERVE int, \n"
                + "ARTICLE_NZOK_IS_ACTIVE char(1), \n"
                + "ARTICLE_NZOK_IS_FREE char(1), \n"
                + "ATOMIC_MEASURE_ID int, \n"
                + "ATOMIC_FACTOR int, \n"
                + "AUTO_DELIVERY_MEASURE_ID int, \n"
                + "AUTO_DELIVERY_MEASURE_FACTOR int, \n"
                + "AUTO_DELIVERY_MEASURE_NAME varchar(100), \n"
                + "QUANTITY_LEFT int, \n"
                + "primary key(article_id));";
        String cDistinctAtomicMeasureInner
                = "select   distinct(article_id) article_id,   id,\t  factor,   is_atomic "
                        + "from measure " + "where is_atomic = 'T' " + "group by article_id ";
        String cInsertNewOrderArtInfo
                = "insert into TmpSpNewOrderArtInfo%1$s \n" +
                          "/* SP_NEW_ORDER_ARTICLE_INFO */ \n" +
                          "SELECT \n" +
                          "  A.ID as ARTICLE_ID, \n" +
                          "  A.GROUP_ID as ARTICLE_GROUP_ID, \n" +
                          "  A.NAME as ARTICLE_NAME, \n" +
                          "  A.CYR_NAME as ARTICLE_CYR_NAME, \n" +
                          "  A.MIN_RESERVE_MEASURE_ID as MIN_RESERVE_MEASURE_ID, \n" +
                          "  A.MIN_RESERVE as MIN_RESERVE, \n" +
                          "  A.MAX_RESERVE as MAX_RESERVE, \n" +
                          "  A.GENERICA as ARTICLE_GENERICA, \n" +
                          "  A.IS_DRUG as AARTICLE_IS_DRUG, \n" +
                          "  A.ACTIVE_QUANTITY as ARTICLE_ACTIVE_QUANTITY, \n" +
                          "  ANZOK.NZOK_CODE as ARTICLE_NZOK_NZOK_CODE, \n" +
                          "  ANZOK.MIN_RESERVE_NZOK_MEASURE_ID as NZOK_MIN_RESERVE_MEASURE_ID, \n" +
                          "  ANZOK.MIN_RESERVE_NZOK as NZOK_MIN_RESERVE, \n" +
                          "  ANZOK.MAX_RESERVE_NZOK as NZOK_MAX_RESERVE, \n" +
                          "  ANZOK.IS_ACTIVE as ARTICLE_NZOK_IS_ACTIVE, \n" +
                          "  ANZOK.IS_FREE as ARTICLE_NZOK_IS_FREE, \n" +
                          "  M.ID as ATOMIC_MEASURE_ID, \n" +
                          "  M.FACTOR as ATOMIC_FACTOR, \n" +
                          "  M_AUTO_DEL.ID as AUTO_DELIVERY_MEASURE_ID, \n" +
                          "  M_AUTO_DEL.FACTOR as AUTO_DELIVERY_MEASURE_FACTOR, \n" +
                          "  MN_AUTO_DEL.NAME as AUTO_DELIVERY_MEASURE_NAME, \n" +
                          "  SUM(coalesce(DI.QUANTITY_LEFT, 0)) as QUANTITY_LEFT \n" +
                          " \n" +
                          "FROM ARTICLE A ";
        cInsertNewOrderArtInfo += "\n";
        cInsertNewOrderArtInfo += "inner join \n";
        cInsertNewOrderArtInfo += "(SELECT \n" + "  DISTINCT A.ID as ArticleID \n" + "    FROM ARTICLE A \n";
        cInsertNewOrderArtInfo += "    LEFT OUTER JOIN DELIVERY_ITEM DI ON (DI.ARTICLEID = A.ID) AND (DI.`PHARM_ID` = %1$s) \n";
        cInsertNewOrderArtInfo += "    LEFT OUTER JOIN DELIVERY D ON (DI.DELIVERY_ID = D.ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) "
                                          + "/*Ako e izbran dostaw4ik se wry6tat samo stokite, koito sa bili pazaruwani ot nego*/ \n";

        cInsertNewOrderArtInfo += "  WHERE \n";
        cInsertNewOrderArtInfo += "%5$s \n";
        cInsertNewOrderArtInfo += "    (A.IS_SALABLE = 'T') \n";
        cInsertNewOrderArtInfo += "ORDER BY A.`ID`) sp_filt on (sp_filt.ArticleID = A.`ID`) \n";
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE M_AUTO_DEL ON M_AUTO_DEL.ID = A.AUTO_DELIVERY_MEASURE_ID \n";
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE_NAME MN_AUTO_DEL ON MN_AUTO_DEL.ID=M_AUTO_DEL.MEASURE_NAME_ID \n";
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE M ON (M.ARTICLE_ID = A.ID) AND (M.IS_ATOMIC='T') \n";
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN ARTICLE_NZOK ANZOK ON (ANZOK.ID=A.ID) \n";
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN DELIVERY_ITEM DI ON (DI.ARTICLEID=A.ID) AND (DI.PHARM_ID = %1$s) AND \n";
        cInsertNewOrderArtInfo += "  (DI.DELIVERY_ID IN ( \n";
        cInsertNewOrderArtInfo += "    SELECT ID \n";
        cInsertNewOrderArtInfo += "    FROM DELIVERY D2 \n";
        cInsertNewOrderArtInfo += "    WHERE \n";
        cInsertNewOrderArtInfo += "%2$s \n";
        cInsertNewOrderArtInfo += " AND (D2.PHARM_ID = %1$s)) ) \n";
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN DELIVERY D ON (DI.DELIVERY_ID = D.ID) AND (D.PHARM_ID = %1$s) \n";
        cInsertNewOrderArtInfo += "WHERE \n";
        cInsertNewOrderArtInfo += "%3$s \n"; //DelTypeFilter
        cInsertNewOrderArtInfo += "%4$s \n"; //LICENCE_DRUGS
        cInsertNewOrderArtInfo += "GROUP BY \n";
        cInsertNewOrderArtInfo += "        A.ID, \n";
        cInsertNewOrderArtInfo += "        A.GROUP_ID, \n";
        cInsertNewOrderArtInfo += "        A.NAME, \n";
        cInsertNewOrderArtInfo += "        A.CYR_NAME, \n";
        cInsertNewOrderArtInfo += "        A.MIN_RESERVE_MEASURE_ID, \n";
        cInsertNewOrderArtInfo += "        A.MIN_RESERVE, \n";
        cInsertNewOrderArtInfo += "        A.MAX_RESERVE, \n";
        cInsertNewOrderArtInfo += "        A.GENERICA, \n";
        cInsertNewOrderArtInfo += "        A.IS_DRUG, \n";
        cInsertNewOrderArtInfo += "        A.ACTIVE_QUANTITY, \n";
        cInsertNewOrderArtInfo += "        ANZOK.NZOK_CODE, \n";
        cInsertNewOrderArtInfo += "        ANZOK.MIN_RESERVE_NZOK_MEASURE_ID, \n";
        cInsertNewOrderArtInfo += "        ANZOK.MIN_RESERVE_NZOK, \n";
        cInsertNewOrderArtInfo += "        ANZOK.MAX_RESERVE_NZOK, \n";
        cInsertNewOrderArtInfo += "        ANZOK.IS_ACTIVE, \n";
        cInsertNewOrderArtInfo += "        ANZOK.IS_FREE, \n";
        cInsertNewOrderArtInfo += "        M.ID, \n";
        cInsertNewOrderArtInfo += "        M.FACTOR, \n";
        cInsertNewOrderArtInfo += "        M_AUTO_DEL.ID, \n";
        cInsertNewOrderArtInfo += "        M_AUTO_DEL.FACTOR, \n";
        cInsertNewOrderArtInfo += "        MN_AUTO_DEL.NAME ";

        String aDelTypeIDFilterStr = (aOrder.getDeliveryTypeID() == 1) ? "(D2.DEL_TYPE_ID in (1, 3))" : "(D2.DEL_TYPE_ID = 2)";
        String aSupplierIDFilterStr = aOrder.getSupplierID() > -1 ? "(D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") AND " : "";

        String aDelTypeFilter1 = aOrder.getDeliveryTypeID() != 2 ? "(1 = 1)" : "(ANZOK.IS_ACTIVE = 'T')";
        String aArticlesWithDeliveriesOnlyFilter = aOrder.isArticlesWithDeliveriesOnly() ? ((aOrder.getDeliveryTypeID() == 1) ? "(D.DEL_TYPE_ID in (1, 3))" : "(D.DEL_TYPE_ID = 2)") : "(1 = 1)";

        String aLicenceInfo = DBAdapter.checkString(DatabaseConnector.getSQLValue("SELECT LICENCE_DRUGS FROM COMPANY_DATA WHERE PHARM_ID = " + aPharmID, aOrder.getConnection()));
        String aDrugLicenceFilter = !aLicenceInfo.equals("") ? " AND (A.IS_DRUG = 'F')" : "";

        Object[] args = {aPharmID + "",
            aDelTypeIDFilterStr,
            aDelTypeFilter1 + "\n" + " AND " + aArticlesWithDeliveriesOnlyFilter,
            aDrugLicenceFilter,
            aSupplierIDFilterStr
        };

        DatabaseConnector.executeSQL(String.format(cDropTableNewArtInfoIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTableNewArtInfo, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cInsertNewOrderArtInfo, args), aOrder.getConnection());
    }

    public static void prepareSpNewOrderInvDataTable(Order aOrder, int aPharmID) {
        String cDropTmpSpNewOrderInvDataTableIfExists = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderInvDataTable%1$s;";
        String cCreateTmpSpNewOrderInvDataTable = "CREATE TEMPORARY TABLE TmpSpNewOrderInvDataTable%1$s ( \n"
                + "ARTICLE_ID int, \n"
                + "ARTICLE_GROUP_ID int, \n"
                + "ARTICLE_NAME varchar(100), \n"
                + "ARTICLE_CYR_NAME varchar(100), \n"
                + "ARTICLE_NZOK_NZOK_CODE varchar(5), \n"
                + "ARTICLE_GENERICA varchar(100), \n"
                + "ARTICLE_ACTIVE_QUANTITY varchar(50), \n"
                + "ARTICLE_NZOK_IS_FREE char(1), \n"
                + "ATOMIC_MEASURE_ID int, \n"
                + "ATOMIC_FACTOR int, \n"
                + "AUTO_DELIVERY_MEASURE_ID int, \n"
                + "AUTO_DELIVERY_MEASURE_FACTOR int, \n"
                + "AUTO_DELIVERY_MEASURE_NAME varchar(100), \n"
                + "QUANTITY_LEFT int, \n"
                + "GIVEN_QUANTITY int, \n"
                + "AARTICLE_IS_DRUG char(1), \n"
                + "ARTICLE_NZOK_IS_ACTIVE char(1), \n"
                + "primary key(article_id));";

        String aDelTypeIDFilterStr1 = aOrder.getDeliveryTypeID() == 1 ? "(D.`DEL_TYPE_ID` IN (1, 3))" : "((D.`DEL_TYPE_ID` = 2) AND (AN.IS_ACTIVE = 'T'))";
        String aDelTypeIDFilterStr2 = " AND " + aDelTypeIDFilterStr1;

        String aDelTypeIDFilterStr3 = aOrder.getDeliveryTypeID() == 1 ? "(D.`DEL_TYPE_ID` IN (1, 3))" : "((D.`DEL_TYPE_ID` = 2) AND (AN1.IS_ACTIVE = 'T'))";
        String aDelTypeIDFilterStr4 = " AND " + aDelTypeIDFilterStr3;

        String aDateTimeMinValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime());
        String aDateTimeMaxValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime());

        String cInsertTmpSpNewOrderInvDataTable = "insert into TmpSpNewOrderInvDataTable%1$s \n"
                + "SELECT \n"
                + "  A.ID ARTICLE_ID, \n"
                + "  A.GROUP_ID, \n"
                + "  A.NAME, \n"
                + "  A.CYR_NAME, \n"
                + "  AN.NZOK_CODE, \n"
                + "  A.GENERICA, \n"
                + "  coalesce(A.ACTIVE_QUANTITY, ''), \n"
                + "  AN.IS_FREE, \n"
                + "  MA.ID, \n"
                + "  MA.FACTOR, \n"
                + "  A.AUTO_DELIVERY_MEASURE_ID, \n"
                + "  MAD.FACTOR, \n"
                + "  MN.NAME, \n"
                + "  COALESCE(SUM(spr1.QUANTITY_LEFT), 0) QUANTITY_LEFT, \n"
                + "  SUM(ICI.QUANTITY) GIVEN_QUANTITY, \n"
                + "  A.IS_DRUG, \n"
                + "  AN.IS_ACTIVE \n"
                + " FROM INV_COR IC \n"
                + "INNER JOIN INV_COR_ITEM ICI ON (IC.ID = ICI.INV_COR_ID) AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) \n"
                + "INNER JOIN DELIVERY_ITEM DI ON (DI.ID = ICI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = ICI.`PHARM_ID`) \n"
                + "INNER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n"
                + "INNER JOIN ARTICLE A ON (A.ID = DI.`ARTICLEID`) \n"
                + "LEFT OUTER JOIN ARTICLE_NZOK AN ON (AN.ID = A.ID) \n"
                + "LEFT OUTER JOIN MEASURE MA ON (MA.ARTICLE_ID = A.ID) AND (MA.IS_ATOMIC = 'T') \n"
                + "LEFT OUTER JOIN MEASURE MAD ON (MAD.ID = (SELECT M1.ID FROM MEASURE M1 WHERE M1.ID = A.AUTO_DELIVERY_MEASURE_ID LIMIT 1)) \n"
                + "INNER JOIN MEASURE_NAME MN ON (MN.ID = MAD.MEASURE_NAME_ID) \n"
                + "LEFT OUTER JOIN \n"
                + "(SELECT \n"
                + "  DI.`ARTICLEID` ARTICLE_ID, \n"
                + "  SUM(DI.`QUANTITY_LEFT`) QUANTITY_LEFT \n"
                + "FROM DELIVERY_ITEM DI \n"
                + "INNER JOIN DELIVERY D ON (D.`ID` = DI.`DELIVERY_ID`) AND (D.`PHARM_ID` = DI.`PHARM_ID`) \n"
                + "  %6$s \n"
                + "WHERE \n"
                + "  (DI.`PHARM_ID` = %1$s)  \n"
                + "  %2$s \n"
                + "  %7$s \n"
                + "GROUP BY \n"
                + "  DI.`ARTICLEID`) spr1 ON (spr1.ARTICLE_ID = DI.`ARTICLEID`) \n"
                + "LEFT OUTER JOIN (\n"
                + "SELECT \n"
                + "   MIN(SI.ID) SALE_ITEM_ID, \n"
                + "   SI.ARTICLE_ID \n"
                + " FROM SALE S \n"
                + " INNER JOIN SALE_ITEM SI ON (S.ID = SI.SALE_ID) AND (SI.PHARM_ID = S.PHARM_ID)\n"
                + " WHERE (S.PHARM_ID = %1$s) AND (S.SALE_TYPE_ID = " + aOrder.getDeliveryTypeID() + ") AND (S.SALE_DATE BETWEEN '%4$s' AND '%5$s') \n"
                + "group by SI.ARTICLE_ID \n"
                + ") spr_s1 on (spr_s1.ARTICLE_ID = DI.`ARTICLEID`) \n"
                + "WHERE \n"
                + "  (IC.`PHARM_ID` = %1$s) AND \n"
                + "  (IC.DOCUMENT_DATE BETWEEN '%4$s' AND '%5$s') \n"
                + "  AND IC.DOCUMENT_TYPE_ID IN (3, 4, 7, 8, 10, 11) \n"
                + "  AND MA.ARTICLE_ID IS NOT NULL \n"
                + "  AND MAD.ID IS NOT NULL \n"
                + "  AND MN.ID IS NOT NULL \n"
                + "  AND ( \n"
                + "  (spr_s1.SALE_ITEM_ID is null)\n"
                + "      ) \n"
                + "      %2$s \n"
                + "      GROUP BY \n"
                + "        A.`ID`, \n"
                + "        A.GROUP_ID, \n"
                + "        A.NAME, \n"
                + "        A.CYR_NAME, \n"
                + "        AN.NZOK_CODE, \n"
                + "        A.GENERICA, \n"
                + "        A.ACTIVE_QUANTITY, \n"
                + "        AN.IS_FREE, \n"
                + "        MA.ID, \n"
                + "        MA.FACTOR, \n"
                + "        A.AUTO_DELIVERY_MEASURE_ID, \n"
                + "        MAD.ID, \n"
                + "        MAD.FACTOR, \n"
                + "        MN.NAME, \n "
                + "\t\t A.IS_DRUG, \n"
                + "        AN.IS_ACTIVE ";
        Object[] args = {+aPharmID,
            aOrder.getSupplierID() > 0 ? "  AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ")" : "",
            aDelTypeIDFilterStr2,
            aDateTimeMinValue,
            aDateTimeMaxValue,
            aOrder.getDeliveryTypeID() == 2 ? "INNER JOIN ARTICLE_NZOK AN1 ON (AN1.`ID` = DI.`ARTICLEID`) " : "",
            aDelTypeIDFilterStr4
        };

        DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderInvDataTableIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderInvDataTable, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderInvDataTable, args), aOrder.getConnection());
    }
}
