package dortetor.controller;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import dortetor.businessobjects.ControlType;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParamControlDescriptor;
import dortetor.businessobjects.ReportType;

public class ReportController {
  /**
   * Date defaults are rendered in this pattern; for example, the first day of month 3 becomes
   * "01.03." followed by the four-digit year.
   */
  private static final String MY_DATE_FORMAT = "dd.MM.yyyy";
  /**
   * Maps a report name to its type by exact, case-sensitive match, with each key kept exactly as
   * spelled here. Every test runs and none ends early; since the keys are distinct, at most one
   * matches. A name that matches nothing yields UNKNOWN, and a null name throws
   * NullPointerException.
   */
  public static ReportType getReportTypeByName(String aReportName) {
    ReportType aRes = ReportType.UNKNOWN;
    if (aReportName.equals("rptAvlblQntByArts")) aRes = ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES;
    if (aReportName.equals("rptAvlblQntByPrcls")) aRes = ReportType.AVAILABLE_QUANTITIES_BY_PARCELS;
    if (aReportName.equals("rptSaleStatByArts")) aRes = ReportType.SALE_STAT_BY_ARTICLES;
    if (aReportName.equals("rptRealByDays")) aRes = ReportType.REAL_BY_DAYS;
    if (aReportName.equals("rtpRealByArticles")) aRes = ReportType.REAL_BY_ARTICLES;
    if (aReportName.equals("rptDnevnikNaPokupkite")) aRes = ReportType.DNEVNIK_NA_POKUPKITE;
    if (aReportName.equals("rptSupplierPayments")) aRes = ReportType.SUPPLIER_PAYMENTS;
    if (aReportName.equals("rptRecapitulacia")) aRes = ReportType.RECAPITULACIA;
    if (aReportName.equals("rptExpiryingArticles")) aRes = ReportType.EXPIRYING_ARTICLES;
    if (aReportName.equals("rptDischargesStats")) aRes = ReportType.DISCHARGES_STATS;
    if (aReportName.equals("rptSaleInvoicesListGeneral")) aRes = ReportType.SALE_INVOICES_LIST_GENERAL;
    if (aReportName.equals("rptPriceList")) aRes = ReportType.PRICE_LIST;
    if (aReportName.equals("rptOrderPreview")) aRes = ReportType.ORDER_PREVIEW;
    if (aReportName.equals("rptTrnsfrTotals")) aRes = ReportType.TRANSFER_TOTALS;
    if (aReportName.equals("rptTrnsfrByArts")) aRes = ReportType.TRANSFER_BY_ARTICLES;
    if (aReportName.equals("rptTestReport")) aRes = ReportType.TEST_REPORT;
    return aRes;    
  }
  
  /**
   * Returns null for an unknown report name, so callers must check for null before using the
   * result.
   */
  public static Report newReportInstance(String aReportName, Connection aConn) {
    ReportType aReportType = getReportTypeByName(aReportName);
    Report aRes = null;
    if (aReportType != ReportType.UNKNOWN) {
      aRes = newReportInstanceOfType(aReportType, aConn);
    }
    return aRes;    
  }
  
