package dortetor.controller;

import java.sql.ResultSet;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;

public class ReportController {
    
    /*
     * Builds the delivery journal report for the selected pharmacies: creates temporary tables,
     * fills them with per-pharmacy data and returns the final result set.
     */
    public static ResultSet getDnevnikNaPokupkiteDataSet(Report aReport){
        ResultSet rs = null;        
        String aSQL1 = "DROP TEMPORARY TABLE IF EXISTS tmpDelivery;";
        String aSQL2 = "CREATE TEMPORARY TABLE tmpDelivery("
                + "     OBJECT_NAME VARCHAR(100), "
                + "     DELIVERY_ID int, "
                + "     DELIVERY_TYPE_ID int, "
                + "     DELIVERY_DATE timestamp, "
                + "     DELIVERY_IS_TAXED char(1), "
                + "     DOCUMENT_NO bigint, "
                + "     INVOICE_NO varchar(20), "
                + "     INVOICE_DATE datetime, "
                + "     USER_ID int, "
                + "     USER_NAME varchar(100), "
                + "     SUPPLIER_ID integer, "
                + "     SUPPLIER_NAME varchar(100), "
                + "     SUPPLIER_TAX_NO varchar(10), "
                + "     SUPPLIER_BULSTAT varchar(10), "
                + "     SUPPLIER_VAT_ID varchar(20), "
                + "     INV_COR_ID integer, "
                // sums              
                + "     SUM_SUPPLIER_PRICE numeric(15, 2), "
                + "     SUM_BUY_PRICE numeric(15, 2), "
                + "     SUM_BUY_PRICE_NO_VAT float, "
                + "     SUM_BUY_PRICE_VAT float, "                
                + "     SUM_SALE_PRICE numeric(15, 2), "
                + "     SUM_SALE_PRICE_NO_VAT float, "
                // Rabat sums                
                + "     SUM_RABAT_BUY_PRICE numeric(15, 2), "
                + "     SUM_RABAT_BUY_PRICE_NO_VAT float, "
                + "     SUM_RABAT_SALE_PRICE numeric(15, 2), "
                + "     SUM_RABAT_SALE_PRICE_NO_VAT float, "
                // totals                
                + "     TOTAL_BUY_PRICE numeric(15, 2), "
                + "     TOTAL_BUY_PRICE_NO_VAT float, "
                + "     IS_SALE_PRICE_COR_PROTOCOL char(1), "                
                + "     SRABAT numeric(15, 2));";
        DatabaseConnector.executeSQL(aSQL1, aReport.getConnection());
        DatabaseConnector.executeSQL(aSQL2, aReport.getConnection());
        
        
        String aSubSQL1 = "DROP TEMPORARY TABLE IF EXISTS tmpDelivery1;";
        String aSubSQL2 = "CREATE TEMPORARY TABLE tmpDelivery1("
                + " DELIVERY_ID int,"
                + " DELIVERY_TYPE_ID int, "
                + " DELIVERY_DATE timestamp, "
                + " DELIVERY_IS_TAXED char(1), "
                + " DOCUMENT_NO bigint, "
                + " INVOICE_NO varchar(20), "
                + " INVOICE_DATE datetime, "
                + " DISCOUNT_METHOD int, "
                + " USER_ID int, "
                + " USER_NAME varchar(100), "
                + " SUPPLIER_ID integer, "
                + " SUPPLIER_NAME varchar(100), "
                + " SUPPLIER_TAX_NO varchar(10), "
                + " SUPPLIER_BULSTAT varchar(10), "
                + " SUPPLIER_VAT_ID varchar(20), "
                + " INV_COR_ID integer, "
                // sums              
                + " SUM_SUPPLIER_PRICE numeric(15, 2), "
                + " SUM_BUY_PRICE double precision, "
                + " SUM_BUY_PRICE_NO_VAT float, "
                + " SUM_BUY_PRICE_VAT float, "
                + " SUM_SALE_PRICE numeric(15, 2), "
                + " SUM_SALE_PRICE_NO_VAT float, "
                // Rabat sums
                + " SUM_RABAT_BUY_PRICE numeric(15, 2), "
                + " SUM_RABAT_BUY_PRICE_NO_VAT float, "
                + " SUM_RABAT_SALE_PRICE numeric(15, 2), "
                + " SUM_RABAT_SALE_PRICE_NO_VAT float, "
                // totals
                + " TOTAL_BUY_PRICE double precision, "
                + " TOTAL_BUY_PRICE_NO_VAT float, "
                + " IS_SALE_PRICE_COR_PROTOCOL char(1)); ";
        
        String aSubSQL3 = "insert into tmpDelivery1 " + "\n" +
        "SELECT " + "\n" +
        "  D.ID as DELIVERY_ID, " + "\n" +
        "  D.DEL_TYPE_ID as DELIVERY_TYPE_ID, " + "\n" +
        "  D.DEL_DATE as DELIVERY_DATE, " + "\n" +
        "  D.IS_TAXED as DELIVERY_IS_TAXED, " + "\n" +
        "  D.DOCUMENT_NO as DOCUMENT_NO, " + "\n" +
        "  D.INVOICE_NO as INVOICE_NO, " + "\n" +
        "  D.INVOICE_DATE as INVOICE_DATE, " + "\n" +
        "  S.DISCOUNT_METHOD, " + "\n" +
        "  APP_USER.ID as USER_ID, " + "\n" +
        "  APP_USER.NAME as USER_NAME, " + "\n" +
        "  SUPPLIER_ID as SUPPLIER_ID, " + "\n" +
        "  S.NAME as SUPPLIER_NAME, " + "\n" +
        "  S.TAX_NO as SUPPLIER_TAX_NO, " + "\n" +
        "  S.BULSTAT as SUPPLIER_BULSTAT, " + "\n" +
        "  S.VAT_ID as SUPPLIER_VAT_ID, " + "\n" +
        "  0 + NULL as INV_COR_ID, " + "\n" +
        "  SUM(ROUND(DI.QUANTITY * DI.SUPPLIER_UNIT_PRICE / M.FACTOR, 2)) as SUM_SUPPLIER_PRICE, " + "\n" +
        "  SUM(ROUND(DI.QUANTITY * DI.BUY_PRICE / M.FACTOR, 2)) as SUM_BUY_PRICE, " + "\n" +
        "  SUM(ROUND(DI.QUANTITY * DI.BUY_PRICE / M.FACTOR / (1 + DI.VAT/100.0), 2)) as SUM_BUY_PRICE_NO_VAT, " + "\n" +
        "  SUM(round(DI.QUANTITY*DI.BUY_PRICE / M.FACTOR, 2)) - SUM(round(DI.QUANTITY*DI.BUY_PRICE / M.FACTOR / (1 + DI.VAT/100.0000), 2)) as SUM_BUY_PRICE_VAT, " + "\n" +
        "  SUM(ROUND(DI.QUANTITY*COALESCE(NSP.new_sale_price, DI.SALE_PRICE) / M.FACTOR, 2)) as SUM_SALE_PRICE, " + "\n" +
        "  SUM(round(DI.QUANTITY*COALESCE(NSP.new_sale_price, DI.SALE_PRICE) / M.FACTOR / (1 + DI.VAT/100.0000), 2)) as SUM_SALE_PRICE_NO_VAT, " + "\n" +
        "  0.00 as SUM_RABAT_BUY_PRICE, " + "\n" +
        "  0.00 as SUM_RABAT_BUY_PRICE_NO_VAT, " + "\n" +
        "  0.00 as SUM_RABAT_SALE_PRICE, " + "\n" +
        "  0.00 as SUM_RABAT_SALE_PRICE_NO_VAT, " + "\n" +
        "  D.TOTAL_BUY_PRICE as TOTAL_BUY_PRICE, " + "\n" +
        "  ROUND(D.TOTAL_BUY_PRICE - D.TOTAL_BUY_PRICE_VAT, 2) as TOTAL_BUY_PRICE_NO_VAT, " + "\n" +
        "  'F' as IS_SALE_PRICE_COR_PROTOCOL " + "\n" +
        "FROM DELIVERY D " + "\n" +
        "INNER JOIN DELIVERY_ITEM DI ON (DI.DELIVERY_ID = D.ID) AND (DI.`PHARM_ID` = D.`PHARM_ID`) " + "\n" +
        "INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) " + "\n" +
        "INNER JOIN APP_USER ON (APP_USER.ID = D.USER_ID) AND (APP_USER.`PHARM_ID` = D.`PHARM_ID`) " + "\n" +
        "INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) " + "\n" +
        "INNER JOIN MEASURE M ON (M.ARTICLE_ID = P.ARTICLE_ID) AND (M.IS_ATOMIC = 'T') " + "\n" +
        "LEFT OUTER JOIN ( "  + "\n" +
        "  SELECT " + "\n" +
        "    SPCI.OLD_SALE_PRICE AS new_sale_price, " + "\n" +
        "    SPCI.delivery_item_id, " + "\n" +
        "    der.pharm_id " + "\n" +
        "  FROM " + "\n" +
        "    (SELECT " + "\n" +
        "      MIN(ID) AS fid, " + "\n" +
        "      delivery_item_id, " + "\n" +
        "      pharm_id " + "\n" +
        "    FROM sale_price_cor_item " + "\n" +
        "    GROUP BY delivery_item_id, pharm_id ) AS der " + "\n" +
        "  INNER JOIN sale_price_cor_item SPCI on (der.FID = SPCI.ID) and (der.pharm_id = spci.`PHARM_ID`)) AS NSP on (NSP.delivery_item_id = di.id) and (NSP.pharm_id = di.pharm_id) " + "\n" +
        "WHERE " + "\n" +
        "    (D.DEL_DATE BETWEEN '%1$s' and '%2$s') " + "\n" +
        "    and " + "\n" +
        "    (D.`PHARM_ID` = %3$s) " + "\n" +
        "  GROUP BY " + "\n" +
        "    D.ID, " + "\n" +
        "    D.DEL_TYPE_ID, " + "\n" +
        "    D.DEL_DATE, " + "\n" +
        "    D.IS_TAXED, " + "\n" +
        "    D.DOCUMENT_NO, " + "\n" +
        "    D.INVOICE_NO, " + "\n" +
        "    D.INVOICE_DATE, " + "\n" +
        "    S.DISCOUNT_METHOD, " + "\n" +
        "    APP_USER.ID, " + "\n" +
        "    APP_USER.NAME, " + "\n" +
        "    D.SUPPLIER_ID, " + "\n" +
        "    S.NAME, " + "\n" +
        "    S.TAX_NO, " + "\n" +
        "    S.BULSTAT, " + "\n" +
        "    S.VAT_ID, " + "\n" +
        "    D.TOTAL_BUY_PRICE, " + "\n" +
        "    D.TOTAL_BUY_PRICE_VAT " + "\n" +
        "UNION " + "\n" +  
        " SELECT " + "\n" +
        "    D.ID, " + "\n" +
        "    D.DEL_TYPE_ID, " + "\n" +
        "    D.DEL_DATE, " + "\n" +
        "    D.IS_TAXED, " + "\n" +
        "    D.DOCUMENT_NO, " + "\n" +
        "    D.INVOICE_NO, " + "\n" +
        "    D.INVOICE_DATE, " + "\n" +
        "    S.DISCOUNT_METHOD, " + "\n" +
        "    AU.ID, " + "\n" +
        "    AU.NAME, " + "\n" +
        "    D.SUPPLIER_ID, " + "\n" +
        "    S.NAME, " + "\n" +
        "    S.TAX_NO, " + "\n" +
        "    S.BULSTAT, " + "\n" +
        "    S.VAT_ID, " + "\n" +
        "    NULL, " + "\n" +
        "    0, " + "\n" +
        "    0, " + "\n" +
        "    0, " + "\n" +
        "    0, " + "\n" +
        "    0, " + "\n" +
        "    0, " + "\n" +
        "    SUM(ROUND((DI.QUANTITY * DI.SUPPLIER_UNIT_PRICE / M.FACTOR) * (1 + DI.VAT/100.0000),2)), " + "\n" +
        "    SUM(round(DI.QUANTITY *DI.SUPPLIER_UNIT_PRICE / M.FACTOR, 2)), " + "\n" + 
        "    SUM(ROUND((DI.QUANTITY * COALESCE(NSP.NEW_SALE_PRICE, DI.SALE_PRICE) / M.FACTOR) , 2)), " + "\n" +
        "    SUM(round(DI.QUANTITY*COALESCE(NSP.NEW_SALE_PRICE, DI.SALE_PRICE) / M.FACTOR / (1 + DI.VAT/100.0000), 2)) , " + "\n" + 
        "    D.TOTAL_BUY_PRICE, " + "\n" +
        "    ROUND(D.TOTAL_BUY_PRICE - D.TOTAL_BUY_PRICE_VAT, 2), " + "\n" + 
        "    'F' " + "\n" + 
        "  FROM DELIVERY D " + "\n" + 
        "    INNER JOIN DELIVERY_ITEM DI ON (DI.DELIVERY_ID = D.ID) AND (DI.`PHARM_ID` = D.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN APP_USER AU ON (AU.ID = D.USER_ID) AND (AU.`PHARM_ID` = D.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) " + "\n" + 
        "    INNER JOIN MEASURE M ON (M.ARTICLE_ID = P.ARTICLE_ID) AND (M.IS_ATOMIC = 'T') " + "\n" + 
        "  LEFT OUTER JOIN ( " + "\n" + 
        "  SELECT " + "\n" + 
        "    SPCI.OLD_SALE_PRICE AS new_sale_price, " + "\n" + 
        "    SPCI.delivery_item_id, " + "\n" + 
        "    SPCI.pharm_id " + "\n" + 
        "  FROM " + "\n" + 
        "    (SELECT " + "\n" + 
        "      MIN(ID) AS fid, " + "\n" + 
        "      delivery_item_id, " + "\n" + 
        "      pharm_id " + "\n" +
        "    FROM sale_price_cor_item " + "\n" + 
        "    GROUP BY delivery_item_id, pharm_id ) AS der " + "\n" + 
        "  INNER JOIN sale_price_cor_item SPCI on (der.FID = SPCI.ID) and (der.pharm_id = spci.pharm_id)) AS NSP on (NSP.delivery_item_id = di.id) and (NSP.pharm_id = di.pharm_id) " + "\n" + 
        "  WHERE " + "\n" + 
        "    (DI.BUY_PRICE = 0) AND " + "\n" + 
        "    (DI.SUPPLIER_UNIT_PRICE > 0) AND " + "\n" + 
        "    (D.DEL_DATE BETWEEN '%1$s' and '%2$s') " + "\n" + 
        "    AND " + "\n" + 
        "    (D.`PHARM_ID` = %3$s) " + "\n" + 
        "  GROUP BY " + "\n" + 
        "    D.ID, " + "\n" + 
        "    D.DEL_TYPE_ID, " + "\n" + 
        "    D.DEL_DATE, " + "\n" + 
        "    D.IS_TAXED, " + "\n" + 
        "    D.DOCUMENT_NO, " + "\n" + 
        "    D.INVOICE_NO, " + "\n" + 
        "    D.INVOICE_DATE, " + "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    AU.ID, " + "\n" + 
        "    AU.NAME, " + "\n" + 
        "    SUPPLIER_ID, " + "\n" + 
        "    S.NAME, " + "\n" + 
        "    S.TAX_NO, " + "\n" + 
        "    S.BULSTAT, " + "\n" + 
        "    S.VAT_ID, " + "\n" + 
        "    D.TOTAL_BUY_PRICE, " + "\n" + 
        "    D.TOTAL_BUY_PRICE_VAT " + "\n" + 
        "UNION " + "\n" + 
        "  SELECT " + "\n" + 
        "    D.ID, " + "\n" + 
        "    D.DEL_TYPE_ID, " + "\n" + 
        "    IC.DOCUMENT_DATE, " + "\n" + 
        "    D.IS_TAXED, " + "\n" + 
        "    IC.DOCUMENT_NO, " +  "\n" + 
        "    D.INVOICE_NO, " + "\n" + 
        "    D.INVOICE_DATE, " +  "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    AU.ID, " + "\n" + 
        "    AU.NAME, " + "\n" + 
        "    SUPPLIER_ID, " + "\n" + 
        "    S.NAME, " + "\n" + 
        "    S.TAX_NO, " + "\n" + 
        "    S.BULSTAT, " + "\n" + 
        "    S.VAT_ID, " + "\n" + 
        "    IC.ID, " + "\n" + 
        "    SUM(ROUND(ICI.QUANTITY * DI.SUPPLIER_UNIT_PRICE /  M.FACTOR , 2)), " + "\n" + 
        "    SUM(ROUND(ICI.QUANTITY * (DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR, 2)), " + "\n" + 
        "    SUM(ICI.QUANTITY * (DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR / (1 + DI.VAT/100.0000)), " + "\n" + 
        "    SUM(ICI.QUANTITY * (DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR) - " + "\n" + 
        "      SUM(ICI.QUANTITY*(DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR / (1 + DI.VAT/100.0000)) , " + "\n" + 
        "    ROUND(SUM(ICI.QUANTITY * COALESCE(NULL /* TODO SP3.NEW_SALE_PRICE */, DI.SALE_PRICE) / M.FACTOR) ,2), " + "\n" + 
        "    SUM(round(ICI.QUANTITY * COALESCE(NULL /* TODO SP3.NEW_SALE_PRICE */, DI.SALE_PRICE) /     M.FACTOR / (1 + DI.VAT/100.0000), 2)) , " + "\n" + 
        "    0.00, " + "\n" + 
        "    0.0, " + "\n" + 
        "    0.00, " + "\n" + 
        "    0.0, " + "\n" + 
        "    SUM(ROUND(ICI.QUANTITY * (DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR, 2)), " + "\n" + 
        "    SUM(ROUND(ICI.QUANTITY * (DI.BUY_PRICE + COALESCE(SP1.DELTA_PRICE, 0)) / M.FACTOR / (1 + DI.VAT/100.0000), 2)), " + "\n" + 
        "    'F' " + "\n" + 
        "  FROM DELIVERY D " + "\n" + 
        "    INNER JOIN DELIVERY_ITEM DI ON (DI.DELIVERY_ID = D.ID) AND (DI.`PHARM_ID` = D.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND (ICI.DELTA_PRICE IS NULL) " + "\n" + 
        "    INNER JOIN INV_COR IC ON IC.ID = ICI.INV_COR_ID AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) AND IC.DOCUMENT_TYPE_ID IN (1,6) " + "\n" + 
        "    INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN APP_USER AU ON (AU.ID = IC.USER_ID) AND (AU.`PHARM_ID` = IC.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) " + "\n" + 
        "    INNER JOIN MEASURE M ON (M.ARTICLE_ID = P.ARTICLE_ID) AND (M.IS_ATOMIC = 'T') " + "\n" + 
        "    LEFT OUTER JOIN ( " + "\n" + 
        "      SELECT " + "\n" + 
        "        ICI.DELIVERY_ITEM_ID, " + "\n" + 
        "        SUM(ICI.DELTA_PRICE) AS DELTA_PRICE " + "\n" + 
        "      FROM INV_COR_ITEM ICI " + "\n" + 
        "      INNER JOIN INV_COR IC ON (IC.ID = ICI.INV_COR_ID) " + "\n" + 
        "      WHERE (ICI.`PHARM_ID` = %3$s) AND NOT (ICI.DELTA_PRICE IS NULL) " + "\n" + 
        "      GROUP BY " + "\n" + 
        "      ICI.DELIVERY_ITEM_ID " + "\n" + 
        "      ) SP1 ON (SP1.DELIVERY_ITEM_ID = DI.ID) " + "\n" + 
        "    /* TODO LEFT OUTER JOIN SP_SPR_NEW_SALE_PRICE(INV_COR.DOCUMENT_DATE, DI.ID) SP3 ON (1 = 1) */ " + "\n" + 
        "  WHERE " + "\n" + 
        "    (D.`PHARM_ID` = %3$s) AND " + "\n" + 
        "    (IC.DOCUMENT_DATE BETWEEN '%1$s' and '%2$s') " + "\n" + 
        "  GROUP BY " + "\n" + 
        "    D.ID, " + "\n" + 
        "    D.DEL_TYPE_ID, " + "\n" + 
        "    IC.DOCUMENT_DATE, " + "\n" + 
        "    D.IS_TAXED, " + "\n" + 
        "    IC.DOCUMENT_NO, " + "\n" + 
        "    D.INVOICE_NO, " + "\n" + 
        "    D.INVOICE_DATE, " + "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    AU.ID, " + "\n" + 
        "    AU.NAME, " + "\n" + 
        "    SUPPLIER_ID, " + "\n" + 
        "    S.NAME, " + "\n" + 
        "    S.TAX_NO, " + "\n" + 
        "    S.BULSTAT, " + "\n" + 
        "    S.VAT_ID, " + "\n" + 
        "    IC.ID " + "\n" + 
        "  " + "\n" + 
        "UNION " + "\n" + 
        " SELECT " + "\n" + 
        "    D.ID, " + "\n" + 
        "    D.DEL_TYPE_ID, " + "\n" + 
        "    IC.DOCUMENT_DATE, " + "\n" + 
        "    D.IS_TAXED, " + "\n" + 
        "    IC.DOCUMENT_NO, " + "\n" + 
        "    D.INVOICE_NO, " + "\n" + 
        "    D.INVOICE_DATE, " + "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    AU.ID, " + "\n" + 
        "    AU.NAME, " + "\n" + 
        "    D.SUPPLIER_ID, " + "\n" + 
        "    S.NAME, " + "\n" + 
        "    S.TAX_NO, " + "\n" + 
        "    S.BULSTAT, " + "\n" + 
        "    S.VAT_ID, " + "\n" + 
        "    IC.ID, " + "\n" + 
        "    0, " + "\n" + 
        "    SUM(round(ICI.OLD_QUANTITY_LEFT*ICI.DELTA_PRICE / M.FACTOR, 2)), " + "\n" + 
        "    SUM(round(ICI.OLD_QUANTITY_LEFT*ICI.DELTA_PRICE / M.FACTOR / (1 + DI.VAT/100.0000), 2)) , " + "\n" + 
        "    SUM(round(ICI.OLD_QUANTITY_LEFT*ICI.DELTA_PRICE / M.FACTOR, 2)) - " + "\n" + 
        "      SUM(round(ICI.OLD_QUANTITY_LEFT*ICI.DELTA_PRICE / M.FACTOR / (1 + DI.VAT/100.0000), 2)), " + "\n" + 
        "    0, " + "\n" + 
        "    0, " + "\n" + 
        "    0, " + "\n" + 
        "    0, " + "\n" + 
        "    0, " + "\n" + 
        "    0, " + "\n" + 
        "    SUM(ROUND(ICI.OLD_QUANTITY_LEFT * ICI.DELTA_PRICE / M.FACTOR, 2)), " + "\n" + 
        "    SUM(ROUND(ICI.OLD_QUANTITY_LEFT * ICI.DELTA_PRICE / M.FACTOR / (1 + DI.VAT/100.0000), 2)), " + "\n" + 
        "    'F' " + "\n" + 
        "  FROM DELIVERY D " + "\n" + 
        "    INNER JOIN DELIVERY_ITEM DI ON (DI.DELIVERY_ID = D.ID) AND (DI.`PHARM_ID` = D.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND NOT (ICI.DELTA_PRICE IS NULL) " + "\n" + 
        "    INNER JOIN INV_COR IC ON ((IC.ID = ICI.INV_COR_ID) AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) AND (IC.DOCUMENT_TYPE_ID IN (1,6))) " + "\n" + 
        "    INNER JOIN PARCEL P ON (DI.PARCEL_ID = P.ID) AND (DI.`PHARM_ID` = P.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN APP_USER AU ON (AU.ID = IC.USER_ID) AND (AU.`PHARM_ID` = IC.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) " + "\n" + 
        "    INNER JOIN MEASURE M ON (M.ARTICLE_ID = P.ARTICLE_ID AND M.IS_ATOMIC = 'T') " + "\n" + 
        " " + "\n" + 
        "  WHERE " + "\n" + 
        "    (D.`PHARM_ID` = %3$s) AND " + "\n" + 
        "    (IC.DOCUMENT_DATE BETWEEN '%1$s' and '%2$s') " + "\n" + 
        "  GROUP BY " + "\n" + 
        "    D.ID, " + "\n" + 
        "    D.DEL_TYPE_ID, " + "\n" + 
        "    IC.DOCUMENT_DATE, " + "\n" + 
        "    D.IS_TAXED, " + "\n" + 
        "    IC.DOCUMENT_NO, " + "\n" + 
        "    D.INVOICE_NO, " + "\n" + 
        "    D.INVOICE_DATE, " + "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    AU.ID, " + "\n" + 
        "    AU.NAME, " + "\n" + 
        "    D.SUPPLIER_ID, " + "\n" + 
        "    S.NAME, " + "\n" + 
        "    S.TAX_NO, " + "\n" + 
        "    S.BULSTAT, " + "\n" + 
        "    S.VAT_ID, " + "\n" + 
        "    IC.ID " + "\n" + 
        " " + "\n" + 
        "UNION " + "\n" + 
        " " + "\n" + 
        "  SELECT " + "\n" + 
        "    0, " + "\n" + 
        "    1, " + "\n" + 
        "    SPC.DOCUMENT_DATE, " + "\n" + 
        "    'F', /* DELIVERY_IS_TAXED */ " + "\n" + 
        "    SPC.DOCUMENT_NO, /* DOCUMENT_NO */ " + "\n" + 
        "    NULL, /* INVOICE_NO */ " + "\n" + 
        "    SPC.DOCUMENT_DATE, /* INVOICE_DATE */ " + "\n" + 
        "    S.DISCOUNT_METHOD, " + "\n" + 
        "    SPC.USER_ID, " + "\n" + 
        "    APP_USER.NAME, " + "\n" + 
        "    0, /* SUPPLIER_ID */ " + "\n" + 
        "    '', /* SUPPLIER_NAME */ " + "\n" + 
        "    '', /* SUPPLIER_TAX_NO */ " + "\n" + 
        "    '', /* SUPPLIER_BULSTAT */ " + "\n" + 
        "    '', /* SUPPLIER_VAT_ID */ " + "\n" + 
        "    NULL, /* INV_COR_ID */ " + "\n" + 
        "    0.00, /* SUM_SUPPLIER_PRICE */ " + "\n" + 
        "    0.00, /* SUM_BUY_PRICE */ " + "\n" + 
        "    0.00, /* SUM_BUY_PRICE_NO_VAT */ " + "\n" + 
        "    0.00, /* SUM_BUY_PRICE_VAT */ " + "\n" + 
        "    SUM(ROUND(SPCI.QUANTITY_LEFT * (SPCI.NEW_SALE_PRICE - SPCI.OLD_SALE_PRICE) / MA.FACTOR, 2)), /* SUM_SALE_PRICE */ " + "\n" + 
        "    SUM(round(SPCI.QUANTITY_LEFT * (SPCI.NEW_SALE_PRICE - SPCI.OLD_SALE_PRICE) / MA.FACTOR / (1 + DI.VAT/100.0000), 2)) , /* SUM_SALE_PRICE_NO_VAT */ " + "\n" + 
        "    0.00, /* SUM_RABAT_BUY_PRICE */ " + "\n" + 
        "    0.00, /* SUM_RABAT_BUY_PRICE_NO_VAT */ " + "\n" + 
        "    0.00, /* SUM_RABAT_SALE_PRICE */ " + "\n" + 
        "    0.00, /* SUM_RABAT_SALE_PRICE_NO_VAT */ " + "\n" + 
        "    0.00, /* TOTAL_BUY_PRICE */ " + "\n" + 
        "    0.00, /* TOTAL_BUY_PRICE_NO_VAT */ " + "\n" + 
        "    'T' /* IS_SALE_PRICE_COR_PROTOCOL */ " + "\n" + 
        "  FROM SALE_PRICE_COR SPC " + "\n" + 
        "    INNER JOIN SALE_PRICE_COR_ITEM SPCI ON (SPCI.SALE_PRICE_COR_ID = SPC.ID) AND (SPCI.`PHARM_ID` = SPC.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN DELIVERY_ITEM DI ON (DI.ID = SPCI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = SPCI.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) " + "\n" + 
        "    INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) " + "\n" + 
        "    INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) " + "\n" + 
        "    INNER JOIN MEASURE MA ON (MA.ARTICLE_ID = P.ARTICLE_ID) AND (MA.IS_ATOMIC = 'T') " + "\n" + 
        "    INNER JOIN APP_USER ON (APP_USER.ID = SPC.USER_ID) AND (APP_USER.`PHARM_ID` = SPC.`PHARM_ID`) " + "\n" + 
        "  WHERE " + "\n" + 
        "    (SPC.`PHARM_ID` = %3$s) AND " + "\n" + 
        "    (SPC.DOCUMENT_DATE BETWEEN '%1$s' and '%2$s') " + "\n" + 
        "  GROUP BY " + "\n" + 
        "    SPC.DOCUMENT_DATE, " + "\n" + 
        "    SPC.DOCUMENT_NO, " + "\n" + 
        "    SPC.USER_ID, " + "\n" + 
        "    APP_USER.NAME, " + "\n" + 
        "    S.DISCOUNT_METHOD; " + "\n" + 
        "";
        
            
        String aSubSQL4 =  "INSERT INTO tmpDelivery( "
                + "\n\t    OBJECT_NAME, DELIVERY_ID, DELIVERY_TYPE_ID, DELIVERY_DATE, DELIVERY_IS_TAXED, DOCUMENT_NO, INVOICE_NO, "
                + "\n\t    INVOICE_DATE, USER_ID, USER_NAME, SUPPLIER_ID, SUPPLIER_NAME, SUPPLIER_TAX_NO, SUPPLIER_BULSTAT, SUPPLIER_VAT_ID, "
                + "\n\t    INV_COR_ID, SUM_SUPPLIER_PRICE, SUM_BUY_PRICE, SUM_BUY_PRICE_NO_VAT, SUM_BUY_PRICE_VAT, SUM_SALE_PRICE, "
                + "\n\t    SUM_SALE_PRICE_NO_VAT, SUM_RABAT_BUY_PRICE, SUM_RABAT_BUY_PRICE_NO_VAT, SUM_RABAT_SALE_PRICE, SUM_RABAT_SALE_PRICE_NO_VAT, "
                + "\n\t    TOTAL_BUY_PRICE, TOTAL_BUY_PRICE_NO_VAT, IS_SALE_PRICE_COR_PROTOCOL, SRABAT ) "
                + "\n\tSELECT "
                + "\n\t      '%1$s' as Object_NAME, "
                + "\n\t      BB.DELIVERY_ID, "
                + "\n\t      DELIVERY_TYPE_ID, "
                + "\n\t      DELIVERY_DATE, "
                + "\n\t      DELIVERY_IS_TAXED, "
                + "\n\t      DOCUMENT_NO, "
                + "\n\t      INVOICE_NO, "
                + "\n\t      INVOICE_DATE, "
                + "\n\t      USER_ID, "
                + "\n\t      USER_NAME, "
                + "\n\t      SUPPLIER_ID, "
                + "\n\t      SUPPLIER_NAME, "
                + "\n\t      SUPPLIER_TAX_NO, "
                + "\n\t      SUPPLIER_BULSTAT, "
                + "\n\t      SUPPLIER_VAT_ID, "
                + "\n\t      INV_COR_ID, "
                + "\n\t      SUM(SUM_SUPPLIER_PRICE), "
                + "\n\t      SUM(SUM_BUY_PRICE), "
                + "\n\t      SUM(SUM_BUY_PRICE_NO_VAT), "
                + "\n\t      SUM(SUM_BUY_PRICE_VAT), "
                + "\n\t      SUM(SUM_SALE_PRICE), "
                + "\n\t      SUM(SUM_SALE_PRICE_NO_VAT), "
                + "\n\t      SUM(SUM_RABAT_BUY_PRICE), "
                + "\n\t      SUM(SUM_RABAT_BUY_PRICE_NO_VAT), "
                + "\n\t      SUM(SUM_RABAT_SALE_PRICE), "
                + "\n\t      SUM(SUM_RABAT_SALE_PRICE_NO_VAT), "
                + "\n\t      TOTAL_BUY_PRICE, "
                + "\n\t      TOTAL_BUY_PRICE_NO_VAT, "
                + "\n\t      IS_SALE_PRICE_COR_PROTOCOL, "
                + "\n\t      COALESCE((CASE "
                + "\n\t        WHEN BB.DISCOUNT_METHOD = 0 THEN "
                + "\n\t          (SELECT SUM(QUANTITY * (SUPPLIER_UNIT_PRICE )/ FACTOR - QUANTITY * (SUPPLIER_UNIT_PRICE / (1 + REBATE/100.0000))/ FACTOR) "
                + "\n\t           FROM  DELIVERY_ITEM "
                + "\n\t           INNER JOIN PARCEL ON PARCEL.ID = DELIVERY_ITEM.PARCEL_ID "
                + "\n\t           INNER JOIN MEASURE ON MEASURE.ARTICLE_ID = PARCEL.ARTICLE_ID AND MEASURE.IS_ATOMIC = 'T' "
                + "\n\t           WHERE DELIVERY_ITEM.DELIVERY_ID = BB.DELIVERY_ID) "
                + "\n\t        WHEN BB.DISCOUNT_METHOD = 1 THEN "
                + "\n\t           (SELECT SUM(QUANTITY * (SUPPLIER_UNIT_PRICE )/ FACTOR - QUANTITY * (SUPPLIER_UNIT_PRICE * (1 - REBATE/100.0000))/ FACTOR) "
                + "\n\t            FROM  DELIVERY_ITEM "
                + "\n\t            INNER JOIN PARCEL ON PARCEL.ID = DELIVERY_ITEM.PARCEL_ID "
                + "\n\t            INNER JOIN MEASURE ON MEASURE.ARTICLE_ID = PARCEL.ARTICLE_ID AND MEASURE.IS_ATOMIC = 'T' "
                + "\n\t            WHERE DELIVERY_ITEM.DELIVERY_ID = BB.DELIVERY_ID "
                + "\n\t            ) "
                + "\n\t      END), 0) AS SRABAT "
                + "\n\tFROM "
                + "\n\t  tmpDelivery1 BB "
                + "\n\t  WHERE (1=1) "
                + "\n\t  %2$s "
                + "\n\t  %3$s "
                + "\n\t    GROUP BY "
                + "\n\t      DELIVERY_ID, "
                + "\n\t      DELIVERY_TYPE_ID, "
                + "\n\t      DELIVERY_DATE, "
                + "\n\t      DELIVERY_IS_TAXED, "
                + "\n\t      DOCUMENT_NO, "
                + "\n\t      INVOICE_NO, "
                + "\n\t      INVOICE_DATE, "
                + "\n\t      DISCOUNT_METHOD, "
                + "\n\t      USER_ID, "
                + "\n\t      USER_NAME, "
                + "\n\t      SUPPLIER_ID, "
                + "\n\t      SUPPLIER_NAME, "
                + "\n\t      SUPPLIER_TAX_NO, "
                + "\n\t      SUPPLIER_BULSTAT, "
                + "\n\t      SUPPLIER_VAT_ID, "
                + "\n\t      INV_COR_ID, "
                + "\n\t      TOTAL_BUY_PRICE, "
                + "\n\t      TOTAL_BUY_PRICE_NO_VAT, "
                + "\n\t      IS_SALE_PRICE_COR_PROTOCOL; "
                + "\n";

        String aSQL3 = "SELECT \n"
                + "  tt.*, \n"
                + "  ndt.name n_delivery_type_name, \n"
                + "  case \n"
                + "  when (tt.DELIVERY_IS_TAXED = 'T') then 'Да' \n"
                + "  else 'Не' end as TaxedTypeCaption \n"
                + "FROM tmpDelivery tt \n"
                + "inner join `n_delivery_type` ndt on (ndt.id = tt.delivery_type_id) \n"
                + (aReport.getSortFields().size() > 0 ? getOrderBySql(aReport) : "ORDER BY tt.DELIVERY_DATE ");
            
        
        ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
        String aStartDate = getParamStartDateSql(aReport, false);
        String aEndDate = getParamEndDateSql(aReport, false);        
        String aDelTypeFilterStr = getParamDelTypeIDSqlFilter(aReport, "DELIVERY_TYPE_ID");
        if (!aDelTypeFilterStr.equals("")) { aDelTypeFilterStr = " AND " + aDelTypeFilterStr; }
        String aSupplierFilterStr = getParamSupplierIDSqlFilter(aReport, "SUPPLIER_ID");
        if (!aSupplierFilterStr.equals("")) { aSupplierFilterStr = " AND " + aSupplierFilterStr; }
        for (Pharmacy ph : aSelPharmacy) {
            DatabaseConnector.executeSQL(aSubSQL1, aReport.getConnection());
            DatabaseConnector.executeSQL(aSubSQL2, aReport.getConnection());
            DatabaseConnector.executeSQL(String.format(aSubSQL3, aStartDate, aEndDate, ph.getID()), aReport.getConnection());
            // the pharmacy name goes into a quoted SQL literal, so quotes and backslashes are escaped
            String aPharmacyName = ph.getName() == null ? null : ph.getName().replace("\\", "\\\\").replace("'", "''");
            DatabaseConnector.executeSQL(String.format(aSubSQL4, aPharmacyName, aDelTypeFilterStr, aSupplierFilterStr), aReport.getConnection());
        }
        rs = DatabaseConnector.openSQL(aSQL3, aReport.getConnection());
        return rs;
    }
    
    
}
