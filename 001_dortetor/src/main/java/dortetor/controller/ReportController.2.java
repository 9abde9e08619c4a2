package dortetor.controller;

import static dortetor.businessobjects.ControlType.COMMON_DATE;
import static dortetor.businessobjects.ControlType.COMMON_TIME;
import static dortetor.businessobjects.DataObjectPropertyType.DATE;
import static dortetor.businessobjects.DataObjectPropertyType.DATETIME;
import static dortetor.businessobjects.DataObjectPropertyType.INTEGER;
import static dortetor.businessobjects.DataObjectPropertyType.STRING;

import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParamControlDescriptor;

/**
 * Builds the parameter metadata for each report. Every method only calls addParameter on the
 * Report it is given and returns nothing, so a null Report fails with a NullPointerException on
 * the first call.
 */
public class ReportController {
  
  /**
   * Parameters are added in the order shown. Start and end values share the second integer and
   * differ only in the first: (1,1)/(2,1) for dates and (1,2)/(2,2) for times. The single filters
   * below keep the first integer at 1 and step the second.
   */
  public static void loadRealByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 2, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    // The time parameters are DATETIME but use a COMMON_TIME control. Their defaults, 00:00:00 and
    // 23:59:59, keep the whole day in range down to the last second.
    aReport.addParameter(DATETIME, "Начален час", "StartTime", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_TIME, 80), "00:00:00");
    aReport.addParameter(DATETIME, "Краен час", "EndTime", 2, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_TIME, 80), "23:59:59");
    // Defaults are always passed as strings, whatever the parameter type: "-1" for the ID filters
    // and "0" for the type and supplier IDs.
    aReport.addParameter(STRING, "Дилър", "AppUserID", 1, 3, "",
      getUserIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 4, "",
      getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Производител", "ProducerID", 1, 5, "",
      getProducerIdDescriptor(aReport), "-1");
    // ArticleID is INTEGER, yet its default is an empty string rather than a number like the other
    // INTEGER parameters.
    aReport.addParameter(INTEGER, "Стока", "ArticleID", 1, 6, "",
      getArticleIdDescriptor(aReport, "Всички стоки"), "");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 7, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 8, "",
      getPharmacyIdDescriptor(aReport), "-1");
    // The sorting parameter is built from the Report alone, with no control type or width, unlike
    // the date fields (COMMON_DATE, 80).
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 9, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  public static void loadDnevnikNaPokupkiteParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 2, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");    
    aReport.addParameter(INTEGER, "Доставчик", "SupplierID", 1, 4, "",
      getSupplierIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 6, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  /**
   * Same parameters, keys and defaults as loadDnevnikNaPokupkiteParamsMeta, but without SortPrm.
   */
  public static void loadSupplierPaymentsParamsMeta(Report aReport) { 
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 2, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");    
    aReport.addParameter(INTEGER, "Доставчик", "SupplierID", 1, 4, "",
      getSupplierIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }
  
  public static void loadRecapitulaciaParamsMeta(Report aReport) { 
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 3, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }  
  
  public static void loadExpiryingArticlesParamsMeta(Report aReport) {
    // Takes a single date, keyed ExpiryDate, whose default comes from getNowDateStr rather than
    // the start/end helpers used elsewhere.
    aReport.addParameter(DATE, "Към дата", "ExpiryDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getNowDateStr());
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 2, "",
      getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }
  
  public static void loadDischargesStatsParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "InvCorTypeID", 1, 4, "",
      getInvCorTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Дилър", "AppUserID", 1, 4, "",
      getUserIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 5, "",
      getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Производител", "ProducerID", 1, 6, "",
      getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 7, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }  
  
  public static void loadSaleInvoicesListGeneralParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }
  
  private static void loadPriceListParamsMeta(Report aReport) {
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 1, "",
      getGroupIdDescriptor(aReport), "-1");    
    aReport.addParameter(INTEGER, "Производител", "ProducerID", 1, 2, "",
      getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");        
  }
  
  private static void loadOrderPreviewParamsMeta(Report aReport){
    aReport.addParameter(INTEGER, "Номер", "OrderID", 1, 1, "",
      new ReportParamControlDescriptor(aReport), "0");
    aReport.addParameter(INTEGER, "Обект", "PharmID", 1, 2, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  private static void loadTransferTotalsParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    // Source and destination lists use the same descriptor helper and the same "-1" default. Only
    // the keys SrcPharmacyIDs and DestPharmacyIDs tell them apart.
    aReport.addParameter(STRING, "От аптека", "SrcPharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "До аптека", "DestPharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 6, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  private static void loadTransferByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Стока", "ArticleID", 1, 3, "",
      getArticleIdDescriptor(aReport, "Всички стоки"), "");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 4, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "От аптека", "SrcPharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "До аптека", "DestPharmacyIDs", 1, 6, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 7, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  private static void loadTestReportParamsMeta(Report aReport){
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());    
    // This uses the plural key ArticleIDs, typed STRING and built with getArticleIdsDescriptor.
    // The other reports use the INTEGER key ArticleID with getArticleIdDescriptor.
    aReport.addParameter(STRING, "Стока", "ArticleIDs", 1, 3, "",
      getArticleIdsDescriptor(aReport, "Всички"), "");
  }
  
}
