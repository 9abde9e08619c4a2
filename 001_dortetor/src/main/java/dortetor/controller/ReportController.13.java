package dortetor.controller;
import java.sql.ResultSet;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;

public class ReportController {

    public static ResultSet getSupplierPaymentsDataSet(Report aReport) {
        ResultSet rs = null;
        String aSQL1 = "DROP TEMPORARY TABLE IF EXISTS tmpPayments;";
        String aSQL2 = "CREATE TEMPORARY TABLE tmpPayments( "
                + "\n  OBJECT_NAME VARCHAR(100), "
                + "\n  DELIVERY_ID int, "
                + "\n  DOCUMENT_NO bigint, "
                + "\n  DELIVERY_DATE timestamp, "
                + "\n  DELIVERY_PAYMENT_DATE date, "
                + "\n  INVOICE_NO varchar(20), "
                + "\n  INVOICE_DATE datetime, "
                + "\n  DELIVERY_TYPE_ID int, "
                + "\n  N_DELIVERY_TYPE varchar(100), "
                + "\n  SUPPLIER_ID integer, "
                + "\n  SUPPLIER_NAME varchar(100), "
                + "\n  SUPPLIER_STICKER varchar(2), "
                + "\n  TOTAL_SUM numeric(15, 2), "
                + "\n  PAID numeric(15, 2), "
                + "\n  NOT_PAID numeric(15, 2));";
        String aSubSQL1 = "INSERT INTO tmpPayments "
                + "\nSELECT "
                + "\n  '%1$s' as OBJECT_NAME, "
                + "\n  D.ID as DELIVERY_ID, "
                + "\n  D.DOCUMENT_NO as DOCUMENT_NO, "
                + "\n  D.DEL_DATE as DEL_DATE, "
                + "\n  D.PAYMENT_DATE as PAYMENT_DATE, "
                + "\n  D.INVOICE_NO as INVOICE_NO, "
                + "\n  D.INVOICE_DATE as INVOICE_DATE, "
                + "\n  D.DEL_TYPE_ID as DELIVERY_TYPE_ID, "
                + "\n  DT.NAME as N_DELIVERY_TYPE, "
                + "\n  S.ID as SUPPLIER_ID, "
                + "\n  S.NAME as SUPPLIER_NAME, "
                + "\n  S.STICKER as SUPPLIER_STICKER, "
                + "\n  coalesce(D.TOTAL_BUY_PRICE, 0) + coalesce(cors.SUM_BUY_PRICE, 0) as TOTAL_SUM , "
                + "\n  coalesce(p.AMOUNT, 0) + COALESCE(cons.SUM_GIVEN_BUY_PRICE ,0) as PAID, "
                + "\n  (coalesce(D.TOTAL_BUY_PRICE, 0) + coalesce(cors.SUM_BUY_PRICE, 0)) "
                + "\n  - (coalesce(p.AMOUNT, 0) + COALESCE(cons.SUM_GIVEN_BUY_PRICE ,0)) AS NOT_PAID "
                + "\nFROM DELIVERY D "
                + "\nINNER JOIN N_DELIVERY_TYPE DT ON (DT.ID = D.DEL_TYPE_ID) "
                + "\nINNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) %2$s "
                //плащания
                + "\nLEFT OUTER JOIN "
                + "\n( SELECT "
                + "\n    DELIVERY_ID, "
                + "\n    PHARM_ID, "
                + "\n    SUM(AMOUNT) AS AMOUNT "
                + "\n  FROM `payment` "
                + "\n  WHERE (`payment`.`PHARM_ID` = %6$s) "
                + "\n  GROUP BY DELIVERY_ID, PHARM_ID) p on (p.DELIVERY_ID = d.ID) and (p.`PHARM_ID` = d.`PHARM_ID`) "
                + "\nLEFT OUTER JOIN "
                + "\n  (SELECT "
                + "\n    IC.DELIVERY_ID, "
                + "\n    SUM(ROUND(-ICI.QUANTITY * DI.BUY_PRICE / MA.FACTOR, 2)) as SUM_GIVEN_BUY_PRICE "
                + "\n  FROM INV_COR_ITEM ICI "
                + "\n    INNER JOIN DELIVERY_ITEM DI ON (DI.ID = ICI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = ICI.`PHARM_ID`) "
                + "\n    INNER JOIN INV_COR IC ON (IC.ID = ICI.INV_COR_ID) AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) "
                + "\n    INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) "
                + "\n    INNER JOIN MEASURE MA ON (MA.ARTICLE_ID = P.ARTICLE_ID) AND (MA.IS_ATOMIC = 'T') "
                + "\n  WHERE (ICI.`PHARM_ID` = %6$s) AND (IC.DOCUMENT_TYPE_ID = 5) "
                + "\n  GROUP BY IC.DELIVERY_ID) as cons on (cons.delivery_id = d.ID) "
                //Корекции
                + "\nLEFT OUTER JOIN "
                + "\n( "
                + "\nSELECT "
                + "\n  DI.DELIVERY_ID, "
                + "\n      CASE WHEN (COALESCE(ICI.QUANTITY,0) = 0) THEN /* Ako korekciqta e stoinostna */ "
                + "\n      round(ICI.OLD_QUANTITY_LEFT * M.FACTOR * ICI.DELTA_PRICE / MA.FACTOR, 2) "
                + "\n    ELSE     /* Ako e kolichestvena */ "
                + "\n  round( "
                + "\n      ICI.QUANTITY * M.FACTOR * (BUY_PRICE + "
                + "\n    COALESCE( "
                + "\n     ( "
                + "\n     SELECT SUM(fICI.DELTA_PRICE) AS DELTA_PRICE "
                + "\n     FROM INV_COR_ITEM fICI "
                + "\n       INNER JOIN INV_COR fIC ON fIC.ID = fICI.INV_COR_ID "
                + "\n       INNER JOIN DELIVERY_ITEM fDI ON (fDI.ID = fICI.DELIVERY_ITEM_ID) "
                + "\n     WHERE (NOT fICI.DELTA_PRICE IS NULL) "
                + "\n     AND (fICI.ID < ICI.INV_COR_ID) "
                + "\n     AND fDI.ID = DI.ID), 0)) / MA.FACTOR "
                + "\n , 2) "
                + "\n    END "
                + "\n   AS SUM_BUY_PRICE "
                + "\nFROM INV_COR_ITEM ICI "
                + "\nINNER JOIN INV_COR IC ON (IC.ID = ICI.INV_COR_ID) AND (IC.`PHARM_ID` = ICI.`PHARM_ID`) "
                + "\nINNER JOIN DELIVERY_ITEM DI ON (DI.ID = ICI.DELIVERY_ITEM_ID) AND (DI.`PHARM_ID` = ICI.`PHARM_ID`) "
                + "\nINNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.`PHARM_ID` = DI.`PHARM_ID`) "
                + "\nINNER JOIN ARTICLE A ON (A.ID = P.ARTICLE_ID) "
                + "\nINNER JOIN MEASURE M  ON (M.ID = DI.MEASURE_ID) "
                + "\nINNER JOIN MEASURE MA ON (MA.ARTICLE_ID = A.ID) AND (MA.IS_ATOMIC = 'T') "
                + "\nINNER JOIN MEASURE_NAME MN ON (MN.ID = M.MEASURE_NAME_ID) "
                + "\nWHERE (IC.`PHARM_ID` = %6$s) AND (IC.DOCUMENT_TYPE_ID IN (1, 6)) "
                + "\nGROUP BY DI.DELIVERY_ID) as cors on (cors.DELIVERY_ID = d.id) "
                + "\nWHERE                                                               /* ZA VSIAKA DOSTAVKA */ "
                + "\n  (D.`PHARM_ID` = %6$s) AND "
                + "\n  (CAST(D.DEL_DATE AS DATE) != CAST(D.PAYMENT_DATE AS DATE)) AND    /* KUDETO DOSTAVKATA E S OTLOZHENO PLASHTANE */ "
                + "\n  (CAST(D.PAYMENT_DATE AS DATE) "
                + "\n  BETWEEN '%4$s' and '%5$s' "
                + "\n  )        /* ZA IZBRANIAT PERIOD */ "
                + "\n  %3$s ";

        //Изпълнение на The Queries
        DatabaseConnector.executeSQL(aSQL1, aReport.getConnection());
        DatabaseConnector.executeSQL(aSQL2, aReport.getConnection());

        ArrayList<Pharmacy> aSelPharmacy = ReportController.getSelectedPharmacyList(aReport);
        //Дати както ги въвежда потребителя
        String aStartDate = ReportController.getParamStartDateSql(aReport, false);
        String aEndDate = ReportController.getParamEndDateSql(aReport, false);
        //Подготвяне на SQL филтрите за Вид доставка, Доставчик,
        String aDelTypeFilterStr = ReportController.getParamDelTypeIDSqlFilter(aReport, "D.DEL_TYPE_ID");
        String aSupplierFilterStr = ReportController.getParamSupplierIDSqlFilter(aReport, "S.ID");
        if (!(aDelTypeFilterStr.equals(""))) {
            aDelTypeFilterStr = " AND " + aDelTypeFilterStr;
        }
        if (!(aSupplierFilterStr.equals(""))) {
            aSupplierFilterStr = " AND " + aSupplierFilterStr;
        }
        for (Pharmacy ph : aSelPharmacy) {
            // името се вмъква в SQL литерал, затова се екранират кавичките
            String aPharmName = ph.getName() == null ? null
                    : ph.getName().replace("\\", "\\\\").replace("'", "''");
            Object[] params = new Object[]{aPharmName, aSupplierFilterStr, aDelTypeFilterStr, aStartDate, aEndDate, ph.getID()};
            DatabaseConnector.executeSQL(String.format(aSubSQL1, params), aReport.getConnection());
        }

        rs = DatabaseConnector.openSQL("SELECT * FROM tmpPayments ORDER BY DELIVERY_PAYMENT_DATE", aReport.getConnection());
        return rs;
    }
}
