/*
 * Builds and edits pharmacy delivery orders stored in delivery_order_central (one header row per
 * order) and delivery_order_item_central (one item row per order, pharmacy and article).
 * genOrderDataSet first fills missing auto-delivery measures and resolves the selected pharmacies.
 * Then, for each pharmacy, it builds temporary tables for order types 1 to 4: reserve shortfall,
 * net sales, net sales less stock, and denials. It copies those tables into a new order, empties
 * them, refills them with zero-quantity rows for articles other pharmacies have in the order, and
 * copies those too. The view builders turn item rows into one row per article, with a column set
 * per pharmacy: each union all branch fills only its own pharmacy's columns and puts 0 in the
 * rest. Item methods insert, update and delete single rows and read totals into OrderInfo, and
 * every statement runs on the Order's connection.
 */
package dortetor.controller;
import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.DataObjectPropertyType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import dortetor.businessobjects.OrderInfo;

/**
 * All members are static and the class keeps no state of its own. Work passes between methods only
 * through database tables, so a temporary table created by one method is visible to the next only
 * when both run on the same Order connection. Every temp table name ends with the pharmacy ID, so
 * several pharmacies can be processed on one connection without their tables colliding.
 */
public class OrderController {

    /**
     * Fills TmpInvCorDelQnt<pharmacy> with one row per article, holding the summed QUANTITY of its
     * inventory correction items in the order period. Only corrections whose document type is one
     * of the listed IDs count, and only when their delivery matches the delivery type and the
     * optional supplier. For example, correction items of 4 and 6 on article 10 give
     * DELTA_QUANTITY 10. The type 2 and type 3 generators join this table and subtract
     * DELTA_QUANTITY from the quantity sold.
     */
    public static void prepareTmpInvCorDeltaQuantityForSoldItems(Order aOrder, int aPharmID) {
        // Dropping first lets the method run a second time on the same connection. The pharmacy ID
        // in the name keeps each pharmacy's copy apart.
        String cDropTmpInvCorDeltaQuantityIfExists
                = "DROP TEMPORARY TABLE IF EXISTS TmpInvCorDelQnt%1$s;";

        // The primary key on article_id holds because the insert groups by DI.ARTICLEID, which
        // yields at most one row per article.
        String cCreateTmpInvCorDeltaQuantity
                = "CREATE TEMPORARY TABLE TmpInvCorDelQnt%1$s ( \n"
                + "ARTICLE_ID int, \n"
                + " DELTA_QUANTITY int, \n"
                + " primary key(article_id));";

        // Placeholders: %1$s is the pharmacy ID, used both as the table suffix and as the filter
        // value. %2$s and %3$s are the inclusive date-time bounds, %4$s is the delivery type
        // condition with its leading AND, and %5$s is the supplier condition or an empty string.
        // Every join also matches PHARM_ID, so rows of another pharmacy that share the same IDs
        // are never combined.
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

        // Each bound is a date and a time joined by one space, built from the order's period
        // parameters. BETWEEN includes both ends, so a correction dated exactly at the end time
        // still counts.
        String aDateTimeMinValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate())
                + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime());
        String aDateTimeMaxValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate())
                + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime());
        // Delivery type 1 matches DEL_TYPE_ID 1 and 3, and any other value matches only 2. The
        // leading AND is required because the template puts this text right after the document
        // type condition.
        String aDelTypeFilterStr = " AND " + ((aOrder.getDeliveryTypeID() == 1) ? "(D.DEL_TYPE_ID IN (1, 3)) " : "(D.DEL_TYPE_ID = 2)");
        // A supplier ID of -1 or less leaves the supplier filter out. Supplier 5 yields " AND
        // (D.SUPPLIER_ID = 5) ", which follows the delivery type condition in the template.
        String aSupplierIDFilterStr = aOrder.getSupplierID() > -1 ? " AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") " : "";

        // The entries must follow the %n$s indexes of the insert template. String.format picks
        // arguments by index, so swapping two entries silently swaps the two conditions in the
        // SQL.
        Object[] args = {aPharmID,
            aDateTimeMinValue,
            aDateTimeMaxValue,
            aDelTypeFilterStr,
            aSupplierIDFilterStr
        };

        // The drop and create templates use only %1$s, so the pharmacy ID alone fills them. The
        // three statements must run in this order and on the same connection, since the insert
        // writes into the table the create has just made.
        DatabaseConnector.executeSQL(String.format(cDropTmpInvCorDeltaQuantityIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTmpInvCorDeltaQuantity, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cTmpInvCorDeltaQuantityForSoldItems, args), aOrder.getConnection());

    }

    /**
     * Builds TmpSpNewOrderArtInfo<pharmacy>, the per-article reference data every order type
     * relies on: names, group, general and NZOK reserves, the atomic and auto-delivery measures,
     * and QUANTITY_LEFT summed from this pharmacy's deliveries of the matching type. Each
     * generator calls this first. The dummy-item methods later read the table without rebuilding
     * it, so it must stay on the connection between the two passes.
     */
    public static void prepareSpNewOrderArtInfoTmpTable(Order aOrder, int aPharmID) {
        String cDropTableNewArtInfoIfExists = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderArtInfo%1$s;";
        // Later inserts read these columns by name, including the spelling AARTICLE_IS_DRUG.
        // Renaming a column here means changing every query that selects from this table.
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
        // The outer select takes one row per article from ARTICLE, narrowed by the sp_filt
        // subquery appended below. The remaining joins and filters are added piece by piece with
        // the += statements that follow.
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
        // sp_filt lists the distinct salable articles that pass the supplier filter %5$s. Its left
        // joins keep articles with no delivery, so with no supplier chosen every salable article
        // qualifies. With a supplier chosen, D.SUPPLIER_ID must match, which keeps only articles
        // that supplier delivered to this pharmacy.
        cInsertNewOrderArtInfo += "(SELECT \n" + "  DISTINCT A.ID as ArticleID \n" + "    FROM ARTICLE A \n";
        cInsertNewOrderArtInfo += "    LEFT OUTER JOIN DELIVERY_ITEM DI ON (DI.ARTICLEID = A.ID) AND (DI.`PHARM_ID` = %1$s) \n";
        cInsertNewOrderArtInfo += "    LEFT OUTER JOIN DELIVERY D ON (DI.DELIVERY_ID = D.ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) "
                                          + "/*Ako e izbran dostaw4ik se wry6tat samo stokite, koito sa bili pazaruwani ot nego*/ \n";

        cInsertNewOrderArtInfo += "  WHERE \n";
        // %5$s is either empty or ends with " AND ", because the salable condition follows it
        // directly in the WHERE.
        cInsertNewOrderArtInfo += "%5$s \n";
        cInsertNewOrderArtInfo += "    (A.IS_SALABLE = 'T') \n";
        cInsertNewOrderArtInfo += "ORDER BY A.`ID`) sp_filt on (sp_filt.ArticleID = A.`ID`) \n";
        // These inner joins drop every article that lacks an auto-delivery measure, a name for
        // that measure, or an atomic measure. Such articles never reach any order data set,
        // because all generators start from this table.
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE M_AUTO_DEL ON M_AUTO_DEL.ID = A.AUTO_DELIVERY_MEASURE_ID \n";
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE_NAME MN_AUTO_DEL ON MN_AUTO_DEL.ID=M_AUTO_DEL.MEASURE_NAME_ID \n";
        cInsertNewOrderArtInfo += "INNER JOIN MEASURE M ON (M.ARTICLE_ID = A.ID) AND (M.IS_ATOMIC='T') \n";
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN ARTICLE_NZOK ANZOK ON (ANZOK.ID=A.ID) \n";
        // Delivery items join only when their delivery belongs to this pharmacy and matches the
        // delivery type in %2$s. An article with no such item still appears, and
        // SUM(coalesce(QUANTITY_LEFT, 0)) gives it 0. For example, items with 5, 0 and 3 left give
        // QUANTITY_LEFT 8.
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN DELIVERY_ITEM DI ON (DI.ARTICLEID=A.ID) AND (DI.PHARM_ID = %1$s) AND \n";
        cInsertNewOrderArtInfo += "  (DI.DELIVERY_ID IN ( \n";
        cInsertNewOrderArtInfo += "    SELECT ID \n";
        cInsertNewOrderArtInfo += "    FROM DELIVERY D2 \n";
        cInsertNewOrderArtInfo += "    WHERE \n";
        cInsertNewOrderArtInfo += "%2$s \n";
        cInsertNewOrderArtInfo += " AND (D2.PHARM_ID = %1$s)) ) \n";
        cInsertNewOrderArtInfo += "LEFT OUTER JOIN DELIVERY D ON (DI.DELIVERY_ID = D.ID) AND (D.PHARM_ID = %1$s) \n";
        // %3$s is a full predicate with no leading AND: the NZOK-activity and deliveries-only
        // conditions. %4$s is either empty or begins with AND: the drug licence condition.
        cInsertNewOrderArtInfo += "WHERE \n";
        cInsertNewOrderArtInfo += "%3$s \n"; //DelTypeFilter
        cInsertNewOrderArtInfo += "%4$s \n"; //LICENCE_DRUGS
        // Grouping by every non-aggregated column lets QUANTITY_LEFT be summed per article while
        // the other values pass through unchanged.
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

        // This condition uses alias D2, the delivery subquery that decides which delivery items
        // count towards QUANTITY_LEFT. Type 1 accepts DEL_TYPE_ID 1 and 3, any other type only 2.
        String aDelTypeIDFilterStr = (aOrder.getDeliveryTypeID() == 1) ? "(D2.DEL_TYPE_ID in (1, 3))" : "(D2.DEL_TYPE_ID = 2)";
        // The text ends with " AND " because it goes in front of the salable condition inside
        // sp_filt. For supplier 7 it is "(D.SUPPLIER_ID = 7) AND ".
        String aSupplierIDFilterStr = aOrder.getSupplierID() > -1 ? "(D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") AND " : "";

        // For delivery type 2, only articles with an active NZOK record are kept. ANZOK is
        // outer-joined, so an article with no NZOK row has NULL there and drops out. "(1 = 1)"
        // keeps the template valid when no condition is wanted.
        String aDelTypeFilter1 = aOrder.getDeliveryTypeID() != 2 ? "(1 = 1)" : "(ANZOK.IS_ACTIVE = 'T')";
        // With the deliveries-only flag, the outer-joined delivery D must have the matching type.
        // Articles whose only delivery match is NULL drop out. Without the flag, the always-true
        // placeholder is used.
        String aArticlesWithDeliveriesOnlyFilter = aOrder.isArticlesWithDeliveriesOnly() ? ((aOrder.getDeliveryTypeID() == 1) ? "(D.DEL_TYPE_ID in (1, 3))" : "(D.DEL_TYPE_ID = 2)") : "(1 = 1)";

        // The pharmacy's LICENCE_DRUGS value decides the drug filter. Any non-empty value adds "
        // AND (A.IS_DRUG = 'F')", which keeps only articles with IS_DRUG 'F'. Otherwise the filter
        // is empty.
        String aLicenceInfo = DBAdapter.checkString(DatabaseConnector.getSQLValue("SELECT LICENCE_DRUGS FROM COMPANY_DATA WHERE PHARM_ID = " + aPharmID, aOrder.getConnection()));
        String aDrugLicenceFilter = !aLicenceInfo.equals("") ? " AND (A.IS_DRUG = 'F')" : "";

        // The pharmacy ID is passed as a string here. %3$s joins the two conditions with a newline
        // and AND, for example "(ANZOK.IS_ACTIVE = 'T')\n AND (1 = 1)" for delivery type 2 without
        // the deliveries-only flag.
        Object[] args = {aPharmID + "",
            aDelTypeIDFilterStr,
            aDelTypeFilter1 + "\n" + " AND " + aArticlesWithDeliveriesOnlyFilter,
            aDrugLicenceFilter,
            aSupplierIDFilterStr
        };

        // Drop, create and insert run in this order on the order's connection. Later inserts in
        // every generator read this table by its suffixed name.
        DatabaseConnector.executeSQL(String.format(cDropTableNewArtInfoIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTableNewArtInfo, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cInsertNewOrderArtInfo, args), aOrder.getConnection());
    }

    /**
     * Builds TmpSpNewOrderInvDataTable<pharmacy>: articles with inventory corrections of the
     * listed document types in the order period that have no sale of the order's sale type in that
     * same period. GIVEN_QUANTITY is the summed correction quantity and QUANTITY_LEFT the stock
     * from matching deliveries. Types 2 and 3 add these articles to the order with the sign of
     * GIVEN_QUANTITY flipped.
     */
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

        // Delivery type 1 matches DEL_TYPE_ID 1 or 3. Any other type matches 2 and also requires
        // an active NZOK record. This variant uses alias AN of the main query and is passed as
        // %3$s.
        String aDelTypeIDFilterStr1 = aOrder.getDeliveryTypeID() == 1 ? "(D.`DEL_TYPE_ID` IN (1, 3))" : "((D.`DEL_TYPE_ID` = 2) AND (AN.IS_ACTIVE = 'T'))";
        String aDelTypeIDFilterStr2 = " AND " + aDelTypeIDFilterStr1;

        // The same condition for the stock subquery spr1, where the NZOK record has alias AN1. AN1
        // exists only through the join passed as %6$s.
        String aDelTypeIDFilterStr3 = aOrder.getDeliveryTypeID() == 1 ? "(D.`DEL_TYPE_ID` IN (1, 3))" : "((D.`DEL_TYPE_ID` = 2) AND (AN1.IS_ACTIVE = 'T'))";
        String aDelTypeIDFilterStr4 = " AND " + aDelTypeIDFilterStr3;

        // Both bounds are "date time" strings. The same window filters both the corrections and
        // the sales, so an article sold at any moment inside it is left out.
        String aDateTimeMinValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime());
        String aDateTimeMaxValue = DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime());

        // Rows come from correction items joined to their delivery item, delivery and article.
        // spr1 sums the stock left per article for this pharmacy, supplier (%2$s) and type (%7$s).
        // spr_s1 finds a sale item of the article in the period, and the WHERE keeps rows where it
        // is null, meaning the article had no such sale. The NOT NULL checks drop articles missing
        // an atomic measure, an auto-delivery measure or a measure name. The sale type is
        // concatenated directly from the delivery type ID.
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
                + "      %3$s \n"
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
        // The unary plus leaves aPharmID an int, which formats the same as its string form. Here a
        // supplier filter is added only for IDs above 0. %6$s adds the ARTICLE_NZOK join to spr1
        // only for delivery type 2.
        Object[] args = {+aPharmID,
            aOrder.getSupplierID() > 0 ? "  AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ")" : "",
            aDelTypeIDFilterStr2,
            aDateTimeMinValue,
            aDateTimeMaxValue,
            aOrder.getDeliveryTypeID() == 2 ? "INNER JOIN ARTICLE_NZOK AN1 ON (AN1.`ID` = DI.`ARTICLEID`) " : "",
            aDelTypeIDFilterStr4
        };

        // The same drop, create and fill sequence as the other preparation steps, all on the
        // order's connection.
        DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderInvDataTableIfExists, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderInvDataTable, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderInvDataTable, args), aOrder.getConnection());
    }

	/**
	 * Builds the SQL that picks one delivery item per article for this pharmacy; an aArticleID of
	 * -1 drops the article filter so every article is covered. Both variants expose a
	 * DeliveryItemID column, which genOrderDataType1DataSet joins on, so keep that alias.
	 */
	public static String getGetLastDelItemGeneralSql(Order aOrder, int aPharmID,
			int aArticleID) {
		// Each branch below replaces this value, so the method always returns one of the two
		// queries.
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
			// The article filter was already formatted into the text, so this call fills only %1$s
			// and %2$s. For pharmacy 4, article 12 and type 1, the WHERE reads "(di1.pharm_id = 4)
			// and (di1.`ARTICLEID` = 12) and (d1.`DEL_TYPE_ID`  in (1, 3))".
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

			// %3$s restricts deliveries to the best-prices window. It begins with "and" because
			// the template puts it after the BUY_PRICE condition.
			Object[] cSpGetLastArticleDelItemParamList = { aPharmID,
					aOrder.getDeliveryTypeID() == 1 ? " in (1, 3)" : " = 2",
					String.format("and (d1.`DEL_DATE` between '%1$s' and '%2$s') ",
							cBestPricesPeriod, cEndOfBestPricesPeriod) };
			cSpGetLastDelItemGeneral = String.format(
					cSpGetLastArticleDelItemWithBestPrices,
					cSpGetLastArticleDelItemParamList);
		}
		// Callers put this text inside parentheses as a subquery, so it must stay a single SELECT
		// with no semicolon.
		return cSpGetLastDelItemGeneral;
	}

	/**
	 * Temporary tables are per connection, so every step must use aOrder.getConnection(). The
	 * pharmacy ID suffix keeps tables of different pharmacies apart on one connection.
	 */
	public static void genOrderDataType1DataSet(Order aOrder, int aPharmID) {

		// Preparing the main table for farmacy
		prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);

		// The intermediate table holds the reserves already converted to atomic units. The second
		// insert copies it with tp1.*, so its column order counts.
		String cDropIfExistsTmpSpNewOrderDataType1 = "DROP TEMPORARY TABLE IF EXISTS TmpTempSpNewOrderDataType1_%1$s;";
		// Column names differ from the info table, for example GROUP_ID and QUANTITY_MIN_RESERVE.
		// The final insert's CASE and WHERE refer to QUANTITY_MIN_RESERVE, QUANTITY_MAX_RESERVE
		// and QUANTITY_LEFT by these names.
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
		// The table starts empty. The insert that follows adds one row per info-table article that
		// has a MEASURE row for its minimum reserve measure.
		DatabaseConnector.executeSQL(String.format(
				cCreateTmpTempSpNewOrderDataType1, aPharmID),
				aOrder.getConnection());
		// QUANTITY_SOLD is the constant 0 for every type 1 row, since this type looks only at
		// stock and reserves.
		DatabaseConnector.executeSQL(String.format(
				cInsertTmpSpNewOrderDataType1,
				aInsertTmpSpNewOrderDataType1ParamArray), aOrder.getConnection());

		// Vzimame poslednoto delivery item ID
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder,
				aPharmID, -1);

		// This is the final type 1 table. getObjectTempTableName returns the same name pattern,
		// which is how insertGeneratedOrderData finds it.
		String cDropTmpSpNewOrderDataType1IfExists = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType1_%1$s;";
		// The first twenty columns line up one to one with TmpTempSpNewOrderDataType1. The last
		// five receive the ordered quantity, the two prices, the supplier name and the supplier
		// ID.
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
				+ "where (tp1.QUANTITY_MIN_RESERVE - tp1.QUANTITY_LEFT) > 0 ";
		// %2$s is the selected-delivery-item query. The inner join on it limits DI to that item
		// per article, and articles without one still appear through the outer left join with the
		// fallback supplier text.
		Object[] aSpNewOrderDataType1ParamArray = { aPharmID,
				cSpGetLastDelItemGeneral };

		// This table is dropped only after the intermediate table is filled. The insert reads the
		// intermediate table and writes this one, so the order of the steps matters.
		DatabaseConnector.executeSQL(String.format(
				cDropTmpSpNewOrderDataType1IfExists, aPharmID), aOrder
				.getConnection());
		DatabaseConnector.executeSQL(String.format(
				cCreateTmpSpNewOrderDataType1, aPharmID), aOrder
				.getConnection());
		// Only articles whose stock is below the converted minimum reserve are inserted. With
		// minimum 20 and maximum 50, stock 25 is skipped, while stock 15 orders 35.
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType1,
				aSpNewOrderDataType1ParamArray), aOrder.getConnection());
	}


    /**
     * Builds the temporary tables for the type 2 order data set and fills them
     * from the sales, inventory corrections and last deliveries of the pharmacy.
     */
    public static void genOrderDataType2DataSet(Order aOrder, int aPharmID) {
      // All three preparation steps must run before anything else. The intermediate insert joins
      // the info table and the correction-delta table, and the final insert reads the inventory
      // data table.
      prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);      
      prepareTmpInvCorDeltaQuantityForSoldItems(aOrder, aPharmID);
      prepareSpNewOrderInvDataTable(aOrder, aPharmID);      
      
      // The intermediate type 2 table keeps the raw sold, sale-correction and correction-delta
      // sums next to the article info. The final insert can then compute the net quantity in one
      // expression.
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
      
      // TS1 sums, per sold article, GIVEN_QUANTITY and the sale-correction DELTA_QUANTITY for this
      // pharmacy, period and sale type, which equals the delivery type ID. %5$s filters by the
      // supplier of the delivery the item came from. The outer joins add the article info and
      // correction deltas, and an article missing from the info table gets NULL descriptive
      // columns. TIC has one row per article, so its SUM only turns a missing row into 0.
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
      
      // The positions follow the template: pharmacy ID, start and end of the period, the sale type
      // compared with SALE_TYPE_ID, and the supplier condition or an empty string.
      Object cMainSelectArgs[] = new Object[] { 
           aPharmID, 
          DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()), 
          DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime()), 
        aOrder.getDeliveryTypeID(),
        (aOrder.getSupplierID() > -1) ? 
        " AND (D.SUPPLIER_ID = " +  aOrder.getSupplierID() + ") " : "" 
      };
      
      // Drop and create come before the fill, on the same connection as the preparation tables.
      DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderDataType2Temp, aPharmID), aOrder.getConnection());
      DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderDataType2Temp, aPharmID), aOrder.getConnection());      
      
      // The three preparation tables must already exist on this connection, or the joins in this
      // insert fail.
      DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderDataType2Temp, cMainSelectArgs), aOrder.getConnection());
      
      // Built once and spliced into both union branches of the final insert as %2$s.
      String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);

      String cDropSpNewOrderDataType2 = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType2_%1$s;";
      // This is the final type 2 table. The reserve columns receive general or NZOK values
      // depending on the delivery type, under the same column names.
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
      // The first branch takes sold articles with net quantity = sold - correction delta + sale
      // correction, for example 40 - 5 + (-2) = 33, and orders exactly that amount. Rows at 0 or
      // below are left out. The second branch adds inventory-data articles with QUANTITY_SOLD and
      // QUANTITY_ORDERED set to -GIVEN_QUANTITY. It keeps them only when that is positive, so
      // GIVEN_QUANTITY -8 gives 8, and their reserve columns are NULL.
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
      
      // The final table is dropped and created only after the intermediate data is ready. The
      // single union insert then fills it.
      DatabaseConnector.executeSQL(String.format(cDropSpNewOrderDataType2, aPharmID), aOrder.getConnection());
      DatabaseConnector.executeSQL(String.format(cCreateSpNewOrderDataType2, aPharmID), aOrder.getConnection());      
      
      // Only two placeholders remain in the insert template: the pharmacy ID and the delivery-item
      // query.
      Object cInsertSpNewOrderDataType2Args[] = new Object[] { 
        aPharmID,
        cSpGetLastDelItemGeneral};
            
      DatabaseConnector.executeSQL(String.format(cInsertSpNewOrderDataType2, cInsertSpNewOrderDataType2Args), aOrder.getConnection());
    }


	/**
	 * Builds TmpSpNewOrderDataType3_<pharmacy>. It follows the type 2 pipeline, but the ordered
	 * quantity also subtracts the stock left, so only the part of net sales not covered by current
	 * stock is ordered.
	 */
	public static void genOrderDataType3DataSet(Order aOrder, int aPharmID) {
		
	    // #region Подготвяне на помощни таблици
	    
	    prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);
	    
	    // This table supplies TIC, the correction-delta join in the intermediate insert.
	    prepareTmpInvCorDeltaQuantityForSoldItems(aOrder, aPharmID);
	    
	    // This table feeds the second union branch of the final insert, which reads
	    // TmpSpNewOrderInvDataTable.
	    prepareSpNewOrderInvDataTable(aOrder, aPharmID);
	    
	    // #endregion
	    
	    String cDropTmpSpNewOrderDataType3Temp = "DROP TEMPORARY TABLE IF EXISTS TmpTempSpNewOrderDataType3_%1$s;";
	    
	    // The column layout equals the type 2 intermediate table. The final insert picks general
	    // or NZOK reserves from it.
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
	    
	    // This is the same aggregation as in type 2: sold and sale-correction sums per article
	    // from TS1, joined to the article info and the correction deltas.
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
		// A supplier ID of -1 or less leaves the supplier filter out. Any other value restricts
		// TS1 to sale items from that supplier's deliveries.
		if (aOrder.getSupplierID() > -1) {
			supplierCondition = " AND (D.SUPPLIER_ID = " + aOrder.getSupplierID() + ") ";
		} else {
			supplierCondition = "";
		}
		
		// The positions map to %1$s pharmacy, %2$s and %3$s period bounds, %4$s sale type, and
		// %5$s supplier condition.
		Object[] insertTmpSpNewOrderDataType3TempParams = new Object[] {
				aPharmID,
				DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()),
				DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime()), 
				aOrder.getDeliveryTypeID(),
				supplierCondition,
		};
	    
		// Drop, create and fill run in order on the connection that holds the preparation tables.
		DatabaseConnector.executeSQL(String.format(cDropTmpSpNewOrderDataType3Temp, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cCreateTmpSpNewOrderDataType3Temp, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertTmpSpNewOrderDataType3Temp, insertTmpSpNewOrderDataType3TempParams), aOrder.getConnection());
		
		// Built once and spliced into both union branches below.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		
		
		String cDropSpNewOrderDataType3 = "DROP TEMPORARY TABLE IF EXISTS TmpSpNewOrderDataType3_%1$s;";
		
		// The final type 3 table is laid out like the type 2 one, so insertGeneratedOrderData can
		// copy it with the same column names.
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
			
		// QUANTITY_SOLD is the net sale amount. Sold 40, correction delta 5 and sale correction -2
		// give 33.
		String cInsertSpNewOrderDataType3 = "insert into TmpSpNewOrderDataType3_%1$s \n" +
		"SELECT \n" +
		"  TP.ARTICLE_ID, \n" +
		"  TP.QUANTITY_SOLD - TP.DELTA_QUANTITY + TP.SALE_COR_QUANTITY QUANTITY_SOLD, \n" +
		"  TP.ARTICLE_GROUP_ID, \n" +
		"  TP.ARTICLE_NAME, \n" +
		"  TP.ARTICLE_CYR_NAME, \n";
		
		// Delivery type 1 fills the reserve columns from the general reserves, and any other type
		// from the NZOK reserves, keeping the target columns the same.
		if (aOrder.getDeliveryTypeID() == 1) { 
		cInsertSpNewOrderDataType3 = cInsertSpNewOrderDataType3 + "  TP.MIN_RESERVE_MEASURE_ID, \n" +
		"  TP.MIN_RESERVE, \n" +
		"  TP.MAX_RESERVE, \n";
		} else {
		cInsertSpNewOrderDataType3 = cInsertSpNewOrderDataType3 + "  TP.NZOK_MIN_RESERVE_MEASURE_ID, \n" +
		"  TP.NZOK_MIN_RESERVE, \n" +
		"  TP.NZOK_MAX_RESERVE, \n";
		} // if
		// QUANTITY_ORDERED subtracts the stock left, with NULL stock treated as 0, so net sales 33
		// and 10 left give 23. Rows at 0 or below are dropped. The second branch orders
		// -GIVEN_QUANTITY - left for inventory-data articles, so GIVEN_QUANTITY -8 with 3 left
		// gives 5.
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
		
		// As in the other generators, the order is drop, create, then the union insert, all on the
		// same connection.
		DatabaseConnector.executeSQL(String.format(cDropSpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cCreateSpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertSpNewOrderDataType3, spNewOrderDataType3Params), aOrder.getConnection());
		
		// #endregion
		
	}