  /**
   * Single-article picker with a fixed caption. It is otherwise identical to the overload below,
   * so keep the two in step.
   */
  private static ReportParamControlDescriptor getArticleIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.NOM_SELECTABLE);
    aRes.setKeyName("id");
    aRes.getDataFields().add("id");
    aRes.getDataFields().add("cyr_name");
    aRes.getDataFields().add("nzok_code");
    aRes.getDisplayFields().add("Код");
    aRes.getDisplayFields().add("Наименование");
    aRes.getDisplayFields().add("НЗОК код");
    // The left outer join keeps articles that have no article_nzok row; their nzok_code comes back
    // null. The three data fields pair with the three display captions by position.
    aRes.getDataSource().setSql("select a.id, a.cyr_name, an.nzok_code from article a left outer join article_nzok an on (a.id = an.id) order by a.id");
    aRes.setControlWidth(80);
    aRes.setNomDisplayText("Изберете стока...");    
    aRes.setAjaxRequestCmdKey("getArticleCyrNameById");
    return aRes;    
  }

  /**
   * Same picker as above, but the caller supplies the caption shown before an article is chosen.
   */
  private static ReportParamControlDescriptor getArticleIdDescriptor(Report aReport, String aInitialCaption) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.NOM_SELECTABLE);
    aRes.setKeyName("id");
    aRes.getDataFields().add("id");
    aRes.getDataFields().add("cyr_name");
    aRes.getDataFields().add("nzok_code");
    aRes.getDisplayFields().add("Код");
    aRes.getDisplayFields().add("Наименование");
    aRes.getDisplayFields().add("НЗОК код");
    aRes.getDataSource().setSql("select a.id, a.cyr_name, an.nzok_code from article a left outer join article_nzok an on (a.id = an.id) order by a.id");
    aRes.setControlWidth(80);
    aRes.setNomDisplayText(aInitialCaption);    
    aRes.setAjaxRequestCmdKey("getArticleCyrNameById");
    return aRes;    
  }
  
  /**
   * Unlike the single-article picker, this sets no data source, data fields or display fields.
   */
  private static ReportParamControlDescriptor getArticleIdsDescriptor(Report aReport, String aInitialCaption) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.NOM_GROUP_SELECTABLE);
    aRes.setKeyName("id");
    aRes.setControlWidth(80);
    aRes.setNomDisplayText(aInitialCaption);
    aRes.setAjaxRequestCmdKey("getArticleCyrNameById");        
    return aRes;    
  }
  
  /**
   * The key "id" comes from the query's first column, while only "name" is listed as a data field.
   */
  private static ReportParamControlDescriptor getGroupIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.LISTBOX_CHECKED);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("Наименование");
    aRes.getDataSource().setSql("select ag.id, ag.name from article_group ag order by ag.name;");
    aRes.setControlWidth(250);
    aRes.setMaxItemCount(10);
    aRes.setAddAllFilter(true);
    aRes.setMultiSelect(true);
    return aRes;    
  }

  private static ReportParamControlDescriptor getProducerIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    // Producers with id <= 0 are excluded from the list. The parameters using this picker default
    // to "-1" and set the add-all filter.
    aRes.getDataSource().setSql("select pr.id, pr.name from producer pr where (pr.id > 0) order by pr.name;");
    aRes.setControlWidth(250);
    aRes.setAddAllFilter(true);
    return aRes;    
  }

  private static ReportParamControlDescriptor getPharmacyIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.LISTBOX_CHECKED);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("Наименование");
    aRes.getDataSource().setSql("select ph.id, ph.name from pharmacy ph order by ph.name;");
    aRes.setControlWidth(250);
    aRes.setMaxItemCount(10);
    aRes.setAddAllFilter(true);
    aRes.setMultiSelect(true);
    return aRes;    
  }

  private static ReportParamControlDescriptor getDeliveryTypeIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    // Keys and values pair up by index, so both arrays must stay the same length and order. Key
    // "0" is the "all" entry and matches the "0" default used for DeliveryTypeID.
    String[] aKeys = {"0","1", "2", "3"};
    String[] aValues = {"Всички","Само за свободна продажба", "Само за здравна каса", "Само за консигнация"};
    aRes.loadMap(aKeys, aValues);
    aRes.setControlWidth(250);
    return aRes;    
  }

  private static ReportParamControlDescriptor getInvCorTypeIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    // UNION ALL with SELECT * only works while n_inv_cor_type has exactly two columns, in ID, name
    // order. ORDER BY Name sorts the synthetic -1 "all" row alphabetically with the others, so it
    // is not pinned to the top.
    String aSQL =     "Select -1 as ID, 'Всички' as Name \n" +
                      "UNION ALL \n" +
                      "SELECT * \n" +
                      "FROM n_inv_cor_type n \n" +
                      "WHERE ID in (2,3,4,7,8,10,11) \n" +
                      "ORDER BY Name";
    aRes.getDataSource().setSql(aSQL);
    aRes.setControlWidth(250);
    return aRes;    
  }

  private static ReportParamControlDescriptor getSupplierIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    // The key is upper-case "ID" to match the back-quoted column name in this query.
    aRes.setKeyName("ID");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    aRes.getDataSource().setSql("select s.`ID`, s.`NAME` from supplier s order by s.`NAME`;");
    aRes.setControlWidth(250);
    aRes.setMaxItemCount(10);
    aRes.setAddAllFilter(true);
    aRes.setMultiSelect(true);
    return aRes;    
  }

  private static ReportParamControlDescriptor getUserIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    // The key is a composite "ID,PHARM_ID" string. For example, user 5 in pharmacy 2 gives "5,2",
    // which is why AppUserID is declared as a STRING parameter.
    aRes.setKeyName("globalID");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    // Users with ID <= 0 or with no GROUP_ID are left out of the list.
    aRes.getDataSource().setSql("select concat(au.`ID`, ',', au.`PHARM_ID`) as globalID, au.`NAME` from app_user au where (au.`ID` > 0) and (au.`GROUP_ID` is not null) order by au.`NAME`;");
    aRes.setControlWidth(250);
    aRes.setMaxItemCount(10);
    aRes.setAddAllFilter(true);
    aRes.setMultiSelect(true);
    return aRes;    
  }
  
  /**
   * This parameter set is identical to loadAvailableByParcelsParamsMeta, so edit both together.
   */
  private static void loadAvailableByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Стока", "ArticleID", 1, 1, "", getArticleIdDescriptor(aReport), "");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Нал. под минимум", "QntUnder", 1, 2, "опаковки", new ReportParamControlDescriptor(aReport, ControlType.COMMON_EDIT, 80), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Група стоки", "GroupIDs", 1, 3, "", getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Производител", "ProducerID", 1, 4, "", getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Тип", "DeliveryTypeID", 1, 5, "", getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Аптека", "PharmacyIDs", 1, 6, "", getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Сортиране", "SortPrm", 1, 7, "", new ReportParamControlDescriptor(aReport), "-1");
  }

  /**
   * This parameter set is identical to loadAvailableByArticlesParamsMeta, so edit both together.
   */
  private static void loadAvailableByParcelsParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Стока", "ArticleID", 1, 1, "", getArticleIdDescriptor(aReport), "");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Нал. под минимум", "QntUnder", 1, 2, "опаковки", new ReportParamControlDescriptor(aReport, ControlType.COMMON_EDIT, 80), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Група стоки", "GroupIDs", 1, 3, "", getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Производител", "ProducerID", 1, 4, "", getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Тип", "DeliveryTypeID", 1, 5, "", getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Аптека", "PharmacyIDs", 1, 6, "", getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Сортиране", "SortPrm", 1, 7, "", new ReportParamControlDescriptor(aReport), "-1");
  }

  /**
   * Only the day of the current month is changed; the current time of day is kept. Callers format
   * the result as a date only, so the time never shows.
   */
  private static Date getMonthFirstDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH,
        c.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date firstDate = c.getTime();
        return firstDate;
  }
  
  private static Date getMonthLastDate() {
        Calendar c = Calendar.getInstance();
        // getActualMaximum follows the month length (28 to 31), so a leap-year February gives 29.
        c.set(Calendar.DAY_OF_MONTH,
        c.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date lastDate = c.getTime();
        return lastDate;
  }
  
  private static String getMonthFirstDateStr() {
      // A new SimpleDateFormat is built on every call because instances are not thread-safe and
      // these static helpers may run concurrently.
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(getMonthFirstDate());      
  }
  
  private static String getMonthLastDateStr() {
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(getMonthLastDate());
  }
  
  private static String getNowDateStr() {
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(new Date());
  }
  
  /**
   * By default the report covers the current calendar month. The "-1" defaults pair with the
   * pickers' add-all filter, and ArticleID starts empty.
   */
  private static void loadSaleStatByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.DATE, "От дата", "StartDate", 1, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DataObjectPropertyType.DATE, "До дата", "EndDate", 2, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthLastDateStr());
    // Together with the end time, the 00:00:00 to 23:59:59 defaults cover each whole day,
    // inclusive to the second.
    aReport.addParameter(DataObjectPropertyType.DATETIME, "Начален час", "StartTime", 1, 2, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_TIME, 80), "00:00:00");
    aReport.addParameter(DataObjectPropertyType.DATETIME, "Краен час", "EndTime", 2, 2, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_TIME, 80), "23:59:59");
    aReport.addParameter(DataObjectPropertyType.STRING, "Дилър", "AppUserID", 1, 3, "", getUserIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Група стоки", "GroupIDs", 1, 4, "", getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Производител", "ProducerID", 1, 5, "", getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Стока", "ArticleID", 1, 6, "", getArticleIdDescriptor(aReport, "Всички стоки"), "");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Тип", "DeliveryTypeID", 1, 7, "", getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Аптека", "PharmacyIDs", 1, 8, "", getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Сортиране", "SortPrm", 1, 9, "", new ReportParamControlDescriptor(aReport), "-1");
     
  }
  
  /**
   * Uses the same parameter set as loadSaleStatByArticlesParamsMeta, so changes to one usually
   * belong in the other.
   */
  public static void loadRealByDaysParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.DATE, "От дата", "StartDate", 1, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DataObjectPropertyType.DATE, "До дата", "EndDate", 2, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(DataObjectPropertyType.DATETIME, "Начален час", "StartTime", 1, 2, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_TIME, 80), "00:00:00");
    aReport.addParameter(DataObjectPropertyType.DATETIME, "Краен час", "EndTime", 2, 2, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_TIME, 80), "23:59:59");
    aReport.addParameter(DataObjectPropertyType.STRING, "Дилър", "AppUserID", 1, 3, "", getUserIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Група стоки", "GroupIDs", 1, 4, "", getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Производител", "ProducerID", 1, 5, "", getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Стока", "ArticleID", 1, 6, "", getArticleIdDescriptor(aReport, "Всички стоки"), "");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Тип", "DeliveryTypeID", 1, 7, "", getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Аптека", "PharmacyIDs", 1, 8, "", getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.STRING, "Сортиране", "SortPrm", 1, 9, "", new ReportParamControlDescriptor(aReport), "-1");     
  }
  
}
