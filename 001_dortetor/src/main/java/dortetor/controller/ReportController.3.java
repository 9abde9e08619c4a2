package dortetor.controller;

import java.sql.Connection;
import java.util.ArrayList;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportType;

public class ReportController {

  /**
   * Builds and configures the report for the given type. A type with no case here leaves the
   * result null, so the caller gets null and no exception. Each case creates the Report first,
   * then fills its parameters and field lists, and only then sets the parts built from them.
   */
  private static Report newReportInstanceOfType(ReportType aReportType, Connection aConn) {
    Report aReport = null;
    switch (aReportType) {
      case AVAILABLE_BY_ARTICLES:
        aReport = new Report("Стокова наличност - обобщена", "rptAvlblQntByArts",
                aReportType, aConn);
        loadAvailableByArticlesParamsMeta(aReport);
        loadAvailableByArticlesGeneralFields(aReport);
        loadAvailableByArticlesObjectFields(aReport);
        loadAvailableByArticlesTotalFields(aReport);
        // The FROM clause is built from the report after its field lists are filled. Calling this
        // before the load calls would pass it a report without those fields.
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        // Only the two availability reports set a pharmacy grouping column; the other types leave
        // it unset.
        aReport.setGroupPharmacyFieldName("di.`PHARM_ID`");
        loadAvailableByArticlesSortFields(aReport);
        // Permission ids run from 2400 to 2413 across the cases. TEST_REPORT and ORDER_PREVIEW
        // never set one.
        aReport.setReportPermissionId(2400);
        break;
      case AVAILABLE_BY_PARCELS:
        aReport = new Report("Стокова наличност - по партиди", "rptAvlblQntByPrcls",
                aReportType, aConn);
        loadAvailableByParcelsParamsMeta(aReport);
        loadAvailableByParcelsGeneralFields(aReport);
        loadAvailableByParcelsObjectFields(aReport);
        loadAvailableByParcelsTotalFields(aReport);
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        aReport.setGroupPharmacyFieldName("di.`PHARM_ID`");
        loadAvailableByParcelsSortFields(aReport);
        aReport.setReportPermissionId(2401);
        break;
      case SALE_STAT_BY_ARTICLES:
        aReport = new Report("Статистика на продажбите - по стоки", "rptSaleStatByArts",
                aReportType, aConn);
        loadSaleStatByArticlesParamsMeta(aReport);
        loadSaleStatByArticlesGeneralFields(aReport);
        loadSaleStatByArticlesObjectFields(aReport);
        loadSaleStatByArticlesTotalFields(aReport);
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        loadSaleStatByArticlesSortFields(aReport);
        aReport.setReportPermissionId(2402);
        break;
      case REAL_BY_DAYS:
        aReport = new Report("Реализация по дни", "rptRealByDays",
                aReportType, aConn);
        loadRealByDaysParamsMeta(aReport);
        loadRealByDaysGeneralFields(aReport);
        loadRealByDaysObjectFields(aReport);
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        loadRealByDaysSortFields(aReport);
        aReport.setReportPermissionId(2403);
        break;
      case REAL_BY_ARTICLES:
        aReport = new Report("Реализация по позиции", "rtpRealByArticles",
                aReportType, aConn);
        loadRealByArticlesParamsMeta(aReport);
        loadRealByArticlesGeneralFields(aReport);
        loadRealByArticlesObjectFields(aReport);
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        loadRealByArticlesSortFields(aReport);
        aReport.setReportPermissionId(2404);
        break;
      // This case and all the cases after it never set a FROM clause here.
      case DNEVNIK_NA_POKUPKITE:
        aReport = new Report("Дневник на покупките", "rptDnevnikNaPokupkite",
                aReportType, aConn);
        loadDnevnikNaPokupkiteParamsMeta(aReport);
        loadDnevnikNaPokupkiteGeneralFields(aReport);
        loadDnevnikNaPokupkiteSortFields(aReport);
        aReport.setReportPermissionId(2405);
        break;
      case SUPPLIER_PAYMENTS:
        aReport = new Report("Плащания към доставчици", "rptDnevnikNaPokupkite",
                aReportType, aConn);
        loadSupplierPaymentsParamsMeta(aReport);
        loadSupplierPaymentsGeneralFields(aReport);
        aReport.setReportPermissionId(2406);
        break;
      case RECAPITULACIA:
        aReport = new Report("Рекапитулация", "rptRecapitulacia",
                aReportType, aConn);
        loadRecapitulaciaParamsMeta(aReport);
        loadRecapitulaciaGeneralFields(aReport);
        loadRecapitulaciaObjectFields(aReport);
        aReport.setReportPermissionId(2407);
        break;
      case EXPYRYING_ARTICLES:
        aReport = new Report("Стоки с изтичащ срок на годност", "rptExpiryingArticles",
                aReportType, aConn);
        loadExpiryingArticlesParamsMeta(aReport);
        loadExpiryingAtriclesGeneralFields(aReport);
        loadExpiryingArticlesObjectFields(aReport);
        aReport.setReportPermissionId(2408);
        break;
      case DISCHARGES_STATS:
        aReport = new Report("Статистика на изписванията", "rptDischargesStats",
                aReportType, aConn);
        loadDischargesStatsParamsMeta(aReport);
        loadDischargesStatsGeneralFields(aReport);
        loadDischargesStatsObjectFields(aReport);
        aReport.setReportPermissionId(2409);
        break;
      case SALE_INVOICES_LIST_GENERAL:
        aReport = new Report("Опис на фактури към продажби (обобщено)", "rptSaleInvoicesListGeneral",
                aReportType, aConn);
        loadSaleInvoicesListGeneralParamsMeta(aReport);
        loadSaleInvoicesListGeneralGeneralFields(aReport);
        aReport.setReportPermissionId(2410);
        break;
      case PRICE_LIST:
        aReport = new Report("Ценоразпис", "rptPriceList",
                aReportType, aConn);
        loadPriceListParamsMeta(aReport);
        loadPriceListGeneralFields(aReport);
        loadPriceListObjectFields(aReport);
        aReport.setReportPermissionId(2411);
        break;
      case TEST_REPORT:
        aReport = new Report("Тестова справка", "rptTestReport",
                aReportType, aConn);
        loadTestReportParamsMeta(aReport);
        break;
      case ORDER_PREVIEW:
        aReport = new Report("Заявка за доставка", "rptOrderPreview",
                aReportType, aConn);
        loadOrderPreviewParamsMeta(aReport);
        loadOrderPreviewGeneralFields(aReport);
        break;
      case TRANSFER_TOTALS:
        aReport = new Report("Вътрешно движение - обобщено", "rptTrnsfrTotals",
                aReportType, aConn);
        loadTransferTotalsParamsMeta(aReport);
        loadTransferTotalsGeneralFields(aReport);
        loadTransferTotalsSortFields(aReport);
        aReport.setReportPermissionId(2412);
        break;
      case TRANSFER_BY_ARTICLES:
        aReport = new Report("Вътрешно движение - по позиции", "rptTrnsfrByArts",
                aReportType, aConn);
        loadTransferByArticlesParamsMeta(aReport);
        loadTransferByArticlesGeneralFields(aReport);
        loadTransferByArticlesSortFields(aReport);
        aReport.setReportPermissionId(2413);
        break;
      default:
        break;
    }

    return aReport;
  }