/**
 * This class includes logic for order functions.
 *
 */

    /**
     * Fills temp table TmpSpNewOrderDataType4_<PharmID> with the denied articles of the pharmacy
     * for the order period, together with their reserves and prices.
     */
    public static void genOrderDataType4DataSet(Order aOrder, int aPharmID) {
        // cSql holds the insert. Its placeholders are numbered out of order, so the args array
        // below is indexed by those numbers, not by where they appear.
        String cSql, cCreateTmpTbl;
        
        // Only the info table is prepared. Type 4 does not use the correction or inventory tables.
        prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID);
        
        // Dropping first allows the method to run again on the same connection.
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
        // spr1 sums DENIED_QUANTITY per salable article for this pharmacy, period (%9$s to %10$s)
        // and delivery type (%5$s). QUANTITY_SOLD and QUANTITY_ORDERED are that total times the
        // atomic factor, so 3 denied with factor 10 give 30, and QUANTITY_LEFT is fixed at 0. SP
        // takes, per article, the highest BUY_PRICE_STAT among denials on its latest denial date
        // in the period. spr2 is outer-joined, so an article missing from the info table gets NULL
        // in its measure and reserve columns.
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
                "	    SELECT MAX(D1.BUY_PRICE_STAT) BUY_PRICE_STAT, D1.`ARTICLE_ID` \n" +
                "	      FROM DENIAL D1 \n" +
                "	    WHERE (D1.`PHARM_ID` = %8$s) AND \n" +
                "       (D1.DEL_TYPE_ID = %5$s) AND \n" +
                "	      (D1.DENIAL_DATE BETWEEN '%9$s' AND '%10$s') AND \n" +
                "	      (D1.DENIAL_DATE = (SELECT MAX(D2.DENIAL_DATE) FROM DENIAL D2 \n" +
                "	        WHERE (D2.`ARTICLE_ID` = D1.`ARTICLE_ID`) AND (D2.`PHARM_ID` = %8$s) AND \n" +
                "	          (D2.DEL_TYPE_ID = %5$s) AND (D2.DENIAL_DATE BETWEEN '%9$s' AND '%10$s'))) \n" +
                "	    GROUP BY D1.`ARTICLE_ID` \n" +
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

        // Index map: 1 to 4 are the price and supplier columns, 5 the delivery type, 6 and 11
        // empty extra conditions, 7 the optional best-price join, 8 the pharmacy ID, and 9 and 10
        // the period bounds. With best prices, an inner join pulls price and supplier from the
        // best-price query, so denied articles with no delivery in that window are left out.
        // Without it, the last denial's BUY_PRICE_STAT is used and the supplier fields are 0 and
        // an empty string.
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

        // Drop, create and fill run in order. The fill needs TmpSpNewOrderArtInfo, prepared above
        // on the same connection.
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
        // cSql first holds the fill statement for the dummy table. It is later reused for the copy
        // into TmpSpNewOrderDataType1.
        String cSql;
        /* Caution, temporary table TmpSpNewOrderArtInfo<PharmID> must exist! 
         * You must call function prepareSpNewOrderArtInfoTmpTable(aOrder, aPharmID)
         */
        String cGenDummyItemsTmpTbl = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType1_%1$s;";

        // The layout matches TmpTempSpNewOrderDataType1, so the reserve conversion and the columns
        // used by the copy work the same way.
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
                "  primary key(article_id));";

        // sp1 takes each article present in this order for other pharmacies and absent for this
        // one. distinct makes an article ordered by several other pharmacies appear once. The
        // order ID is concatenated in directly, so aOrder.getID() must already hold the saved
        // order's ID.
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
        // Delivery type 1 converts the general reserves and other types the NZOK ones. Both
        // strings end with a comma because the column list continues after %2$s.
        if (aOrder.getDeliveryTypeID() == 1)
            aMinMaxReserveFields = "  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n" +
                                   " coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), ";
        else
            aMinMaxReserveFields = "  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), \n" +
                                   " coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),";

        // %1$s is the pharmacy ID as text and %2$s the two reserve columns.
        Object[] args = { aPharmID+"", aMinMaxReserveFields };

        // Drop, create, then fill on the order's connection. The fill joins TmpSpNewOrderArtInfo,
        // which must still exist from the first pass.
        DatabaseConnector.executeSQL(String.format(cGenDummyItemsTmpTbl, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cCreateDummyItemsOrderTmpTbl, aPharmID), aOrder.getConnection());
        DatabaseConnector.executeSQL(String.format(cSql, args), aOrder.getConnection());

        // This insert names its target columns, so the select order follows that list rather than
        // the table's. Quantities sold and ordered are 0, so these rows show only the article with
        // its reserves, stock and last delivery prices.
        cSql = "insert into TmpSpNewOrderDataType1_%1$s (ARTICLE_ID, QUANTITY_SOLD, ARTICLE_GROUP_ID, ARTICLE_NAME, ARTICLE_CYR_NAME, MIN_RESERVE_MEASURE_ID, MIN_RESERVE, MAX_RESERVE, \n" +
                "  ARTICLE_GENERICA, ARTICLE_ACTIVE_QUANTITY, NZOK_CODE, ARTICLE_NZOK_IS_FREE, ATOMIC_MEASURE_ID, ATOMIC_FACTOR, AUTO_DELIVERY_MEASURE_ID, AUTO_DELIVERY_MEASURE_FACTOR, \n" +
                "  AUTO_DELIVERY_MEASURE_NAME, QUANTITY_LEFT, QUANTITY_ORDERED, DELIVERY_PRICE, BUY_PRICE, SUPPLIER_NAME, SUPPLIER_ID) \n" +
                "select \n" +
                "  TP1.ARTICLE_ID, \n" +
                "  0 as QUANTITY_SOLD, \n" +
                "  TP1.GROUP_ID, \n" +
                "  TP1.NAME, \n" +
                "  TP1.CYR_NAME, \n" +
                (aOrder.getDeliveryTypeID() == 1 ? "  TP1.RESERVE_MEASURE_ID, \n  TP1.QUANTITY_MIN_RESERVE, \n  TP1.QUANTITY_MAX_RESERVE, \n" : "  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, \n  TP1.QUANTITY_MIN_RESERVE, \n  TP1.QUANTITY_MAX_RESERVE, \n") +
                "  TP1.GENERICA, \n" +
                "  TP1.ACTIVE_QUANTITY, \n" +
                "  TP1.NZOK_CODE, \n" +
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
        // The delivery-item query is built for all articles (-1) and joined on DeliveryItemID
        // inside the copy.
        Object[] args1 = { aPharmID+"", getGetLastDelItemGeneralSql(aOrder, aPharmID, -1) };

        // The rows go into the type 1 table, which genOrderDataSet has emptied beforehand. After
        // this the table holds only dummy rows.
        DatabaseConnector.executeSQL(String.format(cSql, args1), aOrder.getConnection());
    }

	/**
	* Adds to TmpSpNewOrderDataType2_<pharmID> the articles of the order that other pharmacies
	* ordered but the given pharmacy did not, with zero quantities and the last delivery prices.
	*/
	private static void genDummyItemsOrderDataType2DataSet(Order aOrder, int aPharmID) {
		
		// Temporary tables belong to the connection, so every statement here must run on
		// aOrder.getConnection(). The pharmacy ID suffix lets several pharmacies' tables sit side
		// by side on that connection. Dropping first lets the method run again on the same
		// connection without the create failing.
		String cDropIfExistsTmpDummySpNewOrderDataType2 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType2_%1$s;";
		// The primary key on article_id rejects a second row for the same article. The insert
		// below relies on TmpSpNewOrderArtInfo<pharmID> holding at most one row per article.
		String cCreateTmpDummySpNewOrderDataType2 = 
				"create temporary table TmpDummySpNewOrderDataType2_%1$s ( " +  
						"\n  ARTICLE_ID int, " + 
						"\n  GROUP_ID int, " + 
						"\n  NAME varchar(100), " +
						"\n  CYR_NAME varchar(100), " +
						"\n  NZOK_CODE  varchar(5), " + 
						"\n  RESERVE_MEASURE_ID int, " + 
						"\n  ANZOK_MIN_RESERVE_MEASURE_ID int, " + 
						"\n  GENERICA varchar(100), " + 
						"\n  ACTIVE_QUANTITY varchar(50), " + 
						"\n  ARTICLE_NZOK_IS_FREE  char(1), " + 
						"\n  QUANTITY_MIN_RESERVE int, " + 
						"\n  QUANTITY_MAX_RESERVE int, " + 
						"\n  ATOMIC_MEASURE_ID int, " + 
						"\n  ATOMIC_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_ID int, " + 
						"\n  AUTO_DELIVERY_MEASURE_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_NAME varchar(100), " + 
						"\n  QUANTITY_LEFT int, " + 
						"\n  QUANTITY_SOLD int, " + 
						"\n  ARTICLE_NZOK_IS_ACTIVE char(1), " +
						"\n  ARTICLE_IS_DRUG char(1), " +
						"\n  primary key(article_id));";
		// sp1 is an anti-join. It keeps articles in this order placed by other pharmacies and
		// drops any article the given pharmacy also has in the same order. %1$s is the pharmacy
		// ID, used both in table names and in comparisons. %2$s must expand to exactly two
		// comma-terminated columns, filling QUANTITY_MIN_RESERVE and QUANTITY_MAX_RESERVE. The
		// order ID is concatenated directly and is not a format argument. The INNER JOIN on
		// MMINRES drops articles whose MIN_RESERVE_MEASURE_ID has no MEASURE row. The NZOK measure
		// join is outer, so a missing NZOK measure only yields NULL.
		String cInsertTmpDummySpNewOrderDataType2 = 
				"insert into TmpDummySpNewOrderDataType2_%1$s " + 
					"\nSELECT " + 
					"\n  SP.ARTICLE_ID, " + 
					"\n  SP.ARTICLE_GROUP_ID, " + 
					"\n  SP.ARTICLE_NAME, " + 
					"\n  SP.ARTICLE_CYR_NAME, " + 
					"\n  SP.ARTICLE_NZOK_NZOK_CODE, " + 
					"\n  SP.MIN_RESERVE_MEASURE_ID, " + 
					"\n  SP.NZOK_MIN_RESERVE_MEASURE_ID, " + 
					"\n  SP.ARTICLE_GENERICA, " + 
					"\n  SP.ARTICLE_ACTIVE_QUANTITY, " + 
					"\n  SP.ARTICLE_NZOK_IS_FREE, " + 
					"\n%2$s " +
					"\n  SP.ATOMIC_MEASURE_ID, " + 
					"\n  SP.ATOMIC_FACTOR, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_ID, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_FACTOR, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_NAME, " + 
					"\n  SP.QUANTITY_LEFT, " + 
					"\n  0 /*NULL*/ as QUANTITY_SOLD, " + 
					"\n  SP.ARTICLE_NZOK_IS_ACTIVE, " +
					"\n  SP.AARTICLE_IS_DRUG " + 
				"\nFROM " + 
				"\n(select " + 
				"\n  distinct(doic.ARTICLE_ID) ARTICLE_ID " + 
				"\nfrom delivery_order_item_central doic " + 
				"\nleft outer join " + 
				"\n(select " + 
				"\n  distinct(doic1.article_id) article_id " + 
				"\n from delivery_order_item_central doic1 " +  
				"\n where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = " + aOrder.getID() + ") " + 
				"\n" + ") sp2 on (sp2.article_id = doic.article_id) " + 
				"\n" + "where (doic.delivery_order_id = " + aOrder.getID() + ") and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) " + 
					"\n" + ") sp1 " + 
					"\n" + "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) " + 
					"\n" + "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ " +
					"\n" + "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) " +
					"\n" + "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";
				    
		// Reserves are converted from their own measure to atomic units: reserve / measure factor
		// * atomic factor. For example, 20 / 10 * 5 = 10. The result is stored in an int column. A
		// NULL reserve or a missing NZOK measure becomes 0. Delivery type 1 uses the general
		// reserves, and every other type uses the NZOK ones.
		String aMinMaxReserveFields = 
				(aOrder.getDeliveryTypeID() == 1 ?
				"  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
				"\n coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " : 
				"  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
				"\n coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),"					
				); 
		Object[] reserveArgs = new Object[] {"" + aPharmID, aMinMaxReserveFields};
		// Order matters: drop, create, then fill. The insert also reads
		// TmpSpNewOrderArtInfo<pharmID>, which must already exist on this connection.
		DatabaseConnector.executeSQL(String.format(cDropIfExistsTmpDummySpNewOrderDataType2, aPharmID), aOrder.getConnection());			
		// The create follows the drop. Compared with the type 1 dummy layout, this table adds
		// ARTICLE_NZOK_IS_ACTIVE and ARTICLE_IS_DRUG, which the type 2 final table carries.
		DatabaseConnector.executeSQL(String.format(cCreateTmpDummySpNewOrderDataType2, aPharmID), aOrder.getConnection());
		// The fill reads TmpSpNewOrderArtInfo and delivery_order_item_central. The order's items
		// for the other pharmacies must already be stored, or sp1 finds nothing.
		DatabaseConnector.executeSQL(String.format(cInsertTmpDummySpNewOrderDataType2, reserveArgs), aOrder.getConnection());
		
//		Copy the missing articles into the order data table together with their last delivery prices.
		String cSpNewOrderDataType2 = "insert into TmpSpNewOrderDataType2_%1$s " + 
				"\nselect " + 
				"\n  TP1.ARTICLE_ID, " + 
				"\n  0 as QUANTITY_SOLD, " + 
				"\n  TP1.GROUP_ID, " + 
				"\n  TP1.NAME, " + 
				"\n  TP1.CYR_NAME, " + 
				"\n" + 
					(aOrder.getDeliveryTypeID() == 1 ? 
					"  TP1.RESERVE_MEASURE_ID, " + 
					"\n  TP1.QUANTITY_MIN_RESERVE, " + 
					"\n  TP1.QUANTITY_MAX_RESERVE, ": 
					"  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, " + 
					"\n  TP1.QUANTITY_MIN_RESERVE, " + 
					"\n  TP1.QUANTITY_MAX_RESERVE, ") +
				"\n  TP1.GENERICA, " + 
				"\n  TP1.ARTICLE_IS_DRUG, " +
				"\n  TP1.ACTIVE_QUANTITY, " + 
				"\n  TP1.NZOK_CODE, " + 
				"\n  TP1.ARTICLE_NZOK_IS_ACTIVE, " + 
				"\n  TP1.ARTICLE_NZOK_IS_FREE, " + 
				"\n  TP1.ATOMIC_MEASURE_ID, " + 
				"\n  TP1.ATOMIC_FACTOR, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_ID, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_FACTOR, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_NAME, " + 
				"\n  TP1.QUANTITY_LEFT, " + 
				"\n  0 QUANTITY_ORDERED, " + 
				"\n  spr1.DeliveryPrice, " + 
				"\n  spr1.BuyPrice, " + 
				"\n  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, " + 
				"\n  spr1.SupplierID " + 
			"\nfrom TmpDummySpNewOrderDataType2_%1$s tp1 " +
			"\nleft outer join " +  
			"\n( " + 
			    	"\nSELECT " + 
			    			"\n  DI.ID DeliveryItemID, " + 
			    		    "\n  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, " + 
			    		    "\n  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, " + 
					     	"\n  DI.`ARTICLEID` ArticleID, " +
					        "\n  S.`NAME` SupplierName, " + 
					        "\n  D.`SUPPLIER_ID` SupplierID " + 
				    "\nFROM DELIVERY_ITEM DI " + 
				    "\n  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) " + 
				    "\n  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) " +
	    			"\n  INNER JOIN " + 
	    			   "\n    ( " + 
									"\n        %2$s " +
									"\n    ) Spr on (Spr.DeliveryItemID = DI.`ID`) " + 
				"\n  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) " +  
				"\nWHERE " + 
					"\n  (DI.`PHARM_ID` = %1$s) " + 
					"\n " + 
				"\nGROUP BY " +
	    			"\n  DI.ID, DI.SUPPLIER_UNIT_PRICE, " + 
	    		    "\n  DI.BUY_PRICE, D.DEL_DATE " +
				"\nORDER BY " +
					"\n  D.DEL_DATE DESC, DI.ID DESC " + 
			"\n) spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n"; 
		// The returned SQL is placed as %2$s inside the INNER JOIN. Only delivery items it lists
		// contribute a price, so the outer left join leaves prices NULL for articles it does not
		// cover. Those rows get the fixed text as SupplierName. BuyPrice adds the sum of non-NULL
		// price corrections, for example 10.00 + 0.50 - 0.20 = 10.30. With no corrections it adds
		// 0.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		// %1$s receives the int pharmacy ID, which formats the same as the string used for
		// reserveArgs.
		Object[] args2Array = new Object[] { aPharmID, cSpGetLastDelItemGeneral };
		// This appends the dummy rows with zero quantities. With no column list, the select order
		// must match TmpSpNewOrderDataType2 column by column, including generica before the drug
		// flag.
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType2, args2Array), aOrder.getConnection());		
		}
	
	/**
	* Adds to TmpSpNewOrderDataType3_<pharmID> the articles of the order that other pharmacies
	* ordered but the given pharmacy did not, with zero quantities and the last delivery prices.
	*/
	private static void genDummyItemsOrderDataType3DataSet(Order aOrder, int aPharmID) {

		// Same rules as the type 2 method, applied to the Type3 tables. Dropping first lets the
		// create succeed on a reused connection.
		String cDropIfExistsTmpDummySpNewOrderDataType3 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType3_%1$s;";
		// This layout matches the type 2 dummy table. The copy below maps it into the type 3 final
		// table, whose column order is the same.
		String cCreateTmpDummySpNewOrderDataType3 = 
				"create temporary table TmpDummySpNewOrderDataType3_%1$s ( " +  
						"\n  ARTICLE_ID int, " + 
						"\n  GROUP_ID int, " + 
						"\n  NAME varchar(100), " +
						"\n  CYR_NAME varchar(100), " +
						"\n  NZOK_CODE  varchar(5), " + 
						"\n  RESERVE_MEASURE_ID int, " + 
						"\n  ANZOK_MIN_RESERVE_MEASURE_ID int, " + 
						"\n  GENERICA varchar(100), " + 
						"\n  ACTIVE_QUANTITY varchar(50), " + 
						"\n  ARTICLE_NZOK_IS_FREE  char(1), " + 
						"\n  QUANTITY_MIN_RESERVE int, " + 
						"\n  QUANTITY_MAX_RESERVE int, " + 
						"\n  ATOMIC_MEASURE_ID int, " + 
						"\n  ATOMIC_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_ID int, " + 
						"\n  AUTO_DELIVERY_MEASURE_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_NAME varchar(100), " + 
						"\n  QUANTITY_LEFT int, " + 
						"\n  QUANTITY_SOLD int, " + 
						"\n  ARTICLE_NZOK_IS_ACTIVE char(1), " + 
						"\n  ARTICLE_IS_DRUG char(1), " +
						"\n  primary key(article_id));";
		// The anti-join keeps articles other pharmacies put in this order that the given pharmacy
		// did not. %2$s must supply exactly the two reserve columns with a trailing comma.
		// Articles without a MEASURE row for MIN_RESERVE_MEASURE_ID are dropped by the INNER JOIN.
		String cInsertTmpDummySpNewOrderDataType3 = "insert into TmpDummySpNewOrderDataType3_%1$s " + 
				"\nSELECT " + 
				"\n  SP.ARTICLE_ID, " + 
				"\n  SP.ARTICLE_GROUP_ID, " + 
				"\n  SP.ARTICLE_NAME, " + 
				"\n  SP.ARTICLE_CYR_NAME, " + 
				"\n  SP.ARTICLE_NZOK_NZOK_CODE, " + 
				"\n  SP.MIN_RESERVE_MEASURE_ID, " + 
				"\n  SP.NZOK_MIN_RESERVE_MEASURE_ID, " + 
				"\n  SP.ARTICLE_GENERICA, " + 
				"\n  SP.ARTICLE_ACTIVE_QUANTITY, " + 
				"\n  SP.ARTICLE_NZOK_IS_FREE, " + 
				"\n%2$s " +
				"\n  SP.ATOMIC_MEASURE_ID, " + 
				"\n  SP.ATOMIC_FACTOR, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_ID, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_FACTOR, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_NAME, " + 
				"\n  SP.QUANTITY_LEFT, " + 
				"\n  0 /*NULL*/ as QUANTITY_SOLD, " + 
				"\n  SP.ARTICLE_NZOK_IS_ACTIVE, " +
				"\n  SP.AARTICLE_IS_DRUG " + 
			"\nFROM " + 
			"\n(select " + 
			"\n  distinct(doic.ARTICLE_ID) ARTICLE_ID " + 
			"\nfrom delivery_order_item_central doic " + 
			"\nleft outer join " + 
			"\n(select " + 
			"\n  distinct(doic1.article_id) article_id " + 
			"\n from delivery_order_item_central doic1 " +  
			"\n where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = " + aOrder.getID() + ") " + 
			"\n" + ") sp2 on (sp2.article_id = doic.article_id) " + 
			"\n" + "where (doic.delivery_order_id = " + aOrder.getID() + ") and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) " + 
				"\n" + ") sp1 " + 
				"\n" + "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) " + 
				"\n" + "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ " +
				"\n" + "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) " +
				"\n" + "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";
		    
		// Delivery type 1 takes the general reserves, any other type the NZOK reserves. Both are
		// converted to atomic units, and NULL becomes 0.
		String aMinMaxReserveFields = 
			(aOrder.getDeliveryTypeID() == 1 ? 
			"  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
			"\n coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " : 
			"  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
			"\n coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),"					
		); 
		// %1$s is the pharmacy ID as text and %2$s the pair of converted reserve columns.
		Object[] reserveArgs = new Object[] {"" + aPharmID, aMinMaxReserveFields};
		// Drop, create and insert must run in this order on the same connection that holds
		// TmpSpNewOrderArtInfo<pharmID>.
		DatabaseConnector.executeSQL(String.format(cDropIfExistsTmpDummySpNewOrderDataType3, aPharmID), aOrder.getConnection());			
		// The create must run before the fill. Both use the pharmacy-suffixed name built from the
		// same ID.
		DatabaseConnector.executeSQL(String.format(cCreateTmpDummySpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertTmpDummySpNewOrderDataType3, reserveArgs), aOrder.getConnection());
			
//		Copy the missing articles into the order data table together with their last delivery prices.
		String cSpNewOrderDataType3 = "insert into TmpSpNewOrderDataType3_%1$s " + 
			"\nselect " + 
			"\n  TP1.ARTICLE_ID, " + 
			"\n  0 as QUANTITY_SOLD, " + 
			"\n  TP1.GROUP_ID, " + 
			"\n  TP1.NAME, " + 
			"\n  TP1.CYR_NAME, " + 
			"\n" + 
				(aOrder.getDeliveryTypeID() == 1 ? 
				"  TP1.RESERVE_MEASURE_ID, " + 
				"\n  TP1.QUANTITY_MIN_RESERVE, " + 
				"\n  TP1.QUANTITY_MAX_RESERVE, ": 
				"  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, " + 
				"\n  TP1.QUANTITY_MIN_RESERVE, " + 
				"\n  TP1.QUANTITY_MAX_RESERVE, ") +
			"\n  TP1.GENERICA, " + 
			"\n  TP1.ARTICLE_IS_DRUG, " +
			"\n  TP1.ACTIVE_QUANTITY, " + 
			"\n  TP1.NZOK_CODE, " + 
			"\n  TP1.ARTICLE_NZOK_IS_ACTIVE, " + 
			"\n  TP1.ARTICLE_NZOK_IS_FREE, " + 
			"\n  TP1.ATOMIC_MEASURE_ID, " + 
			"\n  TP1.ATOMIC_FACTOR, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_ID, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_FACTOR, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_NAME, " + 
			"\n  TP1.QUANTITY_LEFT, " + 
			"\n  0 QUANTITY_ORDERED, " + 
			"\n  spr1.DeliveryPrice, " + 
			"\n  spr1.BuyPrice, " + 
			"\n  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, " + 
			"\n  spr1.SupplierID " + 
		"\nfrom TmpDummySpNewOrderDataType3_%1$s tp1 " +
		"\nleft outer join " +  
		"\n( " + 
		    	"\nSELECT " + 
		    			"\n  DI.ID DeliveryItemID, " + 
		    		    "\n  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, " + 
		    		    "\n  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, " + 
				     	"\n  DI.`ARTICLEID` ArticleID, " +
				        "\n  S.`NAME` SupplierName, " + 
				        "\n  D.`SUPPLIER_ID` SupplierID " + 
			    "\nFROM DELIVERY_ITEM DI " + 
			    "\n  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) " + 
			    "\n  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) " +
    			"\n  INNER JOIN " + 
    			   "\n    ( " + 
								"\n        %2$s " +
								"\n    ) Spr on (Spr.DeliveryItemID = DI.`ID`) " + 
			"\n  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) " +  
			"\nWHERE " + 
				"\n  (DI.`PHARM_ID` = %1$s) " + 
				"\n " + 
			"\nGROUP BY " +
    			"\n  DI.ID, DI.SUPPLIER_UNIT_PRICE, " + 
    		    "\n  DI.BUY_PRICE, D.DEL_DATE " +
			"\nORDER BY " +
				"\n  D.DEL_DATE DESC, DI.ID DESC " + 
		"\n) spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n"; 
		// Only delivery items returned by this SQL can supply prices. Articles it misses keep NULL
		// prices and the fixed supplier text.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		Object[] args2Array = new Object[] { aPharmID, cSpGetLastDelItemGeneral };
		// This adds the priced dummy rows to the type 3 table. insertGeneratedDummyOrderData then
		// copies them into the order items.
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType3, args2Array), aOrder.getConnection());	
	}		
	

	/**
	 * Adds to this pharmacy's type 4 data set a row for each article other pharmacies hold in the
	 * saved order, with quantities sold and ordered at 0. The order must already have its ID and
	 * items.
	 */
	private static void genDummyItemsOrderDataType4DataSet(Order aOrder, int aPharmID) {
		// Dropping first allows the method to run again on the same connection.
		String cDropIfExistsTmpDummySpNewOrderDataType4 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType4_%1$s;";
		// These are the same columns as the type 2 and type 3 dummy tables, including the NZOK
		// activity and drug flags that the type 4 final table expects.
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

		// The order ID is not an argument here, since it is already concatenated into the template
		// text.
		Object[] insertArgs = {aPharmID + "", aMinMaxReserveFields};

		// The table is per connection and suffixed with the pharmacy ID. Dropping it first lets
		// the method run again on the same connection.
		DatabaseConnector.executeSQL(
					String.format(cDropIfExistsTmpDummySpNewOrderDataType4, aPharmID),
					aOrder.getConnection());
		// The create comes between the drop and the fill. All three run on the connection that
		// holds TmpSpNewOrderArtInfo.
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
		// %1$s is the pharmacy ID and %2$s the delivery-item query. Only the delivery item that
		// query picks can price an article.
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
		// sb stays empty until the first valid token, so the separator test never adds a leading
		// comma.
		StringBuilder sb = new StringBuilder();
		// split drops trailing empty strings but keeps inner ones, such as the one between two
		// adjacent commas, so the blank check below is still needed.
		for (String idStr : aIDs.split(",")) {
			if (!idStr.trim().isEmpty()) {
				// Integer.parseInt writes each token back in plain form, so "007" becomes 7 in the
				// list.
				sb.append(sb.length() > 0 ? "," : "").append(Integer.parseInt(idStr.trim()));
			}
		}
		return sb.toString();
	}

	/**
	 * This returns true as soon as a token parses to aInt. Tokens are not trimmed here, so each
	 * one must be a bare integer.
	 */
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

	/**
	 * Filters aPharmacyList by the ID tokens. Each pharmacy appears at most once, even if its ID
	 * is listed twice, because the loop runs over the pharmacies and not over the IDs.
	 */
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
	
	/**
	 * Turns the order's comma-separated pharmacy selection into Pharmacy objects from
	 * PharmacyController's list. Many builders in this class call it again each time, so the
	 * selection string of the Order decides every per-pharmacy column set.
	 */
	public static ArrayList<Pharmacy> getSelectedPharmacies(Order aOrder) {
		String[] aPharmacyIDs = aOrder.getSelectedPharmacies().split(",");
		// "".split(",") yields {""}, so an empty selection becomes {"-1"}, meaning all pharmacies.
		if ((aPharmacyIDs.length == 0) || ((aPharmacyIDs.length == 1) & aPharmacyIDs[0].equals(""))) {
			aPharmacyIDs = new String[]{"-1"};
		}		
		// The selection keeps the order of PharmacyController's list. The union branches and
		// column blocks built later follow that order.
		ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(), aPharmacyIDs);
		return aSelectedPharmacyList;		
	}	
	
	/**
	 * Order types other than 1 to 4 do nothing.
	 */
	public static void genOrderDataTypeXTempDataSet(Order aOrder, int aPharmID) {
		// Dispatches on the order type to the generator that builds
		// TmpSpNewOrderDataType<type>_<pharmacy>. getObjectTempTableName must return the matching
		// name for the copy step to find it.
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
	
	/**
	 * Dispatches to the dummy generator of the order type. Each one expects the article info table
	 * and the final type table to exist on the connection, and the order to be saved already.
	 */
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
		// The name pattern still contains %1$s, which each loop pass fills with the pharmacy ID.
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
			// sb1 collects the per-pharmacy columns of the current branch before the trailing
			// comma is cut.
			StringBuilder sb1 = new StringBuilder();
			for (Pharmacy ph1: aSelected) {
				// Only the branch's own pharmacy reads from TP. Every branch emits the same six
				// columns for every pharmacy, in the same list order.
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
		
			// Each branch reads its own pharmacy's temp table. The inner join drops articles whose
			// group ID has no ARTICLE_GROUP row.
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
	
	/**
	 * Builds the optional WHERE used when a temp table TP is copied into the order items. With
	 * groups "4,7", producer 3 and inactive articles hidden, the result joins ARTICLE A and
	 * filters on TP.ARTICLE_GROUP_ID IN (4,7), A.PRODUCER_ID IN (3) and IS_SALABLE 'T', combined
	 * with AND. With no condition the result is empty and the copy takes every row.
	 */
	public static String getGeneralArticleFilter(Order aOrder) {
		StringBuilder sb = new StringBuilder();
		String aFilterStr = "";
		aFilterStr = getArticleGroupIDFilter(aOrder);
		// Conditions are joined with AND only when something precedes them. Each one starts with a
		// space, which the WHERE insertion below relies on.
		if (!aFilterStr.equals("")) {
			sb.append(String.format(" (TP.`ARTICLE_GROUP_ID` IN (%1$s)) ", aFilterStr));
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

	/**
	 * Creates only the header row of a new order and stores its new ID in aOrder, so later item
	 * edits attach to it.
	 */
	public static void insertDelOrderEmptyMaster(Order aOrder, ArrayList<Pharmacy> aSelected) {
			// The next document number after the current highest, 1 on an empty table.
			int aOrderDocNo = Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(document_no), 0) + 1 from delivery_order_central; ", aOrder.getConnection()));
			// PHARM_IDS stores the normalized ID list, so " 3, 5" becomes "3,5". DEL_TYPE_ID is
			// written as a quoted number, and DOCUMENT_DATE takes the database's current
			// timestamp.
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
			// The document number is one above the current highest across all orders, so the first
			// order gets 1.
			int aOrderDocNo = Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(document_no), 0) + 1 from delivery_order_central; ", aOrder.getConnection()));
			DatabaseConnector.executeSQL(String.format("insert into delivery_order_central ( \n`SUPPLIER_ID`, `ORDER_TYPE_ID`,`DOCUMENT_NO`, `DOCUMENT_DATE`, `DEL_TYPE_ID`, `PHARM_IDS`) values (\n%1$d, %2$d, %3$d, CURRENT_TIMESTAMP, '%4$d', '%5$s');", aOrder.getSupplierID(), aOrder.getOrderType(), aOrderDocNo, aOrder.getDeliveryTypeID(), toIdList(aOrder.getSelectedPharmacies())), aOrder.getConnection());	
			aOrder.setID(Integer.parseInt(DatabaseConnector.getSQLValue("select max(id) from delivery_order_central;", aOrder.getConnection())));
			String aObjTempTableName = getObjectTempTableName(aOrder);
			// Placeholders: %1$d is the order ID, %2$d the pharmacy ID, %3$s that pharmacy's temp
			// table, and %4$s the article filter. coalesce stores 0 for any NULL quantity, price
			// or supplier, such as the missing prices of articles without deliveries.
			String cInsertOrderData = "insert into delivery_order_item_central ( \n"
					+ "`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, \n"
					+ "`QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `PHARM_ID`, `SUPPLIER_ID`) \n"
					+ "SELECT %1$d, TP.`ARTICLE_ID`, coalesce(TP.`QUANTITY_ORDERED`, 0), coalesce(TP.`QUANTITY_SOLD`, 0), \n"
					+ "coalesce(TP.`QUANTITY_LEFT`, 0), coalesce(TP.`DELIVERY_PRICE`, 0), coalesce(TP.`BUY_PRICE`, 0), %2$d, coalesce(TP.`SUPPLIER_ID`, 0) FROM %3$s TP %4$s \n";
			// One insert runs per pharmacy. A pharmacy whose temp table is empty, or whose rows
			// the filter removes, adds no items.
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
			// The table name pattern comes from the order type, as in the first copy, so the dummy
			// rows land in the same order.
			String aObjTempTableName = getObjectTempTableName(aOrder);
			String cInsertOrderData = "insert into delivery_order_item_central ( \n"
					+ "`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, \n"
					+ "`QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `PHARM_ID`, `SUPPLIER_ID`) \n"
					+ "SELECT %1$d, TP.`ARTICLE_ID`, coalesce(TP.`QUANTITY_ORDERED`, 0), coalesce(TP.`QUANTITY_SOLD`, 0), \n"
					+ "coalesce(TP.`QUANTITY_LEFT`, 0), coalesce(TP.`DELIVERY_PRICE`, 0), coalesce(TP.`BUY_PRICE`, 0), %2$d, coalesce(TP.`SUPPLIER_ID`, 0) FROM %3$s TP %4$s \n";
			// By this point each pharmacy's table holds only the dummy rows, because
			// genOrderDataSet emptied it before the dummy pass.
			for (Pharmacy aPharmacy : aSelected) {
				DatabaseConnector.executeSQL(String.format(cInsertOrderData,
						aOrder.getID(),
						aPharmacy.getID(),
						String.format(aObjTempTableName, aPharmacy.getID()),						
						getGeneralArticleFilter(aOrder)), aOrder.getConnection());	
			}
	}	
	
/**
 * Static helpers that generate order data and build the order item SQL. The per-pharmacy name,
 * caption and width arrays must stay index-aligned with the pivot columns in the SQL.
 */
	
	/*
	 * ************************************************************************************
	 * Generation of data for the order
	 * ************************************************************************************
	*/	
	
	public static void genOrderDataSet(Order aOrder){
		// fix missing auto_delivery_measure_id in article table
		String aSQL =
			  "UPDATE ARTICLE A SET A.AUTO_DELIVERY_MEASURE_ID = ( \n"+
			  "\t\t  SELECT \n"+
			  "\t\t    M.ID \n"+
			  "\t\t  FROM MEASURE M \n"+
			  "\t\t  WHERE M.ARTICLE_ID=A.ID AND M.FACTOR = 1) \n"+
			  "\t\tWHERE NOT EXISTS ( \n"+
			  "\t\t  SELECT M.ID FROM MEASURE M WHERE M.ID=A.AUTO_DELIVERY_MEASURE_ID \n"+
			  "\t\t  ); \n";
		// This runs before any data is generated, so that later joins on AUTO_DELIVERY_MEASURE_ID
		// find a measure. An article whose current value matches no measure gets its FACTOR = 1
		// measure, or null if it has none.
		DatabaseConnector.executeSQL(aSQL, aOrder.getConnection());
		// The selection is resolved once here and used for every pass below, so all passes cover
		// the same pharmacies.
		ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacies(aOrder);
		// Order type 0 only creates an empty master record and skips both the real and the dummy
		// generation.
		if (aOrder.getOrderType()==0){
			// if only an empty order is to be created then bypass data generating and just create empty record
			insertDelOrderEmptyMaster(aOrder, aSelectedPharmacyList);
		}else{	
			// generate order data tmp tables for each selected pharmacy
			for (Pharmacy aPharmacy: aSelectedPharmacyList){
	    		// Builds this pharmacy's temp tables for the order type. All of them stay on
	    		// aOrder's connection for the copy and dummy steps.
	    		genOrderDataTypeXTempDataSet(aOrder, aPharmacy.getID());
			}
			
			// create items for master based on quantities in each tmp table
			insertGeneratedOrderData(aOrder, aSelectedPharmacyList);
			
			// generate dummy data for each selected pharmacy
			String aTmpTableName = getObjectTempTableName(aOrder);	
			// The temp table name is a format pattern filled with the pharmacy ID. Each table is
			// emptied here so the dummy pass does not see the rows already used for the real
			// items.
			for (Pharmacy aPharmacy: aSelectedPharmacyList){
				// delete tmp table data before populating
				DatabaseConnector.executeSQL(
						String.format("delete from %1$s; "
							,String.format(aTmpTableName, aPharmacy.getID()))	
				  	,aOrder.getConnection());
				// insert dummy data
				getDummyItemsForDataTypeXTempDataSet(aOrder, aPharmacy.getID());
			}
			
			// create dummy items for master based on quantities in each tmp table
			insertGeneratedDummyOrderData(aOrder, aSelectedPharmacyList);
		}	
	}
	
	/*
	 * ************************************************************************************
	 * Methods relating to properties of order fields
	 * ************************************************************************************
	*/		
		
	public static String[] getGeneralFieldNames(Order aOrder) {
		// The general, non-pharmacy columns of the order grid. getGeneralFieldCaptions and
		// getGeneralFieldDataTypes list their entries in this same order.
		String[] aRes = new String[] {
				"ARTICLE_ID"
				,"ARTICLE_NZOK_CODE"
				,"ARTICLE_CYR_NAME"
				,"QUANTITY_MIN_RESERVE"
				,"QUANTITY_MAX_RESERVE"
				};

		return aRes;
	}		
	
	public static String[] getGeneralFieldCaptions(Order aOrder) {
		// Captions line up with getGeneralFieldNames by index.
		String[] aRes = new String[] {
				 "Код"
				,"НЗОК код"
				,"Наименование (кир.)"
				,"Мин. резерв"				
				,"Макс. резерв"	
				};

		return aRes;
	}	
	
	public static int[] getGeneralFieldNamesWidths(Order aOrder) {
		// Widths for the general grid columns, read in the same order as the names.
		int[] aRes = new int[] {
				 10
				,20
				,280
				,120
				,60
				,60
				,20
				,20
				};

		return aRes;
	}
	
	public static String[] getLocalFieldNames(Order aOrder) {
		// These are the per-pharmacy columns. getObjectFieldNames appends each pharmacy ID to
		// them, so BUY_PRICE becomes BUY_PRICE3 for pharmacy 3.
		String[] aLocalFieldNames = new String[] {
				"QUANTITY_LEFT"
				,"QUANTITY_SOLD"
				,"QUANTITY_ORDERED"
				,"BUY_PRICE"
				,"SUPPLIER_NAME"
				};

		return aLocalFieldNames;
	}
	
	/**
	 * Types align index by index with getLocalFieldNames.
	 */
	public static DataObjectPropertyType[] getLocalFieldDataTypes(Order aOrder) {
		DataObjectPropertyType[] aLocalFieldNames = new DataObjectPropertyType[] {
				DataObjectPropertyType.FLOAT
				,DataObjectPropertyType.FLOAT				
				,DataObjectPropertyType.INTEGER				
				,DataObjectPropertyType.FLOAT
				,DataObjectPropertyType.STRING
				};

		return aLocalFieldNames;
	}	
	
	/**
	 * The names repeat the local list once per selected pharmacy, in the order
	 * getSelectedPharmacies returns.
	 */
	public static String[] getObjectFieldNames(Order aOrder) {
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		// Size is local field count × selected pharmacies, and each name gets the pharmacy ID
		// appended, e.g. QUANTITY_LEFT7. No selected pharmacy gives an empty array.
		aObjectFields = new String[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			String[] aLocalFieldNames = getLocalFieldNames(aOrder);
			for (int i = 0; i < aLocalFieldNames.length; i++) {
				aObjectFields[j++] = aLocalFieldNames[i]+ph.getID();
			}
		}

		return aObjectFields;
	}
	
	/**
	 * Captions follow getObjectFieldNames position for position, one block of five per pharmacy.
	 */
	public static String[] getObjectFieldCaptions(Order aOrder) {
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new String[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			// Five captions per pharmacy, in the order of getLocalFieldNames. Changing that list's
			// length without changing this block leaves nulls or overflows the array.
			aObjectFields[j++] = "Нал. кол.";
			aObjectFields[j++] = "Продадено";
			aObjectFields[j++] = "Поръчано";
			aObjectFields[j++] = "Пок. цена";
			aObjectFields[j++] = "Доставчик";
		}

		return aObjectFields;
	}	
	
	/**
	 * These columns sum over all pharmacies. Their names match the totals the item view SQL
	 * produces.
	 */
	public static String[] getTotalFieldNames(Order aOrder) {
		String[] aTotalFieldNames = new String[] {
				"QUANTITY_LEFT"
				,"QUANTITY_SOLD"
				,"QUANTITY_ORDERED"
				};

		return aTotalFieldNames;
	}
	
	/**
	 * Captions line up with getTotalFieldNames by index.
	 */
	public static String[] getTotalFieldCaptions(Order aOrder) {
		String[] aTotalFieldNames = new String[] {
				"Нал. кол."
				,"Продадено"
				,"Поръчано"
				};

		return aTotalFieldNames;
	}	
	
	/**
	 * Widths follow getObjectFieldNames position for position. The supplier column is the widest.
	 */
	public static int[] getObjectFieldNamesWidths(Order aOrder) {
		int[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new int[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			// Five widths per pharmacy, in the same order as getLocalFieldNames.
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 120;
		}

		return aObjectFields;
	}	
	
	public static int[] getTotalFieldWidths(Order aOrder) {
		// Widths align index by index with getTotalFieldNames.
		int[] aTotalFieldWidths = new int[] {
				30
				,30
				,30
				};

		return aTotalFieldWidths;
	}	
	
	/**
	 * Only the ordered quantity of each pharmacy is editable. The names match the ones built in
	 * getObjectFieldNames.
	 */
	public static String[] getEditableFieldNames(Order aOrder) {
		// There is one entry per selected pharmacy, so pharmacies 3 and 5 give QUANTITY_ORDERED3
		// and QUANTITY_ORDERED5.
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new String[aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			aObjectFields[j++] = "QUANTITY_ORDERED"+ph.getID();
		}

		return aObjectFields;
	}	
	
	/*
	 * ************************************************************************************
	 * Methods for getting SQL for order items
	 * ************************************************************************************
	*/	
	
	public static String getOrderItemsInnerSql(Order aOrder){
		// Builds the innermost item query: one union all branch per selected pharmacy, each
		// reading that pharmacy's items of the order and returning article code, NZOK code, name,
		// and five columns per pharmacy.
		StringBuilder sb = new StringBuilder();
		ArrayList<Pharmacy> aSelectedPharm = getSelectedPharmacies(aOrder);
		// aSelectedPharm drives the union branches and aPharmList the column list inside each
		// branch. Both come from the same call, so their order agrees.
		ArrayList<Pharmacy> aPharmList = getSelectedPharmacies(aOrder);
		// one select per pharmacy; only the current pharmacy's columns carry data, the others are 0
		for (Pharmacy aCurrentPharmacy: aSelectedPharm){
			// The separator goes only between selects. With no selected pharmacy the result is an
			// empty string.
			if (sb.length()>0){
				sb.append("\n union all \n\n");
			}
			// Every branch starts with the same three article columns, so union all lines them up.
			sb.append(
					  "select \n"
					+ "  doic.`ARTICLE_ID` as ARTICLE_ID, \n"
					+ "  an.`NZOK_CODE` as ARTICLE_NZOK_CODE, \n"
					+ "  a.`CYR_NAME` as ARTICLE_CYR_NAME, \n"
			);
			for (Pharmacy ph: aPharmList){
				// Pivot: every select in the union lists the columns of all pharmacies, and only
				// the current pharmacy's columns read doic while the rest are 0. With pharmacies 3
				// and 5, the rows for 3 give QUANTITY_LEFT3 = doic value and QUANTITY_LEFT5 = 0,
				// so the column lists match for union all and the outer sum merges them per
				// article.
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_LEFT` ":"  0");
				sb.append(
						   " as QUANTITY_LEFT"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_SOLD` ":"  0");
				sb.append(
						   " as QUANTITY_SOLD"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_ORDERED` ":"  0");
				sb.append(
						   " as QUANTITY_ORDERED"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  round(doic.`BUY_PRICE`, 2) ":"  0");
				sb.append(
						   " as BUY_PRICE"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`SUPPLIER_ID` ":"  0");
				sb.append(
						   " as SUPPLIER_ID"+ph.getID()+", \n");

			}
			// remove the trailing comma
			sb.deleteCharAt(sb.length()-3);
			// Each branch reads only its own pharmacy's items of this order. The inner join drops
			// items whose article row is missing.
			sb.append(String.format(
						  "from `delivery_order_item_central` doic \n"
						+ "inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n"
						+ "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n"
						+ "  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n"
						+ "   and (doic.`PHARM_ID` = %2$d) \n "
					, aOrder.getID(), aCurrentPharmacy.getID()
			));
		}
		
		return sb.toString();
	}
		
	/**
	 * Groups the pivoted item rows by article and converts the stored quantities with the
	 * auto-delivery and atomic measure factors. It adds the reserves, the cross-pharmacy totals,
	 * the measure name and mad_factor. getOrderItemsViewSql reads it as sp1.
	 */
	public static String getOrderItemsOuterViewSql(
			  Order aOrder
			, ArrayList<Pharmacy> aPhList
	){
		StringBuilder sb = new StringBuilder();
		sb.append("select \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name, \n");
		// Delivery type 1 uses the article reserves with the mrf measure, any other type uses the
		// NZOK reserves with mrn. The join chosen further down must use the same condition, or the
		// alias is undefined.
		sb.append((aOrder.getDeliveryTypeID()==1)?
					   "a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					  +"a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
					:"an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					+"an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
		);
		for (Pharmacy ph: aPhList){
			// Raw sums are multiplied by mad.FACTOR / ma.FACTOR. A sum of 3 with mad factor 10 and
			// ma factor 1 gives 30. A null factor from a missing measure makes the value null.
			sb.append(String.format(
						  "  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n"
						, ph.getID()));
			// Other pharmacies contribute 0 here, so the sum returns the single price or supplier
			// id only while an article has at most one item row per pharmacy.
			sb.append(String.format(
					  "  sum(buy_price%1$d)  as buy_price%1$d, \n"
					, ph.getID()));
			sb.append(String.format(
					  "  sum(supplier_id%1$d)  as supplier_id%1$d, \n"
					, ph.getID()));
		}		
		// These cross-pharmacy expressions are built as text and joined with " + ". An empty
		// pharmacy list leaves them empty.
		String aQuantityLeftSum = "";
		String aQuantitySoldSum = "";
		String aQuantityOrderedSum = "";
		String aTotalBuyPriceSum = "";
		for (Pharmacy ph: aPhList){
			// With pharmacies 3 and 5, the left total becomes (sum(quantity_left3) +
			// sum(quantity_left5)) * mad.FACTOR / ma.FACTOR.
			aQuantityLeftSum+=(aQuantityLeftSum.length()>0?" + ":"")+String.format(
					  "sum(quantity_left%1$d)"
					, ph.getID());
			aQuantitySoldSum+=(aQuantitySoldSum.length()>0?" + ":"")+String.format(
					  "sum(quantity_sold%1$d)"
					, ph.getID());
			aQuantityOrderedSum+=(aQuantityOrderedSum.length()>0?" + ":"")+String.format(
					  "(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) "
					, ph.getID());
			// multiply sum(quantity_ordered%1$d) by "mad.`FACTOR` / ma.`FACTOR`)" 
			//  because those are not multiplied yet and after multiplication get price
			aTotalBuyPriceSum+=(aTotalBuyPriceSum.length()>0?" + ":"")+String.format(
					  "round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) "
					, ph.getID());
		}
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n"
				, aQuantityLeftSum));
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n"
				, aQuantitySoldSum));				
		// The total is the sum of the per-pharmacy rounded-up values, so it equals the sum of the
		// shown columns. Two pharmacies at 1.2 give 2 + 2 = 4, not ceil(2.4) = 3.
		sb.append(String.format(
				  "(%1$s) as quantity_ordered, \n"
				, aQuantityOrderedSum));
		// Per pharmacy, the price part is ordered sum × mad / ma × price, rounded to 2 places. An
		// ordered sum of 12 with factors 5 and 1 and price 0.40 gives 24.00.
		sb.append(String.format(
				  "(%1$s) as total_buy_price, \n"
				, aTotalBuyPriceSum));
		sb.append(
				  "mnd.`NAME` measure_name, \n");
		// mad_factor is exposed so the outer view can divide ordered quantities back when pricing.
		sb.append(
				  "mad.`FACTOR` mad_factor, \n");
		// remove the trailing comma
		sb.deleteCharAt(sb.length()-3);
		// The pivoted inner query becomes sp. Its column names are matched case-insensitively by
		// the lower-case names used above.
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSql(aOrder));
		sb.append(") sp \n");
		sb.append(  "left outer join `article` a on (a.`ID` = sp.article_id) \n"
				  + "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		sb.append((aOrder.getDeliveryTypeID()==1)?
				   "left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n"					
				:"left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n"
		);		
		// ma is the article's atomic measure. More than one atomic measure per article would
		// repeat the sp rows before grouping and inflate the sums.
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		// mad is the article's auto-delivery measure. It supplies the factor and, through mnd, the
		// measure name.
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		// Grouping by article folds the per-pharmacy rows of the union into one row per article.
		sb.append("group by \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name \n");
		
		return sb.toString();
	}	
	
	/**
	 * The outermost item query. It reads sp1 from getOrderItemsOuterViewSql, adds supplier names
	 * per pharmacy, and recomputes total_buy_price from the per-pharmacy columns.
	 * aIsMasterDetailView drops the per-pharmacy columns.
	 */
	public static String getOrderItemsViewSql(Order aOrder, boolean aIsMasterDetailView){
		StringBuilder sb = new StringBuilder();
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);		
		sb.append("select \n");
		sb.append(  "  sp1.article_id, \n");
		sb.append(  "  sp1.article_nzok_code, \n");
		sb.append(  "  sp1.article_cyr_name, \n");
		sb.append(  "  sp1.quantity_min_reserve, \n");
		sb.append(  "  sp1.quantity_max_reserve, \n");
		// The master-detail view leaves out the per-pharmacy columns and keeps only the totals.
		if (!aIsMasterDetailView){
			for (Pharmacy ph: aPhList){		
				sb.append(String.format(
						  "  sp1.quantity_left%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.quantity_sold%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.quantity_ordered%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.buy_price%1$d, \n"
						, ph.getID()
					));
				// The placeholder text is shown when the supplier id matches no supplier row.
				sb.append(String.format(
						  "  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n"
						, ph.getID()
					));
			}
		}
		// The totals are selected in both views.
		sb.append(  "  sp1.quantity_left, \n");
		sb.append(  "  sp1.quantity_sold, \n");
		sb.append(  "  sp1.quantity_ordered, \n");
		// get total_buy_price
		String aTotalStr = "";
		for (Pharmacy ph: aPhList){
			if (aTotalStr.length()>0){
				aTotalStr+=" + ";
			}
			// Each pharmacy's price is buy_price × quantity_ordered / mad_factor, rounded to 2
			// places. Price 2.50, ordered 30, factor 10 gives 7.50.
			aTotalStr += String.format(
					 "round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)"
					, ph.getID());
		}
		// With pharmacies 3 and 5 this reads (round(sp1.buy_price3 * ...) + round(sp1.buy_price5 *
		// ...)) as total_buy_price.
		aTotalStr = "("+aTotalStr+") as total_buy_price, \n";
		sb.append(aTotalStr);
		sb.append(  "  sp1.measure_name \n");
		// sp1 is the outer view, so every column named above must exist in it.
		sb.append("from ( \n");
		sb.append(getOrderItemsOuterViewSql(aOrder, aPhList));
		sb.append(") sp1 \n");
		// One supplier join per pharmacy, with alias suppl<ID> matching the supplier_name columns
		// above.
		for (Pharmacy ph: aPhList){
			sb.append(String.format(
					  "left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n"
					, ph.getID()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Same query as getOrderItemsOuterViewSql with article generica and active quantity added.
	 * Changes to one must be repeated in the other.
	 */
	public static String getOrderItemsOuterViewSqlForPreview(
			  Order aOrder
			, ArrayList<Pharmacy> aPhList			
	){
		StringBuilder sb = new StringBuilder();
		sb.append("select \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name, \n"
				  + "  a.generica article_generica, \n"
				  + "  a.active_quantity article_active_quantity, \n");
		// The reserve columns are chosen by delivery type, and the matching measure join below
		// uses the same test.
		sb.append((aOrder.getDeliveryTypeID()==1)?
					   "a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					  +"a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
					:"an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					+"an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
		);
		for (Pharmacy ph: aPhList){
			sb.append(String.format(
						  "  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
					  "  sum(buy_price%1$d)  as buy_price%1$d, \n"
					, ph.getID()));
			sb.append(String.format(
					  "  sum(supplier_id%1$d)  as supplier_id%1$d, \n"
					, ph.getID()));
		}		
		String aQuantityLeftSum = "";
		String aQuantitySoldSum = "";
		String aQuantityOrderedSum = "";
		String aTotalBuyPriceSum = "";
		for (Pharmacy ph: aPhList){
			aQuantityLeftSum+=(aQuantityLeftSum.length()>0?" + ":"")+String.format(
					  "sum(quantity_left%1$d)"
					, ph.getID());
			aQuantitySoldSum+=(aQuantitySoldSum.length()>0?" + ":"")+String.format(
					  "sum(quantity_sold%1$d)"
					, ph.getID());
			aQuantityOrderedSum+=(aQuantityOrderedSum.length()>0?" + ":"")+String.format(
					  "(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) "
					, ph.getID());
			// multiply sum(quantity_ordered%1$d) by "mad.`FACTOR` / ma.`FACTOR`)" 
			//  because those are not multiplied yet and after multiplication get price
			aTotalBuyPriceSum+=(aTotalBuyPriceSum.length()>0?" + ":"")+String.format(
					  "round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) "
					, ph.getID());
		}
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n"
				, aQuantityLeftSum));
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n"
				, aQuantitySoldSum));				
		sb.append(String.format(
				  "(%1$s) as quantity_ordered, \n"
				, aQuantityOrderedSum));
		sb.append(String.format(
				  "(%1$s) as total_buy_price, \n"
				, aTotalBuyPriceSum));
		sb.append(
				  "mnd.`NAME` measure_name, \n");
		sb.append(
				  "mad.`FACTOR` mad_factor, \n");
		// remove the trailing comma
		sb.deleteCharAt(sb.length()-3);
		// The inner query is the same as for the regular view, so the preview lists the same
		// articles and values.
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSql(aOrder));
		sb.append(") sp \n");
		sb.append(  "left outer join `article` a on (a.`ID` = sp.article_id) \n"
				  + "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		sb.append((aOrder.getDeliveryTypeID()==1)?
				   "left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n"					
				:"left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n"
		);
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		sb.append("group by \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name \n");
		
		return sb.toString();
	}


    /**
     * The preview variant of getOrderItemsViewSql. Its columns get aliases such as ArticleName and
     * QuantityOrdered, it adds generica and active quantity, and it reads the preview outer view.
     */
    public static String getOrderItemsViewSqlForPreview(Order aOrder, boolean aIsMasterDetailView) {        
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
        sb.append("select \n");
        sb.append("  sp1.article_id, \n");
        sb.append("  sp1.article_nzok_code ArticleNZOKCode, \n");
        sb.append("  sp1.article_cyr_name ArticleName, \n");
        sb.append("  sp1.article_generica ArticleGenerica, \n");       
        sb.append("  sp1.article_active_quantity ArticleActiveQuantity, \n");
        sb.append("  sp1.quantity_min_reserve, \n");
        sb.append("  sp1.quantity_max_reserve, \n");
        // The per-pharmacy columns are only listed in the flat view. The master-detail view shows
        // the summed columns below.
        if (!aIsMasterDetailView) {
            for (Pharmacy ph : aPhList) {
                sb.append(String.format("  sp1.quantity_left%1$d, \n", ph.getID()));
                sb.append(String.format("  sp1.quantity_sold%1$d, \n", ph.getID()));                
                sb.append(String.format("  sp1.quantity_ordered%1$d, \n", ph.getID()));
                sb.append(String.format("  sp1.buy_price%1$d, \n", ph.getID()));
                sb.append(String.format("  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n", ph.getID()));
            }
        }
        sb.append("  sp1.quantity_left QuantityLeft, \n");
        sb.append("  sp1.quantity_sold QuantitySold, \n");                                    
        sb.append("  sp1.quantity_ordered QuantityOrdered, \n");                
        String aTotalStr = "";
        for (Pharmacy ph : aPhList) {
            if (aTotalStr.length() > 0) aTotalStr += " + ";
            // The total sums, per pharmacy, price times ordered quantity divided by the factor,
            // each rounded to 2 places. For example, 12.50 * 30 / 10 gives 37.50.
            aTotalStr += String.format("round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)", ph.getID());
        }
        aTotalStr = "(" + aTotalStr + ") as total_buy_price, \n";                
        sb.append(aTotalStr);
        sb.append("  sp1.measure_name MeasureName, \n");        
        // The empty string gives every row an empty QuantityDelStr column.
        sb.append("  '' as QuantityDelStr \n");                                        
        sb.append("from ( \n");        
        sb.append(getOrderItemsOuterViewSqlForPreview(aOrder, aPhList));
        sb.append(") sp1 \n");        
        // There is one supplier alias per pharmacy, matching the suppl alias used in the select
        // list. The outer join keeps articles whose pharmacy has no supplier, which the select
        // list shows with the fixed label.
        for (Pharmacy ph : aPhList) {
            sb.append(String.format("left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n", ph.getID()));
        }
        return sb.toString();
    }
    
    /**
     * Copies the header columns of delivery_order_central into aOrder. The caller must already
     * have moved the ResultSet onto a row.
     */
    private static void loadFromResultSet(Order aOrder, ResultSet aResultSet) throws SQLException  {
        aOrder.setID(aResultSet.getInt("id"));
        aOrder.setDocumentNo(aResultSet.getInt("document_no"));
        aOrder.setDocumentDate(aResultSet.getDate("document_date")); 
        aOrder.setSupplierID(aResultSet.getInt("supplier_id"));
        aOrder.setOrderType(aResultSet.getInt("order_type_id"));
        aOrder.setDeliveryTypeID(aResultSet.getInt("del_type_id"));        
        // The selected pharmacies are stored as the raw string from pharm_ids.
        // getSelectedPharmacies later derives the pharmacy list from the order.
        aOrder.setSelectedPharmacies(aResultSet.getString("pharm_ids"));        
    }    
    
    public static void loadOrder(Order aOrder, int aOrderID) {
        aOrder.setID(aOrderID);
        // The ID is set before reset(). If no row matches or the query throws, the method returns
        // silently and leaves the order as reset() left it.
        aOrder.reset();
        try {
            // The order ID is an int concatenated into the query, which returns at most the one
            // header row with that ID.
            ResultSet aResultSet = DatabaseConnector.openSQL("select * from `delivery_order_central` doc where doc.id = " + Integer.toString(aOrderID), aOrder.getConnection());
            try {
                if (!aResultSet.next()) return;
                loadFromResultSet(aOrder, aResultSet); 
            } finally {
                // The ResultSet is closed in finally, even when loadFromResultSet throws.
                aResultSet.close();
            }
        } catch (Exception e) {
        }        
    }
    
    public static DataObjectPropertyType[] getGeneralFieldDataTypes(Order aOrder) {
        // Types line up with getGeneralFieldNames: ID and reserves are integers, the NZOK code and
        // name are strings.
        DataObjectPropertyType[] aFieldDataTypes = new DataObjectPropertyType[] {
            DataObjectPropertyType.INTEGER,
            DataObjectPropertyType.STRING,
            DataObjectPropertyType.STRING,
            DataObjectPropertyType.INTEGER,
            DataObjectPropertyType.INTEGER
        }; 
        return aFieldDataTypes;        
    }
    
    public static DataObjectPropertyType[] getObjectFieldDataTypes(Order aOrder) {
        // The pharmacy list is re-read from the order, so the block count matches
        // getObjectFieldNames for the same selection.
        ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
        // The result holds one block of local field types per selected pharmacy, in list order.
        // For example, 5 local types and 3 pharmacies give 15 entries.
        DataObjectPropertyType[] aObjectFieldDataTypes = new DataObjectPropertyType[getLocalFieldDataTypes(aOrder).length * aSelected.size()];
        int j = 0;
        for (Pharmacy ph : aSelected) {
            DataObjectPropertyType[] aLocalFieldDataTypes = getLocalFieldDataTypes(aOrder);
            for (int i = 0; i < aLocalFieldDataTypes.length; i++) {
                aObjectFieldDataTypes[j++] = aLocalFieldDataTypes[i];
            }
        }
        return aObjectFieldDataTypes;
    }
    
    public static DataObjectPropertyType[] getTotalFieldDataTypes(Order aOrder) {
        // Lines up with getTotalFieldNames. The ordered total is an integer, since the item views
        // round ordered quantities up.
        return new DataObjectPropertyType[] {
            DataObjectPropertyType.FLOAT,
            DataObjectPropertyType.FLOAT,
            DataObjectPropertyType.INTEGER
        };
    }
    
    /**
     * Returns one row per selected pharmacy for a single article of the order, holding that
     * pharmacy's stored item values. The branches are joined by union all.
     */
    public static String getOrderArticleDetailInfoInnerSql(Order aOrder, int aArticleID) {
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aSelectedPharm = OrderController.getSelectedPharmacies(aOrder);        
        for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
            if (sb.length() > 0) sb.append("\n union all \n\n");
            // The pharmacy row drives the result and the item subquery is joined on 1 = 1. A
            // pharmacy with no item for this order and article still returns one row, with zero
            // quantities and a null supplier.
            sb.append(String.format(
                "select \n" + 
                "  %1$d article_id, \n" +                   
                "  p.`ID` object_id, \n" + 
                "  p.`NAME` object_name, \n" + 
                "  coalesce(sp.quantity_left, 0) quantity_left, \n" + 
                "  coalesce(sp.quantity_sold, 0) quantity_sold, \n" + 
                "  coalesce(sp.quantity_ordered, 0) quantity_ordered, \n" + 
                "  round(coalesce(sp.buy_price, 0), 2) buy_price, \n" +                     
                "  sp.supplier_id \n" + 
                "from `pharmacy` p \n" + 
                "left outer join \n" + 
                "(select \n" + 
    	        "   doic.`QUANTITY_LEFT`, \n" + 
    	        "   doic.`QUANTITY_SOLD`, \n" + 
    	        "   doic.`QUANTITY_ORDERED`, \n" + 
    	        "   doic.`BUY_PRICE`, \n" + 
    	        "   doic.`SUPPLIER_ID` \n" + 
    	        " from `delivery_order_item_central` doic \n" + 
    	        " where \n" + 
    	        "   (doic.`PHARM_ID` = %2$d) and \n" + 
    	        "   (doic.`DELIVERY_ORDER_ID` = %3$d) and \n" + 
    	        "   (doic.`ARTICLE_ID` = %1$d)) sp on (1 = 1) \n" + 
    	        "where (p.`ID` = %2$d)", 
                aArticleID, 
                aCurrentPharmacy.getID(),
                aOrder.getID()
            ));
        }                        
        return sb.toString();
    }
    
    /**
     * Converts the per-pharmacy item values of one article with its measure factors. Left and sold
     * are scaled by mad / ma, and ordered is scaled and rounded up. total_buy_price is the stored
     * ordered quantity / mad factor × price, so 30 / 10 × 2.50 gives 7.50. A pharmacy without a
     * supplier row shows the fixed supplier text.
     */
    public static String getOrderArticleDetailInfoSql(Order aOrder, int aArticleID) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "select \n" + 
            "  sp1.object_id, \n" +
            "  sp1.object_name, \n" +
            "  sp1.quantity_left * mad.`FACTOR` / ma.`FACTOR` quantity_left, \n" + 
            "  sp1.quantity_sold * mad.`FACTOR` / ma.`FACTOR` quantity_sold, \n" +
            "  ceil(sp1.quantity_ordered * mad.`FACTOR` / ma.`FACTOR`) quantity_ordered, \n" +            
            "  sp1.buy_price, \n" +
            "  round((sp1.quantity_ordered /* * mad.`FACTOR` */ / mad.`FACTOR`) * sp1.buy_price, 2) total_buy_price, \n" +
            "  coalesce(s.`NAME`, 'Няма доставки') supplier_name, \n" +
            "  mad.`FACTOR` as auto_del_factor, \n" + 
            "  ma.`FACTOR` as atomic_factor \n" +             
            "from \n" +
            "( \n");
        sb.append(getOrderArticleDetailInfoInnerSql(aOrder, aArticleID));
        // The inner join on article drops every row when the article ID has no ARTICLE row.
        sb.append(
            ") sp1 \n" + 
            "inner join `article` a on (a.`ID` = sp1.article_id) \n" +
            "left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n" +
            "left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n" +
            "left outer join `supplier` s on (s.`ID` = sp1.supplier_id) \n");
        return sb.toString();
    }
    
    
    /**
     * Every row matching the order, pharmacy and article is changed, so duplicates all receive the
     * same quantity.
     */
    public static void updateOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // Only quantity_ordered changes. Sold, left, prices and supplier keep their values from
        // insertion.
        DatabaseConnector.executeSQL(
            String.format(
                "update delivery_order_item_central set quantity_ordered = %1$d where (delivery_order_id = %2$d) and (pharm_id = %3$d) and (article_id = %4$d);",
                aQuantityOrdered,
                aOrder.getID(),
                aPharmID,
                aArticleID
            ),
            aOrder.getConnection());	
    }       
    
    /**
     * Counts the rows for this order, pharmacy and article. getSQLValue returns the count as text.
     */
    public static boolean getOrderItemExists(Order aOrder, int aArticleID, int aPharmID) {
        String aResStr = DatabaseConnector.getSQLValue(
            String.format(
                "select \n" +
                "  coalesce(count(*), 0) item_count \n" +
                "from delivery_order_item_central doic \n" +
                "where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
                "  and (doic.`PHARM_ID` = %2$d) \n" +
                "  and (doic.`ARTICLE_ID` = %3$d) ", aOrder.getID(), aPharmID, aArticleID),
            aOrder.getConnection()
        );
        // Any count other than "0" means the item exists, so duplicate rows also count as
        // existing.
        return !aResStr.equals("0");
    }
    
    /**
     * Sums GIVEN_QUANTITY of this pharmacy's sales of the article whose sale type equals the
     * order's delivery type and whose date lies in the order period.
     */
    public static int getArticleQuantitySold(Order aOrder, int aArticleID, int aPharmID) {
        int aRes = 0;
        ResultSet rs = DatabaseConnector.openSQL(String.format(
            "SELECT SUM(GIVEN_QUANTITY) SOLD_QUANTITY \n" +
    	    "FROM SALE_ITEM \n" +
    	    "INNER JOIN SALE ON (SALE_ITEM.SALE_ID = SALE.ID) AND (SALE_ITEM.`PHARM_ID` = SALE.`PHARM_ID`) \n" +
    	    "WHERE \n" + 
            " (`sale_item`.`PHARM_ID` = %1$d) \n" + 
    	    " AND (SALE_ITEM.ARTICLE_ID = %2$d) \n" +
    	    " AND (SALE.SALE_TYPE_ID = %3$d) \n" +
            " AND (SALE.SALE_DATE BETWEEN '%4$s' AND '%5$s') \n",            
            aPharmID,
            aArticleID, 
            aOrder.getDeliveryTypeID(), 
            DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamStartDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamStartTime()), 
            DBAdapter.convertParamDateToSqlFormattedDate(aOrder.getParamEndDate()) + " " + DBAdapter.convertParamTimeToSqlFormattedTime(aOrder.getParamEndTime())),
            aOrder.getConnection()
        );
        try {
            // SUM over no rows is SQL NULL, which getInt reads as 0. So an article with no sales
            // yields 0, as does a query error.
            if (rs.next()) aRes = rs.getInt("SOLD_QUANTITY");
            // Closing the statement also closes the ResultSet it produced.
            rs.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return aRes;
    }
    
    /**
     * Returns the article's stock left over all of this pharmacy's deliveries of the matching
     * type, with no date limit. Type 1 covers delivery types 1 and 3, other types only 2. No
     * matching item gives a NULL sum, which getInt reads as 0.
     */
    public static int getArticleQuantityLeft(Order aOrder, int aArticleID, int aPharmID) {
        int aQuantityLeft = 0;
        ResultSet rs = DatabaseConnector.openSQL(
            String.format(
                "select \n" + 
                "sum(di.`QUANTITY_LEFT`) total_quantity_left \n" + 
                "from `delivery_item` di \n" + 
                "inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) \n" +  
                "where \n" +  
                "  (di.`PHARM_ID` = %1$d) and \n" +  
                "  (d.`DEL_TYPE_ID` in (%2$s)) and \n" +  
                "  (di.`ARTICLEID` = %3$d) ",            
                aPharmID,
                aOrder.getDeliveryTypeID() == 1 ? "1, 3" : "2", 
                aArticleID
            ),
            aOrder.getConnection()        
        );
        try {
            if (rs.next()) aQuantityLeft = rs.getInt("total_quantity_left");
            rs.getStatement().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return aQuantityLeft;                         
    }    
    
    public static void insertOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // The last delivery item, if any, supplies the prices and supplier. Without one, they are
        // stored as 0.
        ResultSet rs = DatabaseConnector.openSQL(
            getGetLastDelItemGeneralSql(aOrder, aPharmID, aArticleID), 
            aOrder.getConnection()
        );
        // -1 marks that no delivery item was found. The price lookup below is then skipped and
        // prices stay 0.
        int aDelItemID = -1;
        float aSupplierPrice = 0f;
        float aBuyPrice = 0f;
        int aSupplierID = 0;
        int aQuantitySold = 0;
        int aQuantityLeft = 0;
        try {
            // Only the first row is read. The query is limited to this article, so it yields at
            // most one group.
            if (rs.next()) aDelItemID = rs.getInt("DeliveryItemID");
            rs.getStatement().close();
            if (aDelItemID > -1) {                
                // Prices come from the delivery item itself, so BUY_PRICE here does not include
                // any inventory price corrections.
                ResultSet rs1 = DatabaseConnector.openSQL(String.format(
                    "select \n" +
                    "  di.`SUPPLIER_UNIT_PRICE`, \n" +
                    "  di.`BUY_PRICE`, \n" +
                    "  d.`SUPPLIER_ID` \n" +
                    "from `delivery_item` di \n" +
                    "inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) \n" +
                    "where (di.`PHARM_ID` = %1$d) and (di.`ID` = %2$d) ",
                    aPharmID, 
                    aDelItemID
                ), aOrder.getConnection());
                if (rs1.next()) {                
                    aSupplierPrice = rs1.getFloat("SUPPLIER_UNIT_PRICE");
                    aBuyPrice = rs1.getFloat("BUY_PRICE");
                    aSupplierID = rs1.getInt("SUPPLIER_ID");                
                }
                rs1.getStatement().close();
            }
            // Sold and left quantities are captured once, at insert time. updateOrderItem later
            // changes only the ordered quantity.
            aQuantitySold = getArticleQuantitySold(aOrder, aArticleID, aPharmID);
            aQuantityLeft = getArticleQuantityLeft(aOrder, aArticleID, aPharmID);
            // A prepared statement with bound parameters writes the row, and try-with-resources
            // closes it after executeUpdate.
            try (PreparedStatement ps = aOrder.getConnection().prepareStatement(
                "insert into delivery_order_item_central (`DELIVERY_ORDER_ID`, `ARTICLE_ID`, `QUANTITY_ORDERED`, `QUANTITY_SOLD`, `QUANTITY_LEFT`, `SUPPLIER_PRICE`, `BUY_PRICE`, `SUPPLIER_ID`, `PHARM_ID`) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            )) {
            ps.setInt(1, aOrder.getID());
            ps.setInt(2, aArticleID);
            ps.setInt(3, aQuantityOrdered);
            ps.setInt(4, aQuantitySold);
            ps.setInt(5, aQuantityLeft);
            ps.setFloat(6, aSupplierPrice);
            ps.setFloat(7, aBuyPrice);
            ps.setInt(8, aSupplierID);
            ps.setInt(9, aPharmID);
            ps.executeUpdate();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Any SQLException from the lookups or the insert ends in a RuntimeException, so the
            // caller sees the failure.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Removes one article's rows for one pharmacy. deleteOrderArticle removes the article for
     * every pharmacy.
     */
    public static void DeleteOrderItem(Order aOrder, int aArticleID, int aPharmID) {
        DatabaseConnector.executeSQL(String.format(
                "delete from delivery_order_item_central where (delivery_order_id = %1$d) and (pharm_id = %2$d) and (article_id = %3$d);",
                aOrder.getID(),
                aPharmID,
                aArticleID
            ),
            aOrder.getConnection());	
    }
    
    /**
     * Returns the atomic factor divided by the auto-delivery factor, truncated to an integer, with
     * a missing measure counting as factor 1. Atomic 10 over auto-delivery 2 gives 5, and 3 over 2
     * gives 1. Any exception, including a result that does not parse as an int, keeps the default
     * 1.
     */
    public static int getArticleOrderedQuantityMeasureFactorCorr(int aArticleID, Connection aConn) {
        int aFactor = 1;
        try {
            aFactor = Integer.parseInt(DatabaseConnector.getSQLValue(String.format(
                "select \n" +
                "truncate(coalesce(ma.`FACTOR`, 1) / coalesce(mad.factor , 1), 0) order_factor_corr \n" +
                "from article a \n" +
                "left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n" +
                "left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n" +
                "where a.`ID` = %1$d;", aArticleID), aConn));
        } catch (Exception e) {
        }
        return aFactor;
    }
    
    /**
     * Handles the edit of one ordered-quantity cell. It scales the entered amount, then either
     * updates the existing row or inserts a new one with fresh stock, sales and prices.
     */
    public static void InsertOrUpdateOrderItem(Order aOrder, int aArticleID, int aQuantityOrdered, int aPharmID) {
        // The quantity is scaled before the exists check, so both update and insert store the
        // converted value. For example, 3 entered with a factor of 10 is stored as 30.
        aQuantityOrdered = aQuantityOrdered * getArticleOrderedQuantityMeasureFactorCorr(aArticleID, aOrder.getConnection());
        if (getOrderItemExists(aOrder, aArticleID, aPharmID)) updateOrderItem(aOrder, aArticleID, aQuantityOrdered, aPharmID);
        else insertOrderItem(aOrder, aArticleID, aQuantityOrdered, aPharmID);
    }
        
    /**
     * The same pivot as getOrderItemsInnerSql, but with ARTICLE_ID as the only article column. An
     * aArticleID of -1 returns every article of the order.
     */
    public static String getOrderArtInfoInnerSql(Order aOrder, int aArticleID) {      
        StringBuilder sb = new StringBuilder();
        ArrayList<Pharmacy> aSelectedPharm = OrderController.getSelectedPharmacies(aOrder);
        ArrayList<Pharmacy> aPharmList = OrderController.getSelectedPharmacies(aOrder);
        // With no selected pharmacies this loop never runs and the method returns an empty string.
        for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
            if (sb.length() > 0) sb.append("\n union all \n\n");
            sb.append(
                "select \n" +
                "  doic.`ARTICLE_ID` as ARTICLE_ID, \n");
                for (Pharmacy ph : aPharmList) {
                    // Every union all branch repeats the same per-pharmacy column list in the same
                    // order, because union all matches columns by position. Only the columns
                    // suffixed with the current pharmacy's ID carry that pharmacy's values; the
                    // others are 0.
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_LEFT` " : "  0");
                    sb.append(" as QUANTITY_LEFT" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_SOLD` " : "  0");
                    sb.append(" as QUANTITY_SOLD" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`QUANTITY_ORDERED` " : "  0");
                    sb.append(" as QUANTITY_ORDERED" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  round(doic.`BUY_PRICE`, 2) " : "  0");
                    sb.append(" as BUY_PRICE" + ph.getID() + ", \n");
                    sb.append((aCurrentPharmacy.getID() == ph.getID()) ? "  doic.`SUPPLIER_ID` " : "  0");
                    sb.append(" as SUPPLIER_ID" + ph.getID() + ", \n");
                }
            // drop the comma after the last selected column
            sb.deleteCharAt(sb.length() - 3);
            // The article filter is appended after format with its own format call. Its leading "
            // and" joins it to the pharmacy condition.
            sb.append(
                String.format(
                    "from `delivery_order_item_central` doic \n" +
                    "inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n" +
                    "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n" + 
                    "  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
                    "   and (doic.`PHARM_ID` = %2$d) \n ",                    
                    aOrder.getID(), 
                    aCurrentPharmacy.getID()
                ) +
                ((aArticleID == -1) ? "" : String.format(" and (doic.`ARTICLE_ID` = %1$d)\n ", aArticleID))
            );            
        }                        
        return sb.toString();
    }    
        
//manipulate with db

	/**
	 * Needs at least one pharmacy in aPhList, since the calculated sums are joined from the list.
	 * With none they render as "()".
	 */
	public static String getOrderArtInfoOuterViewSql(
			Order aOrder, 
			int aArticleID,
			ArrayList<Pharmacy> aPhList) {
		
		StringBuilder sb = new StringBuilder();
			
		sb.append("select \n");
		sb.append("  sp.article_id, \n");
		
		//up to selected pharmacies
		for (Pharmacy ph : aPhList) {
			// Stored quantities are scaled by auto-delivery factor over atomic factor. With a sum
			// of 3, mad 10 and ma 2, the result is 15.
			sb.append(String.format("  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n", ph.getID()));
			// Ordered quantity is rounded up after scaling. With a sum of 3, mad 5 and ma 2, the
			// result is 7.5, which becomes 8.
			sb.append(String.format("  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(buy_price%1$d)  as buy_price%1$d, \n", ph.getID()));
			// Summing IDs works only because the other union branches put 0 here. Two item rows
			// for one article and pharmacy would add their supplier IDs together.
			sb.append(String.format("  sum(supplier_id%1$d)  as supplier_id%1$d, \n", ph.getID()));
		}
		
		//calculated fields
		String quantityLeftSql = "";
		String quantitySoldSql = "";
		String quantityOrderedSql = "";
		String totalBuyPriceSql = "";
		for (Pharmacy ph : aPhList) {
			quantityLeftSql += (quantityLeftSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_left%1$d)", ph.getID());
			quantitySoldSql += (quantitySoldSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_sold%1$d)", ph.getID());
			quantityOrderedSql += (quantityOrderedSql.length() > 0 ? " + " : "") 
					+ String.format("(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) ", ph.getID()); 
			// Here each pharmacy's price part is its ordered sum divided by mad only, times the
			// price, rounded to 2 places. An ordered sum of 30 with mad 10 and price 2.50 gives
			// 7.50.
			totalBuyPriceSql += (totalBuyPriceSql.length() > 0 ? " + " : "") + 
				String.format("round(((sum(quantity_ordered%1$d) / mad.`FACTOR`)) * buy_price%1$d, 2) ", ph.getID());
		}
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n", quantityLeftSql));
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n", quantitySoldSql));
		sb.append(String.format("(%1$s) as quantity_ordered, \n", quantityOrderedSql));
		// Every column line ends in ", \n", so deleting the character at length - 3 removes the
		// last comma. Any column added after this must keep that ending.
		sb.append(String.format("(%1$s) as total_buy_price, \n", totalBuyPriceSql));
		
		//article auto_delivery factor
		sb.append("mad.factor mad_factor, \n");

		//remove trailing comma
		sb.deleteCharAt(sb.length() - 3);
		
		sb.append("from ( \n");
		sb.append(getOrderArtInfoInnerSql(aOrder, aArticleID));
		sb.append(") sp \n");
		//join article
		sb.append("left outer join `article` a on (a.`ID` = sp.article_id) \n");
		sb.append("left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n");
		} else {//NZOK
			sb.append("left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n");
		}
		//measures
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		//join auto_delivery measure
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		
		// The query groups only by article ID, since it carries no name or code columns.
		sb.append("group by \n");
		sb.append("  sp.article_id \n");
		
		return sb.toString();
	}
	
	/**
	 * Aggregates the item view into one row: the count of article rows, the summed ordered
	 * quantity and the summed total price.
	 */
	public static String getOrderTotalInfoViewSql(Order aOrder, int aArticleID) {
		
		StringBuilder sb = new StringBuilder();
		
		getSelectedPharmacies(aOrder);
		
		//calculate final values from the further sql
		sb.append("select \n");
		sb.append("  count(sp3.article_id) total_article_count, \n");
		sb.append("  sum(sp3.quantity_ordered) quantity_ordered, \n");
		sb.append("  sum(sp3.total_buy_price) total_buy_price \n");
		sb.append("from ( \n");
		// Always uses the per-pharmacy form, so total_article_count counts article rows of the
		// items view. An aArticleID of -1 covers every article of the order.
		sb.append(getOrderItemsViewSqlArticle(aOrder, false, aArticleID));
		sb.append(") sp3 \n");
		
		return sb.toString();
	}

	public static void setArticleFactorInfo(OrderInfo aOrderInfo, int aArticleID, Order aOrder) {
		// Coalesce turns a missing measure into factor 1, so getInt never reads a null as 0.
		ResultSet aRs = DatabaseConnector.openSQL(String.format(
			"select \n" +
			"coalesce(mad.factor, 1) auto_del_factor, \n" +
			"coalesce(ma.factor, 1) atomic_factor \n" +
			"from article a \n" +
			"left outer join measure mad on (mad.id = a.AUTO_DELIVERY_MEASURE_ID) \n" +
			"left outer join measure ma on (ma.article_id = a.id) and (ma.is_atomic = 'T') \n" +
			"where a.id = %1$d ",
				aArticleID), aOrder.getConnection());
		
		try {
			// When the article has no row, the factors in aOrderInfo are left untouched.
			if (aRs.next()) {
				aOrderInfo.setArticleAtomicFactor(aRs.getInt("atomic_factor"));
				aOrderInfo.setArticleAutoDelFactor(aRs.getInt("auto_del_factor"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Combines one article's figures (when aArticleID is 0 or more) with the whole order's totals
	 * into a new OrderInfo.
	 */
	public static OrderInfo getArticleOrderInfo(Order aOrder, int aArticleID) {
		
		OrderInfo aOrderInfo = new OrderInfo();
		
		// An article ID of -1 skips the article part. The order totals are queried in every case.
		if (aArticleID > -1) {
			//article info
			ResultSet aRs = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, aArticleID), aOrder.getConnection());
	
			try {
				if (aRs.next()) {
					aOrderInfo.setArticleID(aArticleID);
					aOrderInfo.setArticleQuantityOrdered(aRs.getInt("quantity_ordered")); 
					aOrderInfo.setArticleTotalBuyPrice(aRs.getFloat("total_buy_price")); 
					
					// Factors are filled only when the article query returned a row.
					setArticleFactorInfo(aOrderInfo, aArticleID, aOrder);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		//total info
		ResultSet aRsTotal = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, -1), aOrder.getConnection());
		try {
			if (aRsTotal.next()) {
				// Over an order with no items the count is 0, and the NULL sums read as 0.
				aOrderInfo.setTotalArticleCount(aRsTotal.getInt("total_article_count")); 
				aOrderInfo.setQuantityOrdered(aRsTotal.getInt("quantity_ordered")); 
				aOrderInfo.setTotalBuyPrice(aRsTotal.getFloat("total_buy_price")); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	/**
	 * Adds the article's descriptive, reserve and stock values to getArticleOrderInfo's result.
	 * These fields stay unset when the article has no item in the order.
	 */
	public static OrderInfo getArticleFullOrderInfo(Order aOrder, int aArticleID) {
		
		OrderInfo aOrderInfo = getArticleOrderInfo(aOrder, aArticleID);
		
		// The filter is appended to the end of the returned text and relies on the outer query
		// using alias sp1.
		ResultSet aRs = DatabaseConnector.openSQL(getOrderItemsViewSql(aOrder, true) + 
				String.format(" where sp1.article_id = %1$d", aArticleID));

		try {
			if (aRs.next()) {
				// The code, name and measure name pass through DBAdapter.checkString before being
				// stored.
				aOrderInfo.setArticleNZOKCode(DBAdapter.checkString(aRs.getString("article_nzok_code"))); 
				aOrderInfo.setArticleCyrName(DBAdapter.checkString(aRs.getString("article_cyr_name"))); 
				aOrderInfo.setArticleQuantityMinReserve(aRs.getInt("quantity_min_reserve")); 
				aOrderInfo.setArticleQuantityMaxReserve(aRs.getInt("quantity_max_reserve")); 
				aOrderInfo.setArticleQuantityLeft(aRs.getFloat("quantity_left"));
				aOrderInfo.setArticleQuantitySold(aRs.getFloat("quantity_sold"));
				aOrderInfo.setArticleMeasureName(DBAdapter.checkString(aRs.getString("measure_name"))); 
			}
			aRs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	/**
	 * Reads only order-wide totals. An order with no items gives count 0, and the quantity and
	 * price read as 0.
	 */
	public static OrderInfo getOrderInfo(Order aOrder) {
		
		OrderInfo aOrderInfo = new OrderInfo();
		
		ResultSet aRs = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, -1), aOrder.getConnection());

		try {
			if (aRs.next()) {
				aOrderInfo.setTotalArticleCount(aRs.getInt("total_article_count")); 
				aOrderInfo.setQuantityOrdered(aRs.getInt("quantity_ordered")); 
				aOrderInfo.setTotalBuyPrice(aRs.getFloat("total_buy_price")); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	/**
	 * Removes the article's rows for every pharmacy of the order.
	 */
	public static void deleteOrderArticle(Order aOrder, int aArticleID) {
		
		String aDeleteSql = String.format(
			"delete from delivery_order_item_central " +
			"where (delivery_order_id = %1$d) and (article_id = %2$d);",
				aOrder.getID(),
				aArticleID);

		DatabaseConnector.executeSQL(aDeleteSql, aOrder.getConnection());
	}

	public static int getFirstSelectedPharmacyID(Order aOrder) {
		// Returns -1 when the order has no selected pharmacy.
		int aRes = -1;
		// Uses PharmacyController's list order, not the order of the IDs in the selection string.
		ArrayList<Pharmacy> aSelectedPharmacies = getSelectedPharmacies(aOrder);
		if (aSelectedPharmacies.size() > 0) {
			aRes = aSelectedPharmacies.get(0).getID();
		}
		return aRes;
	}

	public static void deleteOrder(int aOrderID, Connection aConn) {
		// Items are deleted before the order row, so no item rows are left referring to a deleted
		// order.
		DatabaseConnector.executeSQL("delete from delivery_order_item_central where delivery_order_id = " + aOrderID, aConn);
		DatabaseConnector.executeSQL("delete from delivery_order_central where id = " + aOrderID, aConn);
	}

	/**
	 * Builds one select per selected pharmacy, joined by union all. An aArticleID of -1 leaves out
	 * the article filter.
	 */
	public static String getOrderItemsInnerSqlArticleID(Order aOrder, int aArticleID) {
		StringBuilder sb = new StringBuilder();
		
		//select all selected pharmacies in tdo
		ArrayList<Pharmacy> aSelectedPharm = getSelectedPharmacies(aOrder);
		// Both lists come from the same call, so the outer and inner loops see the pharmacies in
		// the same order.
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
		
		for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
			// The separator goes only between branches, never before the first.
			if (sb.length() > 0) {
				sb.append("\n union all \n\n");
			} 
			
			// Each branch begins with the same three article columns so the union lines up.
			sb.append("select \n");               
			sb.append("  doic.`ARTICLE_ID` as ARTICLE_ID, \n");
			sb.append("  an.`NZOK_CODE` as ARTICLE_NZOK_CODE, \n");
			sb.append("  a.`CYR_NAME` as ARTICLE_CYR_NAME, \n");
			
			//loop through the pharmacies list, and set 0
			//or the item values for the corresponding pharmacy only
			for (Pharmacy ph : aPhList) {
				// Every union branch lists the columns of all pharmacies, with 0 for every
				// pharmacy but the current one. Union all matches columns by position, so each
				// branch must emit them in the same order. The outer sum then folds one row per
				// pharmacy into one row per article.
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_LEFT` " : "  0") + 
						" as QUANTITY_LEFT" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_SOLD` " : "  0") + 
						" as QUANTITY_SOLD" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_ORDERED` " : "  0") + 
					" as QUANTITY_ORDERED" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  round(doic.`BUY_PRICE`, 2) " : "  0") + 
					" as BUY_PRICE" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`SUPPLIER_ID` " : "  0") + 
					" as SUPPLIER_ID" + ph.getID() + ", \n");
			}
			
			//remove trailing comma
			sb.deleteCharAt(sb.length() - 3);
			
			// The article filter follows the pharmacy condition. A negative ID, such as -1, adds
			// nothing, so every article of the order is returned.
			sb.append(String.format(
				"from `delivery_order_item_central` doic \n" +
				"inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n" +
				"left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n" +
				"  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
				"   and (doic.`PHARM_ID` = %2$d) \n " + 
				(aArticleID > -1 ? String.format("  and (doic.`ARTICLE_ID` = %d) \n ", aArticleID) : ""),
				aOrder.getID(),
				aCurrentPharmacy.getID()));
			
		}
		
		return sb.toString();
	}

	/**
	 * The outer view for the article-filtered inner query. It has the same columns as
	 * getOrderItemsOuterViewSql, so getOrderItemsViewSqlArticle can read it as sp1.
	 */
	public static String getOrderItemsOuterViewSqlArticleID(
			Order aOrder, ArrayList<Pharmacy> aPhList, int aArticleID) {
		
		StringBuilder sb = new StringBuilder();
			
		//select outer union through pharmacies groupped by article
		sb.append("select \n");
		sb.append("  sp.article_id, \n");
		sb.append("  sp.article_nzok_code, \n");
		sb.append("  sp.article_cyr_name, \n");
		
		//article minimal and maximum reserves
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n");
			sb.append("a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n");
		} else {//NZOK
			sb.append("an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n");
			sb.append("an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n");
		}
		//up to selected pharmacies
		for (Pharmacy ph : aPhList) {
			sb.append(String.format("  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n", ph.getID()));
			sb.append(String.format("  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(buy_price%1$d)  as buy_price%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(supplier_id%1$d)  as supplier_id%1$d, \n", ph.getID()));
		}
		
		//calculated fields
		String quantityLeftSql = "";
		String quantitySoldSql = "";
		String quantityOrderedSql = "";
		String totalBuyPriceSql = "";
		for (Pharmacy ph : aPhList) {
			quantityLeftSql += (quantityLeftSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_left%1$d)", ph.getID());
			quantitySoldSql += (quantitySoldSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_sold%1$d)", ph.getID());
			quantityOrderedSql += (quantityOrderedSql.length() > 0 ? " + " : "") + 
				String.format("(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) ", ph.getID()); 
			// Each pharmacy's price part is ordered sum × mad / ma × price, rounded to 2 places.
			// 12 × 5 / 1 × 0.40 gives 24.00.
			totalBuyPriceSql += (totalBuyPriceSql.length() > 0 ? " + " : "") + 
				String.format("round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) ", ph.getID());
		}
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n", quantityLeftSql));
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n", quantitySoldSql));
		sb.append(String.format("(%1$s) as quantity_ordered, \n", quantityOrderedSql));
		sb.append(String.format("(%1$s) as total_buy_price, \n", totalBuyPriceSql));
		
		//article auto_delivery_measure_name, factor
		sb.append("mnd.`NAME` measure_name, \n");
		sb.append("mad.`FACTOR` mad_factor, \n");

		//remove trailing comma
		sb.deleteCharAt(sb.length() - 3);
		
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSqlArticleID(aOrder, aArticleID));
		sb.append(") sp \n");
		//join article
		sb.append("left outer join `article` a on (a.`ID` = sp.article_id) \n");
		sb.append("left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		// Has to stay in step with the delivery type test on the reserve columns above.
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n");
		} else {//NZOK
			sb.append("left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n");
		}
		//measures
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		//join auto_delivery measure
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		// Joined through mad, so measure_name is null when the article has no auto-delivery
		// measure.
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		
		// Grouping by article folds one row per pharmacy into one row per article.
		sb.append("group by \n");
		sb.append("  sp.article_id, \n");
		sb.append("  sp.article_nzok_code, \n");
		sb.append("  sp.article_cyr_name \n");
		
		return sb.toString();
	}
	

	/**
	 * The article-filtered counterpart of getOrderItemsViewSql. getOrderTotalInfoViewSql wraps it
	 * to compute the order and article totals.
	 */
	public static String getOrderItemsViewSqlArticle(Order aOrder, boolean aIsMasterDetailView, int aArticleID) {
		StringBuilder sb = new StringBuilder();
		
		//calculate final values from the further sql
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
		
		//article fields
		sb.append("select \n");

		sb.append("  sp1.article_id, \n");
		sb.append("  sp1.article_nzok_code, \n");
		sb.append("  sp1.article_cyr_name, \n");
		
		//article minimal and maximum reserves
		sb.append("  sp1.quantity_min_reserve, \n");
		sb.append("  sp1.quantity_max_reserve, \n");
		
		//for pharmacies selected for this order (if not master-detail report type)
		if (!aIsMasterDetailView) {
			for (Pharmacy ph : aPhList) {
				sb.append(String.format("  sp1.quantity_left%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.quantity_sold%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.quantity_ordered%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.buy_price%1$d, \n", ph.getID()));
				// Falls back to a fixed label when the pharmacy's item has no supplier, or when
				// the sum is 0.
				sb.append(String.format("  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n", ph.getID()));
			}
		} 
		//for all of them (calculated)
		sb.append("  sp1.quantity_left, \n");
		sb.append("  sp1.quantity_sold, \n");
		sb.append("  sp1.quantity_ordered, \n");
		
		String aTotalStr = "";
		for (Pharmacy ph : aPhList) {
			if (aTotalStr.length() > 0) {
				aTotalStr += " + ";
			}
			// Each pharmacy's cost is rounded separately before the parts are added. With price
			// 2.50, ordered 12 and mad_factor 6, the part is 5.00. A null mad_factor makes the
			// whole total null.
			aTotalStr += String.format("round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)", ph.getID());
		}
		aTotalStr = "(" + aTotalStr + ") as total_buy_price, \n";
		sb.append(aTotalStr);
		
		// The last column has no trailing comma, so nothing needs deleting before FROM.
		sb.append("  sp1.measure_name \n");

		
		//inner query
		sb.append("from ( \n");
		// An aArticleID of -1 passes through to the inner query unfiltered, so the view then
		// covers the whole order.
		sb.append(getOrderItemsOuterViewSqlArticleID(aOrder, aPhList, aArticleID));
		sb.append(") sp1 \n");
		
		//joining all the suppliers for all the pharmacies
		for (Pharmacy ph : aPhList) {
			// One supplier join per pharmacy, aliased suppl<ID>. It is added even in master-detail
			// view, where the supplier name columns are not selected.
			sb.append(String.format("left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n", ph.getID()));
		}
		
		return sb.toString();
	}

}
