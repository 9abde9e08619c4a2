/*
 * Prepares a JasperReports design and SQL query for a Report. prepareDesign picks a .jrxml file
 * name from the report type and loads it from a fixed folder, while prepareQuery wraps a query
 * string in a JRDesignQuery for the caller to attach to the design. Only
 * AVAILABLE_QUANTITIES_BY_ARTICLES has a design file mapped, and the query text is the same
 * whatever report is passed.
 */
package dortetor.controller;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportType;

public class ReportJasperController {

    /**
     * Maps the report type to a design file name; any other type yields an empty string.
     */
    private static String getRptDesignName(Report aReport){
        String aRes = "";
        if (aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES){
            aRes = "rptAvailabilityByArts.jrxml";
        }
        return aRes;
    }

    public static JasperDesign prepareDesign (Report aReport) throws JRException{
        // Design files are read from this fixed folder, so the file named by getRptDesignName must
        // exist there.
        String aRptDesignFilesFolder = "C:/jasperReports/";
        // For an unmapped type the empty name leaves only the folder path for JRXmlLoader to load.
        return JRXmlLoader.load(aRptDesignFilesFolder + getRptDesignName(aReport));
    }

    public static JRDesignQuery prepareQuery(Report aReport){
        JRDesignQuery jRDesignQuery = new JRDesignQuery();
        jRDesignQuery.setText (getRptDesignQueryText(aReport));
        return jRDesignQuery;
    }

    /**
     * Builds stock availability per article for two pharmacies side by side. Each inner branch
     * sums remaining delivery quantities and their buy and sale values for one pharm_id and
     * zero-fills the other pharmacy's columns; the outer query sums the branches per article into
     * one row. Quantities are divided by the atomic measure's factor: 20 units left with factor 10
     * give QLeft1 = 2 for pharm 1 and QLeft2 = 0. The measure name comes from the factor-1
     * measure, and inner rows split by delivery type are collapsed to the minimum DelTypeID.
     */
    private static String getRptDesignQueryText(Report aReport){
        StringBuilder sb = new StringBuilder();
        String aSQL = "select "
                + "  sp.ArticleID, "
                + "  sp.ArticleCyrName, "
                + "  sp.NZOKCode, "
                + "  sp.MeasureName, "
                + "  sum(sp.QLeft1) QLeft1, "
                + "  sum(sp.BuyValue1) BuyValue1, "
                + "  sum(sp.SaleValue1) SaleValue1, "
                + "  sum(sp.QLeft2) QLeft2, "
                + "  sum(sp.BuyValue2) BuyValue2, "
                + "  sum(sp.SaleValue2) SaleValue2, "
                + "  min(sp.DelTypeID) DelTypeID "
                + "from (select "
                + "  a.`ID` ArticleID, "
                + "  a.`CYR_NAME` ArticleCyrName, "
                + "  an.`NZOK_CODE` NzokCode, "
                + "  mn.name MeasureName, "
                + "  sum(di.quantity_left / m.factor) QLeft1, "
                + "  sum(di.quantity_left * DI.BUY_PRICE / m.factor ) BuyValue1, "
                + "  sum(di.quantity_left * di.Sale_Price / m.factor) SaleValue1, "
                + "  0 as QLeft2, "
                + "  0.00 as BuyValue2, "
                + "  0.00 as SaleValue2, "
                + "  d.`DEL_TYPE_ID` DelTypeID "
                + "from article a "
                + "  left outer join `article_nzok` an on (an.`ID` = a.`ID`) "
                + "  inner join `parcel` p on (p.`ARTICLE_ID` = a.`ID`) "
                + "  inner join `delivery_item` di on (di.`PARCEL_ID` = p.`ID`) and (di.`PHARM_ID` = p.`PHARM_ID`) "
                + "  inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) "
                + "  inner join `measure` m on (m.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m.`IS_ATOMIC` = 'T') "
                + "  inner join `measure` m1 on (m1.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m1.`FACTOR` = 1) "
                + "  inner join `measure_name` mn on (mn.`ID` = m1.`MEASURE_NAME_ID`) "
                + "  where (di.`PHARM_ID` = 1) and (di.`QUANTITY_LEFT` > 0) "
                + "  group by "
                + "    a.`ID`, "
                + "    a.`CYR_NAME`, "
                + "    an.`NZOK_CODE`, "
                + "    mn.`NAME`, "
                + "    d.`DEL_TYPE_ID`, "
                + "    di.`PHARM_ID` "
                + " "
                + "union all "
                + "select "
                + "  a.`ID` ArticleID, "
                + "  a.`CYR_NAME` ArticleCyrName, "
                + "  an.`NZOK_CODE` NzokCode, "
                + "  mn.name MeasureName, "
                + "  0 as QLeft1, "
                + "  0.00 as BuyValue1, "
                + "  0.00 as SaleValue1, "
                + "  sum(di.quantity_left / m.factor) QLeft2, "
                + "  sum(di.quantity_left * DI.BUY_PRICE / m.factor ) BuyValue2, "
                + "  sum(di.quantity_left * di.Sale_Price / m.factor) SaleValue2, "
                + "  d.`DEL_TYPE_ID` DelTypeID "
                + "from article a "
                + "  left outer join `article_nzok` an on (an.`ID` = a.`ID`) "
                + "  inner join `parcel` p on (p.`ARTICLE_ID` = a.`ID`) "
                + "  inner join `delivery_item` di on (di.`PARCEL_ID` = p.`ID`) and (di.`PHARM_ID` = p.`PHARM_ID`) "
                + "  inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`) "
                + "  inner join `measure` m on (m.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m.`IS_ATOMIC` = 'T') "
                + "  inner join `measure` m1 on (m1.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m1.`FACTOR` = 1) "
                + "  inner join `measure_name` mn on (mn.`ID` = m1.`MEASURE_NAME_ID`) "
                + "  where (di.`PHARM_ID` = 2) and (di.`QUANTITY_LEFT` > 0) "
                + "  group by "
                + "    a.`ID`, "
                + "    a.`CYR_NAME`, "
                + "    an.`NZOK_CODE`, "
                + "    mn.`NAME`, "
                + "    d.`DEL_TYPE_ID`, "
                + "    di.`PHARM_ID` "
                + "    ) sp "
                + "group by "
                + "   sp.ArticleID, "
                + "   sp.ArticleCyrName, "
                + "   sp.NzokCode, "
                + "   sp.MeasureName "
                + " order by sp.ArticleCyrName  ";
        // The builder holds only the single constant query; aReport does not change the text.
        sb.append(aSQL);
        return sb.toString();
    }
}