  /* Adds the aggregated object fields (quantity left and
   * buy/sale values) of the available-by-articles report
   */
  private static void loadAvailableByArticlesObjectFields(Report aReport) {
    ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
    // Quantity is divided by m.factor on each row before summing, so quantity_left 30 with factor
    // 10 counts as 3. This column has no footer, unlike the two value columns.
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Нал. кол.",
            "QLeft", true, "", 0, "sum",
            "sum(di.quantity_left / m.factor)", 50));
    // Each row is rounded to 2 decimals before summing, so the total can differ from rounding the
    // raw sum. Three rows worth 0.333 each give 0.33 * 3 = 0.99, not 1.00.
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по дост. цени",
            "BuyValue", true, "", 0,
            "sum", "sum(round(di.quantity_left * DI.BUY_PRICE / m.factor, 2))", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени",
            "SaleValue", true, "", 0,
            "sum", "sum(round(di.quantity_left * di.Sale_Price / m.factor, 2))", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
  }

  /**
   * These sum spr1.QLeft, spr1.BuyValue and spr1.SaleValue, the aliases given to the article
   * object fields. Renaming an alias there needs the same change here.
   */
  private static void loadAvailableByArticlesTotalFields(Report aReport) {
    ArrayList<ReportField> aTotalFields = aReport.getTotalFields();
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Нал. кол.",
            "TotalQLeft", true, "", 0, "sum", "sum(spr1.QLeft)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по пок. цени",
            "TotalBuyValue", true, "", 0,
            "sum", "sum(spr1.BuyValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени",
            "TotalSaleValue", true, "", 0,
            "sum", "sum(spr1.SaleValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
  }

  /**
   * These are the same three totals as in the article report. They read the parcel report's object
   * fields, which use the same aliases.
   */
  private static void loadAvailableByParcelsTotalFields(Report aReport) {
    ArrayList<ReportField> aTotalFields = aReport.getTotalFields();
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Нал. кол.",
            "TotalQLeft", true, "", 0, "sum", "sum(spr1.QLeft)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по пок. цени",
            "TotalBuyValue", true, "", 0,
            "sum", "sum(spr1.BuyValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени",
            "TotalSaleValue", true, "", 0,
            "sum", "sum(spr1.SaleValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
  }

  /**
   * Each total reads a spr1 column by name, so renaming a sale-stat object field needs the
   * matching change here. TotalSoldQuantity passes a null footer; only the value columns get a
   * footer sum.
   */
  private static void loadSaleStatByArticlesTotalFields(Report aReport) {
    ArrayList<ReportField> aTotalFields = aReport.getTotalFields();
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо прод. кол.",
            "TotalSoldQuantity", true, "", 0,
            "sum", "sum(spr1.SoldQuantity)", 50,
            null));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по пок. цени без ДДС",
            "TotalSupplierValueNoVat", true, "", 0,
            "sum", "sum(spr1.SupplierValueNoVat)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по пок. цени",
            "TotalSupplierValue", true, "", 0,
            "sum", "sum(spr1.SupplierValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени без ДДС",
            "TotalSaleValueNoVAT", true, "", 0,
            "sum", "sum(spr1.SaleValueNoVAT)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени",
            "TotalSaleValue", true, "", 0,
            "sum", "sum(spr1.SaleValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aTotalFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Ст-ст печалба",
            "TotalProfitValue", true, "", 0,
            "sum", "sum(spr1.ProfitValue)", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
  }

  /**
   * These columns are not aggregated. The SQL column is given directly and the aggregate parts
   * stay empty, unlike the object fields.
   */
  private static void loadAvailableByArticlesGeneralFields(Report aReport) {
    ArrayList<ReportField> aGeneralFields = aReport.getGeneralFields();
    aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Код",
            "ArticleID", false, "", 0, "a.`ID`", "", 30));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Наименование",
            "ArticleCyrName", false, "", 0, "a.`CYR_NAME`", "", 350));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "НЗОК код",
            "NZOKCode", false, "", 0, "an.`NZOK_CODE`", "", 20));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Мярка",
            "MeasureName", false, "", 0, "mn.`NAME`", "", 40));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип",
            "DelTypeName", false, "", 0, "ndt.`NAME`", "", 40));
  }

  /**
   * These are identical to the article object fields. Parcel-level detail comes only from the
   * extra general fields.
   */
  private static void loadAvailableByParcelsObjectFields(Report aReport) {
    ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Нал. кол.",
            "QLeft", true, "", 0, "sum",
            "sum(di.quantity_left / m.factor)", 50));
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по дост. цени",
            "BuyValue", true, "", 0,
            "sum", "sum(round(di.quantity_left * DI.BUY_PRICE / m.factor, 2))", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Общо по прод. цени",
            "SaleValue", true, "", 0,
            "sum", "sum(round(di.quantity_left * di.Sale_Price / m.factor, 2))", 50,
            new FooterField(FooterFunctionType.SUM, "", null)));
  }

  /**
   * The first five fields match the article report, and ParcelNo and ExpiryDate follow them.
   */
  private static void loadAvailableByParcelsGeneralFields(Report aReport) {
    ArrayList<ReportField> aGeneralFields = aReport.getGeneralFields();
    aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Код",
            "ArticleID", false, "", 0, "a.`ID`", "", 30));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Наименование",
            "ArticleCyrName", false, "", 0, "a.`CYR_NAME`", "", 350));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "НЗОК код",
            "NZOKCode", false, "", 0, "an.`NZOK_CODE`", "", 20));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Мярка",
            "MeasureName", false, "", 0, "mn.`NAME`", "", 40));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип",
            "DelTypeName", false, "", 0, "ndt.`NAME`", "", 40));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Партида",
            "ParcelNo", false, "", 0, "p.`PARCEL_NO`", "", 40));
    aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE, "Срок на годност",
            "ExpiryDate", false, "", 0, "p.`EXPIRY_DATE`", "", 40));
  }
}
