package dortetor.controller;

import java.util.ArrayList;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportFieldCacheData;

/**
 * Static builders that append ReportField entries to a Report: object fields (numeric value
 * columns) and general fields (identifying columns such as code, name, measure or date). Each
 * builder adds to the lists returned by the report's getters and clears nothing first, so calling
 * a builder twice on the same list adds every entry again.
 */
public class ReportController {

    /**
     * Seven FLOAT columns for sale statistics by article. Every expression reads from the alias
     * spr1, so the query these fields feed must expose its source under that alias.
     */
    private static void loadSaleStatByArticlesObjectFields(Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        // Built with the nine-argument constructor, so no FooterField is given for the quantity,
        // unlike the value columns that follow.
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Прод. кол."
                , "SoldQuantity"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SoldQuantity)"
                , 50
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Общо по прод. цени без ДДС"
                , "SaleValueNoVAT"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueNoVAT)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Общо по прод. цени"
                , "SaleValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Общо по пок. цени без ДДС"
                , "SupplierValueNoVAT"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SupplierValueNoVAT)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Общо по пок. цени"
                , "SupplierValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SupplierValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст печалба"
                , "ProfitValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        // Also built without a FooterField. Only the five monetary columns between quantity and
        // percent get a SUM footer.
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "% печалба"
                , "ProfitPercent"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitPercent)"
                , 50
            )
        );
    }
    
    /**
     * Value columns for realisation by days. Apart from the leading quantity column there, this
     * list matches loadRealByArticlesObjectFields entry for entry, including labels, property
     * names and footers.
     */
    private static void loadRealByDaysObjectFields(Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст по пок. цени"
                , "SupplierValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SupplierValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст общо"
                , "SaleValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст с фиск. бон"
                , "SaleValueTicketPrinted"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueTicketPrinted)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст без фиск. бон"
                , "SaleValueNoTicketPrinted"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueNoTicketPrinted)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Отложено  НЗОК"
                , "SaleValueReinbursation"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueReinbursation)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Печалба Лева"
                , "ProfitValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        // Inputs for the percentage footer below, named by property. The order matters: the footer
        // function's name refers to a first and a second value, and the list order decides which
        // of SaleValueNoVAT and SupplierValueNoVAT is which.
        ArrayList<ReportFieldCacheData> aFieldCacheDataArray = new ArrayList<ReportFieldCacheData>();
            aFieldCacheDataArray.add(
                new ReportFieldCacheData("SaleValueNoVAT")
            );
            aFieldCacheDataArray.add(
                new ReportFieldCacheData("SupplierValueNoVAT")
            );

        // Unlike every other column here, this footer is not a SUM of the column. It is computed
        // from the cached values listed above.
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Печалба %"
                , "ProfitPercent"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitPercent)"
                , 50
                , new FooterField(FooterFunctionType.CALC_PERCENT_FIRST_SECOND_DIF_SECOND, "", null, aFieldCacheDataArray)
            )
        );
    }
    
    /**
     * Public, unlike the other builders in this class. Same columns as loadRealByDaysObjectFields
     * plus a leading INTEGER quantity column.
     */
    public static void loadRealByArticlesObjectFields (Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        // The footer is passed explicitly as null, so this column carries no footer function.
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.INTEGER
                , "Бр."
                , "SoldQuantity"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SoldQuantity)"
                , 50
                , null
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст по пок. цени"
                , "SupplierValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SupplierValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст общо"
                , "SaleValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст с фиск. бон"
                , "SaleValueTicketPrinted"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueTicketPrinted)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Ст-ст без фиск. бон"
                , "SaleValueNoTicketPrinted"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueNoTicketPrinted)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Отложено  НЗОК"
                , "SaleValueReinbursation"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.SaleValueReinbursation)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Печалба Лева"
                , "ProfitValue"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitValue)"
                , 50
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        // Same cache list as in loadRealByDaysObjectFields. A fresh list is built on each call, so
        // no two reports share one list instance.
        ArrayList<ReportFieldCacheData> aFieldCacheDataArray = new ArrayList<ReportFieldCacheData>();
            aFieldCacheDataArray.add(
                new ReportFieldCacheData("SaleValueNoVAT")
            );
            aFieldCacheDataArray.add(
                new ReportFieldCacheData("SupplierValueNoVAT")
            );

        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Печалба %"
                , "ProfitPercent"
                , true
                , ""
                , 0
                , "sum"
                , "sum(spr1.ProfitPercent)"
                , 50
                , new FooterField(FooterFunctionType.CALC_PERCENT_FIRST_SECOND_DIF_SECOND, "", null, aFieldCacheDataArray)
            )
        );
    }

    /**
     * Two columns read by plain names with no table alias and an empty aggregate argument, unlike
     * the spr1-based builders above. Only the amount is summed in the footer; the percent column
     * gets none.
     */
    private static void loadRecapitulaciaObjectFields (Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Сума"
                , "Val"
                , true
                , ""
                , 0
                , ""
                , "Val"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "%"
                , "Perc"
                , true
                , ""
                , 0
                , ""
                , "Perc"
                , 100
                , null
            )
        );
    }
    
    /**
     * Expiring articles: quantity left, buy value and sale value, each with a SUM footer. The
     * property names are used as the expression unchanged.
     */
    private static void loadExpiryingArticlesObjectFields (Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Количество"
                , "QLeft"
                , true
                , ""
                , 0
                , ""
                , "QLeft"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Пок. Ст-ст"
                , "BuyValue"
                , true
                , ""
                , 0
                , ""
                , "BuyValue"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Прод. Ст-ст"
                , "SaleValue"
                , true
                , ""
                , 0
                , ""
                , "SaleValue"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
    }

    /**
     * Discharges: five FLOAT columns, each summed in the footer. The property names here are
     * spelled with "Vat", while the sale statistics use "VAT". They are different strings, so
     * neither spelling can stand in for the other.
     */
    private static void loadDischargesStatsObjectFields (Report aReport) {
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Количество"
                , "Quantity"
                , true
                , ""
                , 0
                , ""
                , "Quantity"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Пок. Ст-ст без ДДС"
                , "BuyValueNoVat"
                , true
                , ""
                , 0
                , ""
                , "BuyValueNoVat"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Пок. Ст-ст"
                , "BuyValue"
                , true
                , ""
                , 0
                , ""
                , "BuyValue"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Прод. Ст-ст без ДДС"
                , "SaleValueNoVat"
                , true
                , ""
                , 0
                , ""
                , "SaleValueNoVat"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
        aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Прод. Ст-ст"
                , "SaleValue"
                , true
                , ""
                , 0
                , ""
                , "SaleValue"
                , 100
                , new FooterField(FooterFunctionType.SUM, "", null)
            )
        );
    }
    
    /**
     * The price list has a single column and no footer.
     */
    private static void loadPriceListObjectFields (Report aReport) {
       ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
       aObjectFields.add(
            new ReportField(
                DataObjectPropertyType.FLOAT
                , "Цена"
                , "BestPrice"
                , true
                , ""
                , 0
                , ""
                , "BestPrice"
                , 100
                , null
            )
        );
    }
    
    /**
     * General fields put the SQL column in the seventh argument and leave the eighth empty, the
     * reverse of the spr1 object fields. The query must join the article and measure-name tables
     * under the aliases a and mn.
     */
    private static void loadSaleStatByArticlesGeneralFields (Report aReport) {
        ArrayList<ReportField> aGeneralFields = aReport.getGeneralFields();
       aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.INTEGER
                , "Код"
                , "ArticleID"
                , false
                , ""
                , 0
                , "a.`ID`"
                , ""
                , 30
            )
        );
        aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.STRING
                , "Наименование"
                , "ArticleCyrName"
                , false
                , ""
                , 0
                , "a.`CYR_NAME`"
                , ""
                , 350
            )
        );
        aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.STRING
                , "Мярка"
                , "MeasureName"
                , false
                , ""
                , 0
                , "mn.`NAME`"
                , ""
                , 40
            )
        );
    }
    
    /**
     * A single DATE column keyed by Sale_Date for the by-days report.
     */
    private static void loadRealByDaysGeneralFields (Report aReport) {
        ArrayList<ReportField> aGeneralFields = aReport.getGeneralFields();
       aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.DATE
                , "Дата"
                , "Sale_Date"
                , false
                , ""
                , 0
                , "`s.Sale_Date`"
                , ""
                , 150
            )
        );
    }
    
    /**
     * Same columns as loadSaleStatByArticlesGeneralFields plus the NZOK code and the package
     * factor. These additionally need the aliases an and m in the query.
     */
    private static void loadRealByArticlesGeneralFields (Report aReport) {
        ArrayList<ReportField> aGeneralFields = aReport.getGeneralFields();
       aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.INTEGER
                , "Код"
                , "ArticleID"
                , false
                , ""
                , 0
                , "a.`ID`"
                , ""
                , 30
            )
        );
       // Inserted second, between the article code and the name. It is read as a STRING even
       // though the column next to it is an INTEGER code.
       aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.STRING
                , "НЗОК код"
                , "ArticleNZOKCode"
                , false
                , ""
                , 0
                , "an.nzok_code"
                , ""
                , 30
            )
        );
       
        aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.STRING
                , "Наименование"
                , "ArticleCyrName"
                , false
                , ""
                , 0
                , "a.`CYR_NAME`"
                , ""
                , 350
            )
        );
        aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.STRING
                , "Мярка"
                , "MeasureName"
                , false
                , ""
                , 0
                , "mn.`NAME`"
                , ""
                , 40
            )
        );
        // INTEGER column read from m.factor. It is the only general field here that is not taken
        // from the article or measure-name aliases.
        aGeneralFields.add(
            new ReportField(
                DataObjectPropertyType.INTEGER
                , "Бр. опак"
                , "MeasureFactor"
                , false
                , ""
                , 0
                , "m.factor"
                , ""
                , 30
            )
        );
    }
	
}
