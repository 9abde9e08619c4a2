/*
 * Defines the report catalogue and turns a configured Report into rows of stock, sales, purchase,
 * payment and transfer data for one or more pharmacies. newReportInstance maps a report key to a
 * ReportType and fills a new Report with parameter controls, columns and sort options. fillDataSet
 * later produces the data in one of two ways: getSQLStatement generates a single SELECT that
 * pivots one UNION ALL branch per selected pharmacy into side-by-side columns, or a builder fills
 * session temporary tables pharmacy by pharmacy on the report's connection and reads them back
 * combined. The Report's parameter values are the shared state: PharmacyIDs decides which
 * pharmacies become columns, and the sentinels -1 and 0 recur as "no filter" or "everything"
 * across the filter builders.
 */
package dortetor.controller;

import static dortetor.businessobjects.ControlType.COMMON_DATE;
import static dortetor.businessobjects.ControlType.COMMON_TIME;
import static dortetor.businessobjects.DataObjectPropertyType.DATE;
import static dortetor.businessobjects.DataObjectPropertyType.DATETIME;
import static dortetor.businessobjects.DataObjectPropertyType.INTEGER;
import static dortetor.businessobjects.DataObjectPropertyType.STRING;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import dortetor.businessobjects.ControlType;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParamControlDescriptor;
import dortetor.businessobjects.ReportType;
import java.util.ArrayList;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportFieldCacheData;
import java.util.LinkedList;
import dortetor.businessobjects.FieldType;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.SortField;
import dortetor.businessobjects.SortType;
import java.math.BigDecimal;
import dortetor.businessobjects.ReportParameter;
import java.sql.ResultSet;
import dortetor.data.DatabaseConnector;
import dortetor.businessobjects.Order;


/**
 * All members are static, and the only field is the date pattern, so every call works only from
 * the Report passed in, its parameter values and the pharmacy list from PharmacyController. A
 * Report built here carries its own general, object, total and sort lists. The SQL generators and
 * dataset builders read those lists back, which means that the names chosen in the field loaders
 * must match aliases written in the SQL text further down.
 */
public class ReportController {
  /**
   * Pattern for the default date parameter strings: two-digit day, two-digit month and four-digit
   * year separated by dots. The third day of the ninth month, for example, becomes 03.09 followed
   * by the year. Parameter values in this form are later handed to
   * DBAdapter.convertParamDateToSqlFormattedDate by getParamStartDateSql, getParamEndDateSql and
   * getParamFieldDateSql.
   */
  private static final String MY_DATE_FORMAT = "dd.MM.yyyy";
  /**
   * Maps a report key to its ReportType by exact, case-sensitive comparison. Each if runs
   * independently, but the keys are distinct, so at most one assignment happens, and a key that
   * matches none leaves UNKNOWN. The keys must stay identical to the second constructor argument
   * in newReportInstanceOfType; REAL_BY_ARTICLES, for instance, is keyed by "rtpRealByArticles" in
   * both places. A null name throws NullPointerException at the first equals call.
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
   * Returns null for an unrecognised key instead of throwing, so callers must check the result. A
   * known key is delegated with the same connection. The Report keeps that connection and hands it
   * out through getConnection to every query and temporary table run for it.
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
   * Builds the single-article picker. The three data fields line up by position with the three
   * display headings, so adding a column means adding to both lists in the same place. The lookup
   * query uses a left outer join, so articles without a row in article_nzok still appear, with a
   * null code. This overload uses its own fixed prompt as the initial caption; the overload below
   * takes the caption from the caller.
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
    aRes.getDataSource().setSql("select a.id, a.cyr_name, an.nzok_code from article a left outer join article_nzok an on (a.id = an.id) order by a.id");
    aRes.setControlWidth(80);
    aRes.setNomDisplayText("Изберете стока...");    
    aRes.setAjaxRequestCmdKey("getArticleCyrNameById");
    return aRes;    
  }

  /**
   * Same descriptor as the one-argument overload except for the initial caption. The sale,
   * realisation and transfer reports pass their own caption here. Their ArticleID default is
   * empty, which getArticleIdSqlFilter turns into no article condition.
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
   * Group-selection variant used only by the test report. Unlike the single picker, it sets no
   * data fields, display fields or SQL: only the control type, key, width, caption and the same
   * ajax command key as the single picker.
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
   * Checked list box over article groups with multi-select, an all option and a maximum item count
   * of ten. The filter builders read GroupIDs as a comma-separated list of IDs and treat the
   * default -1 as no group filter. Only the name column is listed as a data field; the key column
   * id is named separately by setKeyName and is also selected by the query.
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

  /**
   * Single-choice combo box over producers. The pr.id > 0 condition keeps zero and negative IDs
   * out of the list. Because of that, no real producer can collide with the -1 default, which
   * getInnerWhereClauseParamFilterStr and getParamProducerIDsSqlFilter both read as no producer
   * filter.
   */
  private static ReportParamControlDescriptor getProducerIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    aRes.getDataSource().setSql("select pr.id, pr.name from producer pr where (pr.id > 0) order by pr.name;");
    aRes.setControlWidth(250);
    aRes.setAddAllFilter(true);
    return aRes;    
  }

  /**
   * Multi-select list of pharmacies that feeds PharmacyIDs. The comma-separated IDs chosen here
   * decide, through getSelectedPharmacyList, which pharmacies get their own columns or temporary
   * tables. The default -1 selects them all. The transfer reports use the same descriptor twice,
   * once for the source and once for the destination selection.
   */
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

  /**
   * Fixed four-entry map instead of a query. Key 0 is the all entry, and keys 1 to 3 are the
   * individual delivery types, numbered the same way getDeliveryTypeStr translates them back. Key
   * 0 is also the default of every DeliveryTypeID parameter, and the filter builders skip it.
   * Choosing key 1 is widened to types 1 and 3 by getParamDelTypeIDSqlFilter and
   * getInnerWhereClauseParamFilterStr.
   */
  private static ReportParamControlDescriptor getDeliveryTypeIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    // Keys and captions are paired by index in loadMap, so both arrays must keep the same length
    // and order.
    String[] aKeys = {"0","1", "2", "3"};
    String[] aValues = {"Всички","Само за свободна продажба", "Само за здравна каса", "Само за консигнация"};
    aRes.loadMap(aKeys, aValues);
    aRes.setControlWidth(250);
    return aRes;    
  }

  /**
   * Combo box whose first row is a synthetic -1 entry, joined by UNION ALL to the correction types
   * 2, 3, 4, 7, 8, 10 and 11. The final ORDER BY Name sorts the whole union, so the synthetic row
   * takes its alphabetical place instead of staying first. SELECT * has to yield exactly two
   * columns, an ID and a name, because both UNION ALL branches need the same column count.
   * getParamInvCorTypeIDSqlFilter treats both -1 and 0 as no filter.
   */
  private static ReportParamControlDescriptor getInvCorTypeIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("id");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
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

  /**
   * Multi-select combo over suppliers. Its key column is the upper-case ID that the query returns,
   * unlike the lower-case id of the other descriptors. SupplierID defaults to 0, and
   * getParamSupplierIDSqlFilter treats both 0 and -1 as no supplier filter.
   */
  private static ReportParamControlDescriptor getSupplierIDDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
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

  /**
   * The key is a composite globalID built in SQL as the user ID, a comma and the pharmacy ID,
   * because app_user rows are matched on ID together with PHARM_ID in the joins below. User 12 of
   * pharmacy 3 therefore yields "12,3". getUserIdSqlFilter and its variants split this value on
   * the comma and apply it only to the pharmacy named in the second part. Users with an ID of 0 or
   * below, or without a group, are left out of the list.
   */
  private static ReportParamControlDescriptor getUserIdDescriptor(Report aReport) {
    ReportParamControlDescriptor aRes = new ReportParamControlDescriptor(aReport);
    aRes.setControlType(ControlType.COMBOBOX);
    aRes.setKeyName("globalID");
    aRes.getDataFields().add("name");
    aRes.getDisplayFields().add("name");
    aRes.getDataSource().setSql("select concat(au.`ID`, ',', au.`PHARM_ID`) as globalID, au.`NAME` from app_user au where (au.`ID` > 0) and (au.`GROUP_ID` is not null) order by au.`NAME`;");
    aRes.setControlWidth(250);
    aRes.setMaxItemCount(10);
    aRes.setAddAllFilter(true);
    aRes.setMultiSelect(true);
    return aRes;    
  }
  
  /**
   * Declares the stock-by-article parameters in display order. Each addParameter call passes a
   * type, a caption, the parameter name, two integers, a text argument (only QntUnder passes a
   * non-empty one), the control descriptor and the default value. The defaults are the sentinels
   * that the SQL builders look for: empty ArticleID, QntUnder 0, GroupIDs -1, ProducerID -1,
   * DeliveryTypeID 0, PharmacyIDs -1 for all pharmacies, and SortPrm -1.
   */
  private static void loadAvailableByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Стока", "ArticleID", 1, 1, "", getArticleIdDescriptor(aReport), "");
    // QntUnder uses a plain edit control 80 wide and defaults to 0.
    // getInnerHavingClauseParamFilterStr reads 0, an empty value or a non-number as no
    // minimum-quantity condition.
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Нал. под минимум", "QntUnder", 1, 2, "опаковки", new ReportParamControlDescriptor(aReport, ControlType.COMMON_EDIT, 80), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Група стоки", "GroupIDs", 1, 3, "", getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Производител", "ProducerID", 1, 4, "", getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(DataObjectPropertyType.INTEGER, "Тип", "DeliveryTypeID", 1, 5, "", getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(DataObjectPropertyType.STRING, "Аптека", "PharmacyIDs", 1, 6, "", getPharmacyIdDescriptor(aReport), "-1");
    // SortPrm has a bare descriptor and -1 as its default. getOrderBySql looks the value up among
    // the report's sort options by signature and produces no ORDER BY when the lookup gives
    // nothing.
    aReport.addParameter(DataObjectPropertyType.STRING, "Сортиране", "SortPrm", 1, 7, "", new ReportParamControlDescriptor(aReport), "-1");
  }

  /**
   * Same parameter set as the by-article stock report, read under the same names by
   * getInnerWhereClauseParamFilterStr. getInnerHavingClauseParamFilterStr ignores QntUnder for
   * this type and always keeps only parcels whose summed quantity left is positive.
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
   * Takes the current instant and moves only the day of month to its actual minimum, 1, so the
   * month, year and time of day stay as they are. Callers format the result with a date-only
   * pattern, which drops the time.
   */
  private static Date getMonthFirstDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH,
        c.getActualMinimum(Calendar.DAY_OF_MONTH));
        return c.getTime();
  }
  
  /**
   * Same as getMonthFirstDate but uses the month's actual maximum, so the day follows the month
   * length: 30 in a thirty-day month, 29 in a leap-year February and 31 in a long month.
   */
  private static Date getMonthLastDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH,
        c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
  }
  
  /**
   * Formats the first day of the current month, read at call time. Report defaults are therefore
   * fixed when newReportInstance runs, not when the report is executed. A new SimpleDateFormat is
   * created on every call, so these static helpers never share one formatter between threads,
   * which SimpleDateFormat does not support.
   */
  public static String getMonthFirstDateStr() {
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(getMonthFirstDate());      
  }
  
  /**
   * Last day of the current month in the same pattern. Paired with getMonthFirstDateStr, it makes
   * the default period of every dated report the whole current month.
   */
  public static String getMonthLastDateStr() {
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(getMonthLastDate());
  }
  
  /**
   * Today's date in the same pattern. Only the expiring-articles report uses it, as the default
   * for ExpiryDate.
   */
  private static String getNowDateStr() {
      return "" + new SimpleDateFormat(MY_DATE_FORMAT).format(new Date());
  }
  
  /**
   * Sale-statistics parameters. StartTime and EndTime default to 00:00:00 and 23:59:59, so
   * getParamStartDateSql and getParamEndDateSql, called with isDateTime true, give a period
   * spanning the whole first and last day. AppUserID defaults to -1, which contains no comma, so
   * the user filters add nothing. ArticleID defaults to empty, which getArticleIdSqlFilter turns
   * into no article condition.
   */
  private static void loadSaleStatByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DataObjectPropertyType.DATE, "От дата", "StartDate", 1, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DataObjectPropertyType.DATE, "До дата", "EndDate", 2, 1, "", new ReportParamControlDescriptor(aReport, ControlType.COMMON_DATE, 80), getMonthLastDateStr());
    // The time parameters are DATETIME with time controls. Their defaults span the full day, so by
    // default the period runs from midnight of StartDate to the last second of EndDate.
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
   * Same parameter list and defaults as the sale statistics. This lets generateRealByDaysSql use
   * the same filter helpers: group, producer, user, sale type and article.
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
  
  
  /**
   * Same parameters again, written with the static imports DATE, STRING, INTEGER, DATETIME,
   * COMMON_DATE and COMMON_TIME, which are the same enum constants as the qualified names used
   * above.
   */
  public static void loadRealByArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 2, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(DATETIME, "Начален час", "StartTime", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_TIME, 80), "00:00:00");
    aReport.addParameter(DATETIME, "Краен час", "EndTime", 2, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_TIME, 80), "23:59:59");
    aReport.addParameter(STRING, "Дилър", "AppUserID", 1, 3, "",
      getUserIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 4, "",
      getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Производител", "ProducerID", 1, 5, "",
      getProducerIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Стока", "ArticleID", 1, 6, "",
      getArticleIdDescriptor(aReport, "Всички стоки"), "");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 7, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 8, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 9, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  /**
   * Purchase journal parameters. There are no time fields, so getDnevnikNaPokupkiteDataSet asks
   * for the period with isDateTime false and gets fixed 00:00:00 and 23:59:59 bounds. The SortPrm
   * entry feeds getOrderBySql, whose column choice applies to the final SELECT over tmpDelivery.
   */
  public static void loadDnevnikNaPokupkiteParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 2, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");    
    // SupplierID defaults to 0 rather than -1; getParamSupplierIDSqlFilter accepts both as no
    // supplier filter.
    aReport.addParameter(INTEGER, "Доставчик", "SupplierID", 1, 4, "",
      getSupplierIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 6, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  /**
   * Payment parameters. Inside getSupplierPaymentsDataSet the period is compared with each
   * delivery's payment date, not its delivery date. There is no SortPrm, because that query always
   * orders by DELIVERY_PAYMENT_DATE.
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
  
  /**
   * Only a period and a pharmacy selection. getRecapitulaciaDataSet builds one temporary table per
   * selected pharmacy over this period and then merges them into TotalTempRec.
   */
  public static void loadRecapitulaciaParamsMeta(Report aReport) { 
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 3, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }  
  
  /**
   * ExpiryDate defaults to today. getExpiryingArticlesDataSet keeps parcels whose expiry date is
   * strictly before this date, so with the default the report lists parcels that expired before
   * today.
   */
  public static void loadExpiryingArticlesParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "Към дата", "ExpiryDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getNowDateStr());
    aReport.addParameter(STRING, "Група стоки", "GroupIDs", 1, 2, "",
      getGroupIdDescriptor(aReport), "-1");
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "Аптека", "PharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");
  }
  
  /**
   * Discharge statistics parameters. AppUserID restricts rows only for the pharmacy encoded in the
   * chosen user key; every other pharmacy's rows stay unrestricted.
   */
  public static void loadDischargesStatsParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    // InvCorTypeID lists the synthetic -1 row plus the correction types, and its default is 0.
    // getParamInvCorTypeIDSqlFilter treats both 0 and -1 as no correction-type filter.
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
  
  /**
   * Period, delivery type and pharmacies. getSaleTypeSqlFilter reads DeliveryTypeID as a sale
   * type, so its keys are compared directly with s.sale_type_id, and key 0 means no filter.
   */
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
  
  /**
   * No period parameters. The price list works from current stock and takes, for each article, the
   * lowest sale price among delivery items that still have quantity left.
   */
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
  
  /**
   * Both parameters use a bare descriptor. getOrderPreviewDataSet parses OrderID as an int with no
   * fallback. A PharmID that fails to parse, or stays at the default -1, leaves the order's
   * pharmacy selection untouched.
   */
  private static void loadOrderPreviewParamsMeta(Report aReport){
    aReport.addParameter(INTEGER, "Номер", "OrderID", 1, 1, "",
      new ReportParamControlDescriptor(aReport), "0");
    aReport.addParameter(INTEGER, "Обект", "PharmID", 1, 2, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  /**
   * Transfers have separate source and destination pharmacy selections, SrcPharmacyIDs and
   * DestPharmacyIDs. They are read by name through getSelectedPharmacyList(Report, String), and
   * each defaults to -1, which selects every pharmacy.
   */
  private static void loadTransferTotalsParamsMeta(Report aReport) {
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());
    aReport.addParameter(INTEGER, "Тип", "DeliveryTypeID", 1, 3, "",
      getDeliveryTypeIDDescriptor(aReport), "0");
    aReport.addParameter(STRING, "От аптека", "SrcPharmacyIDs", 1, 4, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "До аптека", "DestPharmacyIDs", 1, 5, "",
      getPharmacyIdDescriptor(aReport), "-1");
    aReport.addParameter(STRING, "Сортиране", "SortPrm", 1, 6, "",
      new ReportParamControlDescriptor(aReport), "-1");
  }
  
  /**
   * Adds an article to the transfer parameters. getArticleIdSqlFilter applies it to
   * tci.article_id, and its empty default means all articles.
   */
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
  
  /**
   * ArticleIDs is a STRING parameter for the group-selection article control and defaults to
   * empty.
   */
  private static void loadTestReportParamsMeta(Report aReport){
    aReport.addParameter(DATE, "От дата", "StartDate", 1, 1, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthFirstDateStr());
    aReport.addParameter(DATE, "До дата", "EndDate", 1, 2, "",
      new ReportParamControlDescriptor(aReport, COMMON_DATE, 80), getMonthLastDateStr());    
    aReport.addParameter(STRING, "Стока", "ArticleIDs", 1, 3, "",
      getArticleIdsDescriptor(aReport, "Всички"), "");
  }
  

  /**
   * Assembles a Report per type, returning null from the default branch. Within a case, parameters
   * are declared before the sort fields, because the sort loaders call getSelectedPharmacyList,
   * which reads PharmacyIDs and needs it to exist. Query-built types also store a from-clause from
   * getReportSqlFromClause. Types whose data comes from temporary tables store none, because their
   * builders carry their own SQL.
   */
  private static Report newReportInstanceOfType(ReportType aReportType, Connection aConn) {
    Report aReport = null;
    switch (aReportType) {
      case AVAILABLE_QUANTITIES_BY_ARTICLES:
        // The first constructor argument is the display title and the second is the key that
        // getReportTypeByName recognises. The connection travels with the Report to every query
        // run for it.
        aReport = new Report("Стокова наличност - обобщена", "rptAvlblQntByArts",
                aReportType, aConn);
        loadAvailableByArticlesParamsMeta(aReport);
        // General, object and total fields are loaded here once, as templates.
        // populateDisplayFields later copies the object fields once per selected pharmacy.
        loadAvailableByArticlesGeneralFields(aReport);
        loadAvailableByArticlesObjectFields(aReport);
        loadAvailableByArticlesTotalFields(aReport);
        // For the stock reports the stored from-clause is a plain join list.
        // generateAvailableQuantitiesSql writes it after its own FROM and adds the WHERE, GROUP BY
        // and HAVING itself.
        aReport.setSqlFromClause(getReportSqlFromClause(aReport));
        // Appended as the last GROUP BY term of every per-pharmacy inner query in
        // generateAvailableQuantitiesSql, after the general field expressions.
        aReport.setGroupPharmacyFieldName("di.`PHARM_ID`");
        loadAvailableByArticlesSortFields(aReport);
        // Each report type gets its own permission number, 2400 to 2413 in declaration order;
        // TEST_REPORT and ORDER_PREVIEW set none.
        aReport.setReportPermissionId(2400);
        break;
      case AVAILABLE_QUANTITIES_BY_PARCELS:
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
        // For the sale and realisation types the stored from-clause is a whole positional format
        // template, which the matching generator fills once per pharmacy with String.format.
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
      case DNEVNIK_NA_POKUPKITE:
        aReport = new Report("Дневник на покупките", "rptDnevnikNaPokupkite",
                aReportType, aConn);
        loadDnevnikNaPokupkiteParamsMeta(aReport);
        loadDnevnikNaPokupkiteGeneralFields(aReport);
        // The purchase journal reads its rows from temporary tables, so it stores no from-clause.
        // Its sort option names are columns of tmpDelivery.
        loadDnevnikNaPokupkiteSortFields(aReport);
        aReport.setReportPermissionId(2405);
        break;
      case SUPPLIER_PAYMENTS:
        aReport = new Report("Плащания към доставчици", "rptSupplierPayments",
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
      case EXPIRYING_ARTICLES:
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
        // This report has general fields only and no sort options; its temporary-table builder
        // always orders by SaleDate.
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
        // The test report only declares parameters: no fields, no sort options and no permission
        // number.
        loadTestReportParamsMeta(aReport);
        break;
      case ORDER_PREVIEW:
        aReport = new Report("Заявка за доставка", "rptOrderPreview",
                aReportType, aConn);
        // Parameters and general fields only; the rows come from OrderController through
        // getOrderPreviewDataSet.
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
    // Each ReportField here is a template for one column per pharmacy. The fourth argument, true,
    // marks an object field. The seventh, "sum", is the function generateAvailableQuantitiesSql
    // wraps around sp.<name><pharmacyId> in the outer select. The eighth is the expression written
    // in that pharmacy's own inner query. Dividing di.quantity_left by the atomic measure's
    // m.factor converts the stored quantity: 30 with factor 10 gives 3.
    ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
    aObjectFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Нал. кол.",
            "QLeft", true, "", 0, "sum",
            "sum(di.quantity_left / m.factor)", 50));
    // Values are rounded to two decimals per delivery item before summing, so the column equals
    // the sum of the rounded line values; these columns carry a SUM footer.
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
   * Total columns combine one measure across pharmacies. Their names TotalQLeft, TotalBuyValue and
   * TotalSaleValue must match the aliases that getTotalColsSQL writes and the TOTAL_FIELD sort
   * options. getTotalColsSQL builds those totals itself from sp.QLeft<id> and the like, not from
   * the expressions given here.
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
   * Same three totals for the parcel report, under the same names that getTotalColsSQL produces
   * for both stock types.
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
   * Six totals for the sale statistics; TotalSoldQuantity passes null as its footer. The names
   * must match getTotalColsSQL's aliases, including TotalSupplierValueNoVat with a lower-case
   * "Vat". That spelling is also the alias written there and the name used by its sort option.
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
   * General fields are shared by all pharmacies. The seventh argument is the SQL expression that
   * each per-pharmacy inner query selects under the field's name and repeats in its GROUP BY, and
   * the outer query then groups on sp.<name>. Each general field therefore adds a grouping level,
   * and its expression must be valid against the joins in getReportSqlFromClause.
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
   * Same per-pharmacy quantity and value columns as the by-article report. Here they are grouped
   * at parcel level, because the general fields below add ParcelNo and ExpiryDate.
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
   * Adds parcel number and expiry date to the article columns. The p alias is the parcel join in
   * the stock from-clause, so each output row is one parcel number and expiry date of one article
   * across all selected pharmacies.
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

    private static void loadSaleStatByArticlesObjectFields(Report aReport) {
        // Object fields for the sale statistics. generateSaleStatByArticlesSql uses only their
        // names and the "sum" function: SoldQuantity becomes sum(spr1.SoldQuantity<id>) in the
        // middle query and sum(sp.SoldQuantity<id>) in the outer one. Those read columns that the
        // template names with the %7$s pharmacy suffix. The order of the fields here sets the
        // column order within each pharmacy.
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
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
        // ProfitPercent is summed across the union like the other columns. Only the current
        // pharmacy's template branch computes it; the other pharmacies' branches carry the literal
        // from getDataTypeDefValue. It passes no footer.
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
    
    private static void loadRealByDaysObjectFields(Report aReport) {
        // Realisation-by-day columns, each a sum of the per-pharmacy column that the REAL_BY_DAYS
        // template names with that pharmacy's ID. SaleValueTicketPrinted and
        // SaleValueNoTicketPrinted split the non-reimbursed part of SaleValue by the sale's
        // is_ticket_printed flag, T or F. SaleValueReinbursation is the UNIT_REIMBURSATION_PRICE
        // part. When every flag is T or F, SaleValue equals the three added up: 80 printed, 15 not
        // printed and 5 reimbursed give 100.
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
        // The percent footer is not a sum. Its cache names SaleValueNoVAT and then
        // SupplierValueNoVAT, which are not object fields; generateRealByDaysSql adds them per
        // pharmacy so they reach the result. populateDisplayFields copies these names and calls
        // prepareObjectFieldCache with each pharmacy ID. Keep the order: the ProfitPercent SQL
        // divides net sales minus net cost by net cost, so 120 and 100 give 20.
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
    
    public static void loadRealByArticlesObjectFields (Report aReport) {
        // Same columns as the day report plus a leading SoldQuantity of type INTEGER with a null
        // footer. SoldQuantity is the given quantity divided by the atomic measure factor, summed
        // per article.
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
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
        // Same two-entry cache as the day report. generateRealByArticlesSql adds the
        // SaleValueNoVAT<id> and SupplierValueNoVAT<id> columns it refers to.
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

    private static void loadRecapitulaciaObjectFields (Report aReport) {
        // Recapitulation columns are read straight from TotalTempRec. The empty group function
        // means no sum() wrapper. populateDisplayFields appends the pharmacy ID to Val and Perc,
        // which matches the Val<id> and Perc<id> columns that getRecapitulaciaDataSet creates.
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
    
    private static void loadExpiryingArticlesObjectFields (Report aReport) {
        // QLeft, BuyValue and SaleValue become QLeft<id> and so on per pharmacy, the aliases that
        // getExpiryingArticlesDataSet sums in its final query. All three carry SUM footers.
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

    private static void loadDischargesStatsObjectFields (Report aReport) {
        // Five per-pharmacy columns matching the Quantity<id>, BuyValue<id>, BuyValueNoVat<id>,
        // SaleValue<id> and SaleValueNoVat<id> aliases of getDischargesStatsDataSet. The overall
        // totals that query also returns, TotalQuantity and the rest, have no field here.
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
    
    private static void loadPriceListObjectFields (Report aReport) {
       // One BestPrice column per pharmacy, matching the BestPrice<id> aliases of
       // getPriceListDataSet; it passes null as its footer.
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
    
    private static void loadSaleStatByArticlesGeneralFields (Report aReport) {
        // Article code, name and measure name. In this report the generators use only the names,
        // selecting spr1.ArticleID and so on. The names must therefore equal the template's
        // aliases ArticleID, ArticleCyrName and MeasureName, and the expressions in the seventh
        // argument are not written into that SQL.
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
    
    private static void loadRealByDaysGeneralFields (Report aReport) {
        // The single general field, Sale_Date, is matched by name to the Sale_Date column of the
        // REAL_BY_DAYS template. That column holds Date(sale_date) for sales and
        // Date(document_date) for corrections, so rows are per calendar day.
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
    
    private static void loadRealByArticlesGeneralFields (Report aReport) {
        // These five names must equal the template aliases ArticleID, ArticleNZOKCode,
        // ArticleCyrName, MeasureName and MeasureFactor; the middle and outer queries group on all
        // five.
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
	
    private static void loadDnevnikNaPokupkiteGeneralFields(Report aReport)
    {
      // Names are tmpDelivery columns plus n_delivery_type_name and TaxedTypeCaption from the
      // final query of getDnevnikNaPokupkiteDataSet, and must match those names exactly. Although
      // these are general fields, the money columns carry SUM footers of their own.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Обект","OBJECT_NAME",false,"",0,"OBJECT_NAME","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Тип","n_delivery_type_name",false,"",0,"n_delivery_type_name","",50));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Дан. ф-ра","TaxedTypeCaption",false,"",0,"TaxedTypeCaption","",10));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на доставка","DELIVERY_DATE",false,"",0,"DELIVERY_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на доставка","DOCUMENT_NO",false,"",0,"DOCUMENT_NO","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Фактура|Номер","INVOICE_NO",false,"",0,"INVOICE_NO","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Фактура|Дата","INVOICE_DATE",false,"",0,"INVOICE_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Потребител","USER_NAME",false,"",0,"USER_NAME","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Име","SUPPLIER_NAME",false,"",0,"SUPPLIER_NAME","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Дължим рабат","SRABAT",false,"",0,"SRABAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Ст-ст ЦТЕ","SUM_SUPPLIER_PRICE",false,"",0,"SUM_SUPPLIER_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Пок. ст-ст с ДДС","TOTAL_BUY_PRICE",false,"",0,"TOTAL_BUY_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Пок. ст-ст без ДДС","TOTAL_BUY_PRICE_NO_VAT",false,"",0,"TOTAL_BUY_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Прод. цена без ДДС","SUM_SALE_PRICE_NO_VAT",false,"",0,"SUM_SALE_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));	  
      aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Прод. цена с ДДС","SUM_SALE_PRICE",false,"",0,"SUM_SALE_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по пок. цена","SUM_RABAT_BUY_PRICE",false,"",0,"SUM_RABAT_BUY_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по пок. цена без ДДС","SUM_RABAT_BUY_PRICE_NO_VAT",false,"",0,"SUM_RABAT_BUY_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по прод. цена без ДДС","SUM_RABAT_SALE_PRICE_NO_VAT",false,"",0,"SUM_RABAT_SALE_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
    }    
        
    public static void loadSupplierPaymentsGeneralFields(Report aReport)
    {
      // Names are the tmpPayments columns. TOTAL_SUM, PAID and NOT_PAID carry SUM footers. Every
      // row has NOT_PAID equal to TOTAL_SUM minus PAID, so the footer sums keep that relation too.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Обект","OBJECT_NAME",false,"",0,"OBJECT_NAME","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на доставка","DOCUMENT_NO",false,"",0,"DOCUMENT_NO","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на доставка","DELIVERY_DATE",false,"",0,"DELIVERY_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Падеж","DELIVERY_PAYMENT_DATE",false,"",0,"DELIVERY_PAYMENT_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Фактура|Номер","INVOICE_NO",false,"",0,"INVOICE_NO","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Фактура|Дата","INVOICE_DATE",false,"",0,"INVOICE_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Вид","n_delivery_type",false,"",0,"n_delivery_type","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Доставчик|Код","SUPPLIER_ID",false,"",0,"SUPPLIER_ID","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Име","SUPPLIER_NAME",false,"",0,"SUPPLIER_NAME","",350));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Стикер","SUPPLIER_STICKER",false,"",0,"SUPPLIER_STICKER","",10));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Сума на доставката","TOTAL_SUM",false,"",0,"TOTAL_SUM","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Платено","PAID",false,"",0,"PAID","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За плащане","NOT_PAID",false,"",0,"NOT_PAID","",100,new FooterField(FooterFunctionType.SUM,"",null)));
    }      
    
    public static void loadRecapitulaciaGeneralFields(Report aReport)
    {
	  // Caption plus the combined TotalValue and TotalPerc columns of TotalTempRec; the
	  // per-pharmacy Val and Perc columns come from the object fields instead.
	  ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();
      aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Позиция","Caption",false,"",0,"Caption","",350));	  
      aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За всички обекти|Сума","TotalValue",false,"",0,"TotalValue","",100));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За всички обекти|%","TotalPerc",false,"",0,"TotalPerc","",100));
	}
    
    public static void loadExpiryingAtriclesGeneralFields(Report aReport)
    {
      // Names match the grouping columns of the final expiring-articles query. MeasureFactor is
      // stored in the per-pharmacy tables but not selected in that query, so it has no field here.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Партида","ParcelNo",false,"",0,"ParcelNo","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Срок на годност","ExpiryDate",false,"",0,"ExpiryDate","",40));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик","SupplierName",false,"",0,"SupplierName","",350));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));
	}  
	
	public static void loadDischargesStatsGeneralFields(Report aReport)
    {
      // ArticleCyrName and MeasureFactor are column names of TmpIzpStat. The fill query's alias
      // ArticleName plays no part, because INSERT ... SELECT assigns columns by position.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleCyrName",false,"",0,"ArticleCyrName","",350));					  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Кол. в опак.","MeasureFactor",false,"",0,"MeasureFactor","",30));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));
	}    
	
	public static void loadSaleInvoicesListGeneralGeneralFields(Report aReport)
    {
      // Columns of TmpSaleInvList. SaleValue holds the sale total after the sale-level discount
      // and has a SUM footer. CorDocumentNo is the number of a sale correction joined to the sale,
      // if any.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Име на обект","ObjectName",false,"",0,"ObjectName","",150));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на продажба","DocumentNo",false,"",0,"DocumentNo","",50));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Тип","SaleType",false,"",0,"SaleType","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Стойност","SaleValue",false,"",0,"SaleValue","",40,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Падеж","PaymentDate",false,"",0,"PaymentDate","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Ном. фактура","InvoiceNo",false,"",0,"InvoiceNo","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на продажба","SaleDate",false,"",0,"SaleDate","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Плащане","PaymentType",false,"",0,"PaymentType","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Кор. към фактура","CorDocumentNo",false,"",0,"CorDocumentNo","",40));	
    }   
	
	public static void loadPriceListGeneralFields(Report aReport)
    {
      // The name column carries a COUNT footer with a label. ArticleNZOKCode shows five spaces for
      // articles without a code, the filler that getPriceListDataSet writes.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350,new FooterField(FooterFunctionType.COUNT,"Брой позиции: ",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"НЗОК код","ArticleNZOKCode",false,"",0,"ArticleNZOKCode","",30));	 	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Кол. в опак.","MeasureFactor",false,"",0,"MeasureFactor","",30));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));		  	  	  		  
	}
 
	public static void loadOrderPreviewGeneralFields(Report aReport)
    {
      // Names must match the columns of the SQL that
      // OrderController.getOrderItemsViewSqlForPreview returns; QuantityDelStr is a STRING, unlike
      // the two numeric quantities.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();				  		
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"НЗОК код","ArticleNZOKCode",false,"",0,"ArticleNZOKCode","",30));	 	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350,new FooterField(FooterFunctionType.COUNT,"Брой позиции: ",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));		  	  	  		  	  	  	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Нал. кол.","QuantityLeft",false,"",0,"QuantityLeft","",30));		  	  	  		  	  	  		
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Заявено кол.","QuantityOrdered",false,"",0,"QuantityOrdered","",30));		  	  	  		  	  	  		
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставено кол.","QuantityDelStr",false,"",0,"QuantityDelStr","",30));		  	  	  		  	  	  		
	  
	}
 
    
    


    public static void loadTransferTotalsGeneralFields(Report aReport)
    {
        // Names match the aliases in generateTransferTotalsSql, where TotalBuyPrice is
        // TOTAL_BUY_PRICE_NO_VAT plus TOTAL_BUY_PRICE_VAT, so the buy column includes VAT.
        ArrayList<ReportField>aGeneralFields=aReport.getGeneralFields();
        
        aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE, "Дата", "TransferDate", false, "", 0, "TransferDate","",30));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип", "DelTypeName", false, "", 0, "DelTypeName","",40));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - източник", "SrcPharmName", false, "", 0, "SrcPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Протокол No", "SrcDocumentNo", false, "", 0, "SrcDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - получател", "DestPharmName", false, "", 0, "DestPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Доставка No", "DestDocumentNo", false, "", 0, "DestDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Сума пок. (с ДДС)", "TotalBuyPrice", false, "", 0, "TotalBuyPrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Сума прод. (с ДДС)", "TotalSalePrice", false, "", 0, "TotalSalePrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Потребител", "UserName", false, "", 0, "UserName","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Забележка", "Remark", false, "", 0, "Remark","",300));
    }
    
    public static void loadTransferByArticlesGeneralFields(Report aReport)
    {
        // Names match the aliases in generateTransferByArticlesSql, where Quantity is the
        // transferred quantity divided by the atomic measure factor and BuyPrice adds the VAT part
        // to the net price.
        ArrayList<ReportField>aGeneralFields=aReport.getGeneralFields();
        
        aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE, "Дата", "TransferDate", false, "", 0, "TransferDate","",30));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип", "DelTypeName", false, "", 0, "DelTypeName","",40));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - източник", "SrcPharmName", false, "", 0, "SrcPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Протокол No", "SrcDocumentNo", false, "", 0, "SrcDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - получател", "DestPharmName", false, "", 0, "DestPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Доставка No", "DestDocumentNo", false, "", 0, "DestDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Наименование", "ArticleName", false, "", 0, "ArticleName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Кол.", "Quantity", false, "", 0, "Quantity","",20));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Ст-ст пок. (с ДДС)", "BuyPrice", false, "", 0, "BuyPrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Ст-ст прод. (с ДДС)", "SalePrice", false, "", 0, "SalePrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Потребител", "UserName", false, "", 0, "UserName","",50));
        
    }
    
// <editor-fold defaultstate="collapsed" desc="Сортировки ">
    
    public static void loadAvailableByArticlesSortFields(Report aReport)
    {
        // SortField takes a name, a caption, a field type, a pharmacy ID and a direction.
        // GENERAL_FIELD options sort on a shared column with pharmacy ID 0. OBJECT_FIELD options
        // exist once per pharmacy, and getOrderBySql appends that pharmacy's ID to the name, so
        // QLeft with ID 5 sorts on QLeft5. Numeric options default to DESC, while text and codes
        // use ASC.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("NZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        // Called from newReportInstanceOfType right after PharmacyIDs is declared with default -1;
        // with that value the loop offers options for every pharmacy. If the user later selects
        // fewer, getOrderBySql falls back to the first option whenever the chosen pharmacy is
        // missing.
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            aSortFields.add(new SortField("QLeft", "Нал. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("BuyValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        // TOTAL_FIELD options use pharmacy ID 0 and sort on the aliases that getTotalColsSQL
        // produces.
        aSortFields.add(new SortField("TotalQLeft", "Нал. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalBuyValue", "Ст-ст по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Ст-ст по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadAvailableByParcelsSortFields(Report aReport)
    {
        // Adds parcel number and expiry date options to the article options; ExpiryDate sorts
        // DESC, so the latest expiry comes first.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("NZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ParcelNo", "Партида", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ExpiryDate", "Срок на годност", FieldType.GENERAL_FIELD, 0, SortType.DESC));
        
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            aSortFields.add(new SortField("QLeft", "Нал. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("BuyValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        aSortFields.add(new SortField("TotalQLeft", "Нал. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalBuyValue", "Ст-ст по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Ст-ст по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadSaleStatByArticlesSortFields(Report aReport)
    {
        // Per-pharmacy options cover all seven object columns, ProfitPercent included. The totals
        // offer only six, matching loadSaleStatByArticlesTotalFields, which has no percent total.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            aSortFields.add(new SortField("SoldQuantity", "Прод. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoVAT", "Общо по прод. цени без ДДС - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Общо по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SupplierValueNoVAT", "Общо по пок. цени без ДДС - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SupplierValue", "Общо по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Ст-ст печалба - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "% печалба - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        aSortFields.add(new SortField("TotalSoldQuantity", "Общо прод. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSupplierValueNoVat", "Общо по пок. цени без ДДС - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSupplierValue", "Общо по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValueNoVAT", "Общо по прод. цени без ДДС - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Общо по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalProfitValue", "Ст-ст печалба - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadRealByDaysSortFields(Report aReport)
    {
        // Only the date option and per-pharmacy options; this report has no total fields, so there
        // are no TOTAL_FIELD entries.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("Sale_Date", "Дата", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {                     
            aSortFields.add(new SortField("SupplierValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст общо - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueTicketPrinted", "Ст-ст с фиск. бон - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoTicketPrinted", "Ст-ст без фиск. бон - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueReinbursation", "Отложено  НЗОК - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Печалба Лева - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "Печалба % - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
    }
    
// </editor-fold>
    public static void loadRealByArticlesSortFields(Report aReport) {
        // The general options use ArticleNZOKCode, the alias this report's template gives the
        // code, instead of the NZOKCode used by the stock reports.
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ArticleNZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        for(Pharmacy aPh:getSelectedPharmacyList(aReport)) {
            aSortFields.add(new SortField("SoldQuantity", "Прод. количество - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SupplierValue", "Ст-ст по пок. цени - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст общо - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueTicketPrinted", "Ст-ст с фиск. бон - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoTicketPrinted", "Ст-ст без фиск. бон - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueReinbursation", "Отложено НЗОК - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Печалба Лева - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "Печалба % - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
        }       
    }
    
    public static void loadDnevnikNaPokupkiteSortFields(Report aReport){
        // Names are columns of tmpDelivery, reachable through tt.* in the final query. Options
        // such as SUPPLIER_TAX_NO or SUPPLIER_BULSTAT therefore sort on columns that have no
        // display field. Each option is GENERAL_FIELD with pharmacy ID 0, so getOrderBySql uses
        // the name unchanged.
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        aSortFields.add(new SortField("OBJECT_NAME", "Обект", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("n_delivery_type_name", "Тип склад", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("TaxedTypeCaption", "Тип ф-ра", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("DELIVERY_DATE", "Дата на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("INVOICE_NO", "Фактура|Номер", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("INVOICE_DATE", "Фактура|Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("USER_NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_NAME", "Име на доставчик", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_TAX_NO", "Доставчик - Дан. номер", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_BULSTAT", "Доставчик - Булстат", FieldType.GENERAL_FIELD, 0,SortType.ASC));
                aSortFields.add(new SortField("SUPPLIER_VAT_ID", "Доставчик - Рег. номер по ДДС", FieldType.GENERAL_FIELD, 0,SortType.ASC));
                
        aSortFields.add(new SortField("SRABAT", "Дължим рабат", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SUPPLIER_PRICE", "Ст-ст ЦТЕ", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("TOTAL_BUY_PRICE", "Пок. ст-ст с ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("TOTAL_BUY_PRICE_NO_VAT", "Пок. ст-ст без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SALE_PRICE_NO_VAT", "Прод. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SALE_PRICE", "Прод. цена с ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_BUY_PRICE", "Отстъпка по пок. цена", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_BUY_PRICE_NO_VAT", "Отстъпка по пок. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_SALE_PRICE_NO_VAT", "Отстъпка по прод. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
    }
    
    public static void loadTransferTotalsSortFields(Report aReport){
        // Here the names are SQL expressions over the query's aliases tc, ndt, srcp, destp and auc
        // rather than column aliases, because getOrderBySql writes the name straight after ORDER
        // BY. The buy-sum option repeats the expression behind TotalBuyPrice.
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        aSortFields.add(new SortField("tc.TRANSFER_DATE", "Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ndt.NAME", "Тип", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("srcp.NAME", "Аптека - източник", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.SRC_DOCUMENT_NO", "Номер на протокол", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("destp.NAME", "Аптека - получател", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.DEST_DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("(tc.TOTAL_BUY_PRICE_NO_VAT + tc.TOTAL_BUY_PRICE_VAT)", "Сума пок. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("tc.total_sale_price", "Сума прод. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("auc.NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.remark", "Забележка", FieldType.GENERAL_FIELD, 0,SortType.ASC));        
    }
    
    public static void loadTransferByArticlesSortFields(Report aReport){
        // Same approach for the per-article transfer; the quantity option repeats tci.QUANTITY /
        // ma.factor so the ordering matches the Quantity column.
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        aSortFields.add(new SortField("tc.TRANSFER_DATE", "Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ndt.NAME", "Тип", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("srcp.NAME", "Аптека - източник", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.SRC_DOCUMENT_NO", "Номер на протокол", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("destp.NAME", "Аптека - получател", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.DEST_DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("a.cyr_name", "Наименование", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("(tci.QUANTITY / ma.factor)", "Кол.", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("(tci.BUY_PRICE_NO_VAT + tci.BUY_PRICE_VAT)", "Ст-ст пок. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("tci.sale_price", "Ст-ст прод. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("auc.NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
    }
    
    /**
     * Joins the values with commas and no spaces, the form that the comma-splitting helpers
     * expect: {"3","5"} gives "3,5", and an empty array gives an empty string. The comma is
     * written before every element but the first, by checking whether the builder already has
     * content.
     */
    public static String getMultiParamValues(String[] aParameterValues) {
        StringBuilder sb = new StringBuilder();
        String aStr;
        for(String aVal:aParameterValues) {
            aStr = aVal;
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(aStr);
        }
        
        return sb.toString();
    }
    
    /**
     * Short captions for the same keys 0 to 3 as getDeliveryTypeIDDescriptor. Any other value, -1
     * included, gives an empty string, and a null argument throws NullPointerException.
     */
    public static String getDeliveryTypeStr(String aDelTypeID) {
        String aRes = "";
        if(aDelTypeID.equals("0")) {
            aRes = "Всички";
        }else if(aDelTypeID.equals("1")) {
            aRes = "Своб. продажба";
        }else if(aDelTypeID.equals("2")) {
            aRes = "НЗОК";
        }else if(aDelTypeID.equals("3")) {
            aRes = "Консигнация";
        }
        return aRes;
    }
    
    /**
     * Returns either a join list, for the stock reports, or a complete format template, for the
     * sale and realisation reports; any other type gets an empty string. The templates use
     * positional placeholders %n$s, so one value can appear several times, and the argument arrays
     * in the generators must keep their order.
     */
    private static String getReportSqlFromClause(Report aReport) {
        String result = "";
        switch (aReport.getReportType()) {
            case AVAILABLE_QUANTITIES_BY_ARTICLES:
                // Joins articles to parcels, delivery items and deliveries, pairing each ID with
                // PHARM_ID at every step. Measure m is the atomic measure whose factor converts
                // quantities, and m1 is the measure with factor 1, whose name is shown as the
                // unit. Deliveries are joined so that DEL_TYPE_ID can be filtered and shown.
                result = " article a  " +
" left outer join `article_nzok` an on (an.`ID` = a.`ID`)  " +
" inner join `parcel` p on (p.`ARTICLE_ID` = a.`ID`)  " + 
" inner join `delivery_item` di on (di.`PARCEL_ID` = p.`ID`) and (di.`PHARM_ID` = p.`PHARM_ID`)  " +
" inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`)  " +
" inner join `measure` m on (m.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m.`IS_ATOMIC` = 'T')  " +
" inner join `measure` m1 on (m1.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m1.`FACTOR` = 1)  " +
" inner join `measure_name` mn on (mn.`ID` = m1.`MEASURE_NAME_ID`)  " +
" inner join `n_delivery_type` ndt on (ndt.`ID` = d.`DEL_TYPE_ID`) ";
            break;
        case AVAILABLE_QUANTITIES_BY_PARCELS:
            // Same join list as the by-article stock report; the two reports differ only in their
            // general fields and their HAVING condition.
            result = " article a  " +
" left outer join `article_nzok` an on (an.`ID` = a.`ID`)  " +
" inner join `parcel` p on (p.`ARTICLE_ID` = a.`ID`)  " + 
" inner join `delivery_item` di on (di.`PARCEL_ID` = p.`ID`) and (di.`PHARM_ID` = p.`PHARM_ID`)  " +
" inner join `delivery` d on (d.`ID` = di.`DELIVERY_ID`) and (d.`PHARM_ID` = di.`PHARM_ID`)  " +
" inner join `measure` m on (m.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m.`IS_ATOMIC` = 'T')  " +
" inner join `measure` m1 on (m1.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m1.`FACTOR` = 1)  " +
" inner join `measure_name` mn on (mn.`ID` = m1.`MEASURE_NAME_ID`)  " +
" inner join `n_delivery_type` ndt on (ndt.`ID` = d.`DEL_TYPE_ID`) ";
            break;
        // Net sale value per line is computed as follows: unit price minus reimbursed price,
        // without VAT, times quantity over the atomic factor, times a discount multiplier, rounded
        // to cents. The reimbursed part is then added back without discount. DISCOUNT_METHOD 0
        // uses 1/(1+item%/100) × 1/(1+sale%/100); any other method uses
        // (1−item%/100)(1−sale%/100). Item 10 and sale 5 give 0.8658 or 0.855. Price 12.00 at 20%
        // VAT, two units, factor 1, method 1: 10 × 2 × 0.855 = 17.10 net, 20.52 gross.
        case SALE_STAT_BY_ARTICLES:
            // Template for one pharmacy. The inner pr unites a sales branch and a sale-correction
            // branch, each grouped by article, and the outer SELECT adds profit. Arguments: %1
            // group filter, %2 and %3 start and end, %4 user filter, %5 sale-type filter, %6
            // pharmacy ID in WHERE, %7 the same ID as alias suffix, %8 the other pharmacies'
            // default columns, %9 article filter, %10 producer filter. Sales use sale_date >=
            // start and < end; corrections use document_date the same way and only sales of type
            // 1.
            result = "SELECT \n" +
"  pr.*, \n" +
"  round(SaleValueNoVAT%7$s - SupplierValueNoVAT%7$s, 2) as ProfitValue%7$s, \n" +
"  CASE WHEN SupplierValueNoVAT%7$s <> 0 then \n" +
"    Round(100 * (SaleValueNoVAT%7$s - SupplierValueNoVAT%7$s) / SupplierValueNoVAT%7$s,2) \n" +
"  ELSE \n" +
"    100.0 \n" +
"  END AS ProfitPercent%7$s \n" +
"  %8$s \n" +
"from \n" +
"( \n" +
"select \n" +
"   a.`id` as ArticleID, \n" +
"   a.`cyr_name` as ArticleCyrName, \n" +
"   mn.name as MeasureName, \n" +
"   SUM(si.GIVEN_QUANTITY) as SumGivenQuantity%7$s, \n" +
"   SUM(si.GIVEN_QUANTITY / m.factor) as SoldQuantity%7$s, \n" +
" round( \n" +
"   SUM( \n" +
" round( \n" +
"       ((si.UNIT_SALE_PRICE - ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0)) \n" +
"/ (1 + (si.vat/100))) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2) \n" +
"        ) \n" +
"+ sum( round( ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0) * si.`GIVEN_QUANTITY` / m.`FACTOR` / (1 + (si.`VAT`/100)) , 2) \n" +
") \n" +
", 2) \n" +
"as SaleValueNoVAT%7$s, \n" +
" round( \n" +
"    SUM( \n" +
" round( \n" +
"        (si.UNIT_SALE_PRICE - ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2) \n" +
"      ) \n" +
" + sum(round(ifnull(pi1.`UNIT_REIMBURSATION_PRICE`, 0) * si.`GIVEN_QUANTITY` / m.`FACTOR`, 2))  \n" +
" , 2) \n" +
"as SaleValue%7$s, \n" +
"    Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValueNoVAT%7$s, \n" +
"    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
"from `sale` s \n" +
"INNER JOIN `sale_item` si on (s.id = si.sale_id) and (si.`PHARM_ID` = s.`PHARM_ID`) \n" +
"INNER JOIN `article` a on (a.`id` = si.`article_id`) %1$s %9$s %10$s \n" +
"INNER JOIN `measure` m on (m.`article_id` = si.`article_id`) and (m.`is_atomic` = 'T') \n" +
"INNER JOIN `measure` m1 on (m1.article_id = si.`article_id`) and (m1.factor = 1) \n" +
"INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
"LEFT OUTER JOIN `prescription_item` pi1 on (pi1.`ID` = si.`ID`) and (pi1.`PHARM_ID` = si.`PHARM_ID`) \n" +
"where \n" +
"  (s.`PHARM_ID` = %6$s) \n" +
"  and (s.sale_date >= '%2$s') \n" +
"  and (s.sale_date < '%3$s') %4$s  %5$s \n" +
"GROUP BY a.`id`, a.`cyr_name`, mn.`Name` \n" +
" \n" +
"UNION ALL \n" +
" \n" +
"select \n" +
"  a.`id`, \n" +
"  a.`cyr_name` ArticleCyrName, \n" +
"  mn.`name` as MeasureName, \n" +
"  Sum(sci.delta_quantity) as GivenQuantity%7$s, \n" +
"  Sum(sci.delta_quantity / m.factor) as SoldQauntity%7$s, \n" +
"  SUM( \n" +
"  round( \n" +
"      (ifnull(sci.delta_price, si.UNIT_SALE_PRICE) / (1 + (si.vat/100))) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n" +
"       * (CASE \n" +
"          WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"            1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"          ELSE \n" +
"            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"          END) \n" +
"  , 2) \n" +
"      ) as SaleValueNoVAT%7$s, \n" +
"  SUM( \n" +
"  round( \n" +
"      ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n" +
"       * (CASE \n" +
"          WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"            1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"          ELSE \n" +
"            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"          END) \n" +
"  , 2) \n" +
"   ) as SaleValue%7$s, \n" +
"  Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValueNoVAT%7$s, \n" +
"  Sum(round(di.BUY_PRICE * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValue%7$s \n" +
"FROM `sale_cor` sc \n" +
"INNER JOIN `sale_cor_item` SCI ON (SCI.`sale_cor_id` = SC.`id`) and (SCI.`PHARM_ID` = sc.`PHARM_ID`) \n" +
"INNER JOIN `sale_item` SI ON (SCI.`sale_item_id` = SI.`id`) and (sci.`PHARM_ID` = si.`PHARM_ID`) \n" +
"INNER JOIN `delivery_item` DI on (DI.`id` = si.`delivery_item_id`) and (DI.`PHARM_ID` = si.`PHARM_ID`) \n" +
"INNER JOIN `sale` S ON (S.ID = SI.SALE_ID) AND (S.`PHARM_ID` = si.`PHARM_ID`) AND (S.SALE_TYPE_ID = 1) \n" +
"INNER JOIN `article` a on (a.`id` = si.`article_id`) %1$s %9$s %10$s \n" +
"INNER JOIN `measure` m ON (m.`article_id` = si.`article_id`) AND (M.IS_ATOMIC = 'T') \n" +
"INNER JOIN `measure` m1 ON (m1.`article_id` = si.`article_id`) and (m1.Factor = 1) \n" +
"INNER JOIN `measure_name` mn ON (mn.id = m1.`measure_name_id`) \n" +
"WHERE \n" +
"  (SC.`PHARM_ID` = %6$s) and \n" +
"  (SC.DOCUMENT_DATE >= '%2$s' AND SC.DOCUMENT_DATE < '%3$s') \n" +
"" + 
" %4$s %5$s \n" +
"GROUP BY a.`id`, a.`cyr_name`, mn.`name` \n" +
") pr \n";
            // The outer profit columns: ProfitValue is net sales minus net supplier value, and
            // ProfitPercent is 100 × that difference / net supplier value, or 100.0 when the
            // supplier value is zero; 17.10 and 12.00 give 5.10 and 42.5. Correction rows add
            // supplier value only through delta_quantity, so a price-only correction changes sales
            // but not cost.
            break;
        // Day template. The innermost PR has a sales branch grouped by Date(sale_date) and a
        // correction branch grouped by Date(document_date); PR sums both per day, and Pr1 adds
        // profit. The arguments differ from the sale statistics after %8: %9 is the
        // correction-branch user filter on si.user_id, %10 the article filter and %11 the producer
        // filter, and %1, %10 and %11 sit in the WHERE of both branches. Periods use BETWEEN, so
        // both bounds are inclusive.
        case REAL_BY_DAYS:
            // A correction with a delta price and no delta quantity is a price correction, valued
            // as delta price times the originally given quantity. Any other correction is a
            // quantity correction, valued at the original unit price times the delta quantity, and
            // only those carry supplier cost. Reimbursement is zero for correction rows.
            // Ticket-printed and not-printed values split each amount by the original sale's flag.
            result = "SELECT \n" +
"  Pr1.*, \n" +
"  Round(sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s), 2) as ProfitValue%7$s, \n" +
"  CASE WHEN sum(Pr1.SupplierValueNoVAT%7$s) <> 0 then \n" +
"    Round(100 * (sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s)) / sum(SupplierValueNoVAT%7$s),2) \n" +
"  ELSE \n" +
"    100.0 \n" +
"  END AS ProfitPercent%7$s \n" +
"FROM ( \n" +
"SELECT \n" +
"Pr.Sale_Date, \n" +
"sum(SaleValueNoVAT%7$s) SaleValueNoVAT%7$s, \n" +
"sum(SaleValue%7$s) SaleValue%7$s, \n" +
"sum(SaleValueTicketPrinted%7$s) SaleValueTicketPrinted%7$s, \n" +
"sum(SaleValueNoTicketPrinted%7$s) SaleValueNoTicketPrinted%7$s, \n" +
"sum(SaleValueReinbursation%7$s) SaleValueReinbursation%7$s, \n" +
"sum(SupplierValueNoVAT%7$s) SupplierValueNoVAT%7$s, \n" +
"sum(SupplierValue%7$s) SupplierValue%7$s \n" +
"  %8$s \n" +
"FROM \n" +
"  (SELECT \n" +
"    Date(S.Sale_Date) as Sale_Date, \n" +
"    SUM( \n" +
" round( \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2) / (1 + (si.vat/100))         ) + sum(round(ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)/ (1 + (si.vat/100))) \n" +
"as SaleValueNoVAT%7$s, \n" +
"    SUM( \n" +
" round( \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0))  * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2)       ) + sum(round(ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)) \n" +
" as SaleValue%7$s, \n" +
"    SUM(\n" +
"  round( \n" +
" case when S.is_ticket_printed = 'T' then \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
"        else \n" +
"          0 \n" +
"        end \n" +
", 2)       ) as SaleValueTicketPrinted%7$s, \n" +
"    SUM(\n" +
" round( \n" +
"  case when S.is_ticket_printed = 'F' then \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi1.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
"        else \n" +
"          0 \n" +
"        end \n" +
", 2)       ) as SaleValueNoTicketPrinted%7$s, \n" +
"    SUM(\n" +
"  round( \n" +
"  ifNull(pi1.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor \n" +
", 2)       ) as SaleValueReinbursation%7$s, \n" +
"    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 4)/(1 + (di.vat/100))) SupplierValueNoVAT%7$s, \n" +
"    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
"FROM `article` a \n" +
"INNER JOIN `sale_item` si on (a.`id` = si.`article_id`) \n" +
"LEFT OUTER JOIN `prescription_item` pi1 on (pi1.id = si.id) and (pi1.`PHARM_ID` = si.`PHARM_ID`) \n" +
"INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) and (s.sale_date between '%2$s' and '%3$s') %4$s %5$s \n" +
"INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
"INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
"INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
"WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
"GROUP BY Date(S.Sale_Date) \n" +
"UNION ALL \n" +
"SELECT \n" +
"Date(SC.Document_Date) Sale_Date, \n" +
"sum( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2)/ (1 + si.VAT/100.00) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) / (1 + si.VAT/100.00) , 2) \n" +
"END ) as SaleValueNoVAT%7$s, \n" +
"sum( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) as SaleValue%7$s, \n" +
"sum( case when s.IS_TICKET_PRINTED = 'T' then \n" +
"  ( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) \n" +
"else \n" +
"  0 \n" +
"end ) as SaleValueTicketPrinted%7$s, \n" +
"sum( case when s.IS_TICKET_PRINTED = 'F' then \n" +
"  ( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) \n" +
"else \n" +
"  0 \n" +
"end ) as SaleValueNoTicketPrinted%7$s, \n" +
"sum(0) as SaleValueReinbursation%7$s, \n" +
"sum( \n" +
"case when \n" +
"  (sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"    0 \n" +
"else \n" +
"    round(di.BUY_PRICE * sci.delta_quantity / m.factor , 4)/ (1 + di.VAT/100.00) \n" +
"END ) as SupplierValueNoVAT%7$s, \n" +
"sum( \n" +
"case when \n" +
"  (sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"    0 \n" +
"else \n" +
"    round(di.BUY_PRICE * sci.delta_quantity / m.factor, 2) \n" +
"END ) as SupplierValue%7$s \n" +
"FROM `article` a \n" +
"INNER JOIN `sale_item` si on (si.article_id = a.id) \n" +
"INNER JOIN `sale_cor_item` sci on (sci.sale_item_id = si.id) and (sci.pharm_id = si.pharm_id) \n" +
"INNER JOIN `sale_cor` sc on (sc.id = sci.SALE_COR_ID) and (sc.pharm_id = sci.pharm_id) and (sc.document_date between '%2$s' and '%3$s') %9$s \n" +
"INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) %5$s \n" +
"INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
"INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
"WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
"GROUP BY Date(SC.Document_Date) \n" +
") PR \n" +
"GROUP BY PR.Sale_Date \n" +
") Pr1 \n" +
"group by pr1.Sale_Date \n" +
"ORDER BY PR1.Sale_Date";
            // Pr1 computes profit per day from the summed net sale and net cost: with 120 net
            // sales and 100 net cost the day shows ProfitValue 20 and ProfitPercent 20, and a day
            // without cost shows 100.0.
            break;
        // Article template with the same eleven-argument layout as the day template. The sales
        // branch groups by article, NZOK code, name, measure name and factor. The correction
        // branch emits a null code, and the upper levels group without the code.
        case REAL_BY_ARTICLES:
            // SoldQuantity sums the given quantity over the atomic factor for sales and the delta
            // quantity for corrections. Both branches use the same discount multiplier and VAT
            // handling as the day template, and Pr1 computes profit per article the same way as
            // per day.
            result = "SELECT \n" +
"  Pr1.*, \n" +
"  Round(sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s), 2) as ProfitValue%7$s, \n" +
"  CASE WHEN sum(Pr1.SupplierValueNoVAT%7$s) <> 0 then \n" +
"    Round(100 * (sum(Pr1.SaleValueNoVAT%7$s) - sum(Pr1.SupplierValueNoVAT%7$s)) / sum(SupplierValueNoVAT%7$s),2) \n" +
"  ELSE \n" +
"    100.0 \n" +
"  END AS ProfitPercent%7$s \n" +
"FROM ( \n" +
"SELECT \n" +
"Pr.ArticleID, \n" +
"Pr.ArticleNZOKCode, \n" +
"Pr.ArticleCyrName, \n" +
"Pr.MeasureName, \n" +
"Pr.MeasureFactor, \n" +
"sum(Pr.SoldQuantity%7$s) SoldQuantity%7$s, \n" +
"sum(Pr.SaleValueNoVAT%7$s) SaleValueNoVAT%7$s, \n" +
"sum(Pr.SaleValue%7$s) SaleValue%7$s, \n" +
"sum(Pr.SaleValueTicketPrinted%7$s) SaleValueTicketPrinted%7$s, \n" +
"sum(Pr.SaleValueNoTicketPrinted%7$s) SaleValueNoTicketPrinted%7$s, \n" +
"sum(Pr.SaleValueReinbursation%7$s) SaleValueReinbursation%7$s, \n" +
"sum(Pr.SupplierValueNoVAT%7$s) SupplierValueNoVAT%7$s, \n" +
"sum(Pr.SupplierValue%7$s) SupplierValue%7$s \n" +
" %8$s \n" +
"FROM \n" +
"  (SELECT \n" +
"    a.id ArticleID, \n" +
"    an.nzok_code ArticleNZOKCode, \n" +
"    a.cyr_name ArticleCyrName, \n" +
"    mn.name MeasureName, \n" +
"    m.factor MeasureFactor, \n" +
"    SUM(si.GIVEN_QUANTITY / m.factor) SoldQuantity%7$s, \n" +
"    SUM( \n" +
" round( \n" +
"        (si.UNIT_SALE_PRICE  - ifNull(pi.UNIT_REIMBURSATION_PRICE,0) ) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2) / (1 + (si.vat/100)) \n" +
"        ) + sum(round(ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)/ (1 + (si.vat/100))) \n" +
" as SaleValueNoVAT%7$s, \n" +
"    SUM( \n" +
" round( \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0))  * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
", 2) \n" +
"      )  + sum(round(ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor , 2)) \n" +
" as SaleValue%7$s, \n" +
"    SUM(\n" +
" round( \n" +
"  case when S.is_ticket_printed = 'T' then \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
"        else \n" +
"          0 \n" +
"        end \n" +
", 2) \n" +
"      ) as SaleValueTicketPrinted%7$s, \n" +
"    SUM(\n" +
" round( \n" +
"  case when S.is_ticket_printed = 'F' then \n" +
"        (si.UNIT_SALE_PRICE - ifNull(pi.UNIT_REIMBURSATION_PRICE,0)) * si.GIVEN_QUANTITY / m.factor \n" +
"         * (CASE \n" +
"            WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"              1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"            ELSE \n" +
"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"            END) \n" +
"        else \n" +
"          0 \n" +
"        end \n" +
", 2) \n" +
"      ) as SaleValueNoTicketPrinted%7$s, \n" +
"    SUM(\n" +
" round( \n" +
"  ifNull(pi.UNIT_REIMBURSATION_PRICE,0) * si.GIVEN_QUANTITY / m.factor \n" +
", 2) \n" +
"      ) as SaleValueReinbursation%7$s, \n" +
"    Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 4)) SupplierValueNoVAT%7$s, \n" +
"    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue%7$s \n" +
"FROM `article` a \n" +
"LEFT OUTER JOIN `article_nzok` an on (an.id = a.id) \n" +
"INNER JOIN `sale_item` si on (a.id = si.article_id) \n" +
"LEFT OUTER JOIN `prescription_item` pi on (pi.id = si.id) and (pi.`PHARM_ID` = si.`PHARM_ID`) \n" +
"INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) and (s.sale_date between '%2$s' and '%3$s') %4$s %5$s \n" +
"INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
"INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
"INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
"WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
"GROUP BY a.id, an.nzok_code, a.cyr_name, mn.name, m.factor \n" +
"UNION ALL \n" +
"SELECT \n" +
"a.id ArticleID, \n" +
"null ArticleNZOKCode, \n" +
"a.cyr_name ArticleCyrName, \n" +
"mn.name MeasureName, \n" +
"m.factor MeasureFactor, \n" +
"sum(sci.DELTA_QUANTITY / m.factor) as SoldQuantity%7$s, \n" +
"sum( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END)  , 2)/ (1 + si.VAT/100.00) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END)  , 2)/ (1 + si.VAT/100.00) \n" +
"END ) as SaleValueNoVAT%7$s, \n" +
"sum( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) as SaleValue%7$s, \n" +
"sum( case when s.IS_TICKET_PRINTED = 'T' then \n" +
"  ( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) \n" +
"else \n" +
"  0 \n" +
"end ) as SaleValueTicketPrinted%7$s, \n" +
"sum( case when s.IS_TICKET_PRINTED = 'F' then \n" +
"  ( \n" +
"case when \n" +
"(sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"      round( \n" +
"    (sci.DELTA_PRICE)  * si.GIVEN_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"else \n" +
"  round( \n" +
"    (si.unit_sale_price)  * sci.DELTA_QUANTITY / m.factor \n" +
"     * (CASE \n" +
"        WHEN s.DISCOUNT_METHOD= 0 THEN \n" +
"          1/(1 + (si.DISCOUNT/100))*(1/(1 + (s.DISCOUNT/100))) /* Tyrgowski metod */ \n" +
"        ELSE \n" +
"          (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n" +
"        END) , 2) \n" +
"END ) \n" +
"else \n" +
"  0 \n" +
"end ) as SaleValueNoTicketPrinted%7$s, \n" +
"sum(0) as SaleValueReinbursation%7$s, \n" +
"sum( \n" +
"case when \n" +
"  (sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"    0 \n" +
"else \n" +
"    round(di.BUY_PRICE * sci.delta_quantity / m.factor , 4)/ (1 + di.VAT/100.00) \n" +
"END ) as SupplierValueNoVAT%7$s, \n" +
"sum( \n" +
"case when \n" +
"  (sci.delta_price IS NOT NULL AND \n" +
"    sci.DELTA_QUANTITY IS NULL) then \n" +
"    0 \n" +
"else \n" +
"    round(di.BUY_PRICE * sci.delta_quantity / m.factor, 2) \n" +
"END ) as SupplierValue%7$s \n" +
"FROM `article` a \n" +
"INNER JOIN `sale_item` si on (si.article_id = a.id) \n" +
"INNER JOIN `sale_cor_item` sci on (sci.sale_item_id = si.id) and (sci.pharm_id = si.pharm_id) \n" +
"INNER JOIN `sale_cor` sc on (sc.id = sci.SALE_COR_ID) and (sc.pharm_id = sci.pharm_id) and (sc.document_date between '%2$s' and '%3$s') %9$s \n" +
"INNER JOIN `sale` s on (s.id = si.sale_id) and (s.`PHARM_ID` = si.`PHARM_ID`) %5$s \n" +
"INNER JOIN `measure` m on (m.article_id = a.id) and (m.is_atomic = 'T') \n" +
"INNER JOIN `measure` m1 on (m1.article_id = a.id) and (m1.factor = 1) \n" +
"INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n" +
"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n" +
"WHERE (si.`PHARM_ID` = %6$s) %1$s %10$s %11$s \n" +
"GROUP BY a.id, a.cyr_name, mn.name, m.factor \n" +
") PR \n" +
"GROUP BY PR.ArticleID, PR.ArticleCyrName, PR.MeasureName, PR.MeasureFactor \n" +
") PR1 \n" +
"GROUP BY PR1.ArticleID, PR1.ArticleCyrName, PR1.MeasureName, PR1.MeasureFactor";
            break;
        }
        return result;
    }
    /**
     * Linear search that parses every entry with Integer.parseInt before comparing, so the entries
     * must be plain integers without spaces. {"3","5"} contains 5, while an entry such as " 5"
     * throws NumberFormatException instead of matching. Callers pass the raw split of PharmacyIDs.
     */
    private static boolean isPartOfAnArray(int aInt, String[] aStrArray){
        boolean aRes = false;
        for(String s : aStrArray){
            if(Integer.parseInt(s) == aInt){
                aRes = true; break;
            }
        }
        return aRes;
    }
    
    /**
     * Compares pharmacies by ID, not by object identity, so pharmacies taken from separate calls
     * to PharmacyController.getPharmacyList still match.
     */
    private static boolean isPharmacySelected(int aPharmacyId, ArrayList<Pharmacy> aSelectedPharmacyList){
        boolean aRes = false;
        for(Pharmacy ph : aSelectedPharmacyList){
            if(ph.getID() == aPharmacyId){
                aRes = true; break;
            }
        }
        return aRes;
    }
    
    /**
     * Normalises one integer string before it is placed into SQL text: it trims, parses as a long
     * and prints the number back. " 007 " becomes "7", and "-1" stays "-1". Null, empty, "1.5" or
     * "abc" give null, which the callers read as no filter.
     */
    private static String toInteger(String aStr){
        if(aStr == null) return null;
        try{
            return String.valueOf(Long.parseLong(aStr.trim()));
        }catch(NumberFormatException e){
            return null;
        }
    }
    
    /**
     * Normalises a comma-separated list with toInteger, so "3, 5" becomes "3,5". One bad entry
     * makes the whole result null. An empty input does too, because "".split(",") yields one empty
     * entry that fails to parse.
     */
    private static String toIntegerList(String aStr){
        if(aStr == null) return null;
        StringBuilder sb = new StringBuilder();
        for(String s : aStr.split(",")){
            String aNum = toInteger(s);
            if(aNum == null) return null;
            if(sb.length() > 0) sb.append(",");
            sb.append(aNum);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
    
    /**
     * Like toInteger, but it accepts decimals through BigDecimal and prints without an exponent: "
     * 2.50" gives "2.50" and "1e2" gives "100". Non-numeric or empty input gives null.
     */
    private static String toNumber(String aStr){
        if(aStr == null) return null;
        try{
            return new BigDecimal(aStr.trim()).toPlainString();
        }catch(NumberFormatException e){
            return null;
        }
    }
    
    /**
     * Resolves PharmacyIDs into Pharmacy objects in master-list order. An input of only commas
     * splits into an empty array and is treated like -1, selecting every pharmacy. Each call
     * rereads both the parameter and the master list, so it reflects the current selection.
     */
    public static ArrayList<Pharmacy> getSelectedPharmacyList(Report aReport){
        String[] aPharmacyIDs = null;
        //a missing pharmacy param falls back to the only pharmacy with ID = -1
        try{
            aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
        }catch(Exception e){
            aPharmacyIDs = new String[] {"-1"};
        }
        if(aPharmacyIDs.length == 0) aPharmacyIDs = new String[] {"-1"};
        ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(),
                aPharmacyIDs);
        return aSelectedPharmacyList;
    }
    
    /**
     * Same resolution for a parameter chosen by name, used for the source and destination
     * selections of the transfer reports. A missing parameter, any read failure or the value -1
     * selects every pharmacy.
     */
    public static ArrayList<Pharmacy> getSelectedPharmacyList(Report aReport, String aParamName){
        String[] aPharmacyIDs = null;
        try{
            aPharmacyIDs = aReport.findParamByName(aParamName).getParamData().split(",");
        }catch(Exception e){
            aPharmacyIDs = new String[] {"-1"};
        }
        if(aPharmacyIDs.length == 0) aPharmacyIDs = new String[] {"-1"};
        ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(),
                aPharmacyIDs);
        return aSelectedPharmacyList;
    }
         
    /**
     * Rebuilds the display column list. General fields come first. Then, for each pharmacy in
     * master-list order that is selected, a copy of every object field is added, named with the
     * pharmacy ID appended and labelled with the pharmacy name. This pharmacy-major order is the
     * order in which the SQL generators write per-pharmacy columns: QLeft3, BuyValue3, SaleValue3,
     * QLeft5 and so on. Call it after the user's PharmacyIDs are set.
     */
    public static void populateDisplayFields(
            Report aReport)  
    {
        ArrayList<ReportField> aFields = aReport.getDisplayFields();
        // Clearing first makes the method repeatable; a second call replaces the columns instead
        // of appending them again.
        aFields.clear();
        aFields.addAll(aReport.getGeneralFields());
        
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        
        // Unlike getSelectedPharmacyList(Report), a missing parameter is caught here by a null
        // check. A report without PharmacyIDs gets -1 and so shows every pharmacy.
        ReportParameter aPhParam = aReport.findParamByName("PharmacyIDs");
        String[] aPharmacyIDs;
        //if no pharmacy param has been found then set the only pharmacy with ID = -1 
        if(aPhParam == null)
            aPharmacyIDs = new String[] {"-1"};
        else
            aPharmacyIDs = aPhParam.getParamData().split(",");
        if(aPharmacyIDs.length == 0) aPharmacyIDs = new String[] {"-1"};        
        int i = 0;
        ArrayList<Pharmacy> aPharmacyList = PharmacyController.getPharmacyList();
        ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(aPharmacyList, aPharmacyIDs);
        
        for(Pharmacy ph : aPharmacyList){
            i++;
            if(! isPharmacySelected(ph.getID(), aSelectedPharmacyList)) 
                continue;
            for(ReportField aObjectField : aObjectFields){
                // Each pharmacy column gets its own FooterField rather than sharing the
                // template's, because its cache is bound to one pharmacy ID; fields without a
                // footer keep null.
                FooterField aFooterField = null;
                if(aObjectField.hasFooterField()){
                    aFooterField = new FooterField(
                        aObjectField.getFooterField().getFunctionType(),
                        aObjectField.getFooterField().getLabel(),
                        null
                    );
                    // Only footers that calculate from other columns, such as the profit percent,
                    // have cache entries. Copying their names and calling prepareObjectFieldCache
                    // with the pharmacy ID ties the copy to that pharmacy.
                    if(aObjectField.getFooterField().getFieldCache().size() > 0){
                        for(ReportFieldCacheData rfcd : aObjectField.getFooterField().getFieldCache())
                            aFooterField.getFieldCache().add(new ReportFieldCacheData(
                                rfcd.getFieldName()));
                        if(aFooterField.getFieldCache() != null)
                            aFooterField.prepareObjectFieldCache(ph.getID());
                    }
                }
                // The copy keeps type, caption, functions and width, so every pharmacy's column is
                // shaped like the template; only the name, label and pharmacy ID differ.
                aFields.add(new ReportField(
                    aObjectField.getDataType(),
                    aObjectField.getDisplayName(),
                    aObjectField.getName()+ph.getID(),
                    true, ph.getName(), ph.getID(), 
                    aObjectField.getGroupAggregateFuncStr(), 
                    aObjectField.getObjectAgreggateFuncStr(), 
                    aObjectField.getWidth(),
                    aFooterField));
            }
        }
    }  
    
    /**
     * Builds the WHERE conditions shared by every per-pharmacy stock subquery. They are joined by
     * AND with no leading AND, which the caller adds, and other report types get an empty string.
     * ArticleID empty, GroupIDs "2,4", ProducerID "7" and DeliveryTypeID "1" give (a.GROUP_ID IN
     * (2,4)) AND (a.PRODUCER_ID IN (7)) AND (d.DEL_TYPE_ID IN (1, 3)).
     */
    public static String getInnerWhereClauseParamFilterStr(Report aReport){
        String aRes = "";
        if(aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES
        || aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS){
            String aArticleID = toInteger(aReport.findParamByName("ArticleID").getParamData());
            // ArticleID 0 and empty both mean no article. A non-numeric value becomes null through
            // toInteger and is skipped.
            if (aArticleID != null && !aArticleID.equals("") && !aArticleID.equals("0")) {
                aRes += " (a.`ID` = " + aArticleID + ") ";
            }            
            String aGroupIDs = toIntegerList(aReport.findParamByName("GroupIDs").getParamData());
            // Only the exact list -1 turns the group filter off here, and toIntegerList nulls the
            // whole list if any entry fails to parse.
            if(aGroupIDs != null && !aGroupIDs.equals("") && !aGroupIDs.equals("-1")){
                aRes += (aRes.length() != 0 ? " AND " : "");                
                aRes += " (a.`GROUP_ID` IN (" + aGroupIDs+ ")) ";
            }      
            String aProducerID = aReport.findParamByName("ProducerID").getParamData();
            // The producer is parsed as an int and applied only when positive, so -1, 0 and
            // unparsable values add no condition.
            if(aProducerID != null){
                int producerIdInt = -1;
                try{
                    producerIdInt = Integer.parseInt(aProducerID);
                }catch(Exception e){
                    producerIdInt = -1;
                }
                if(producerIdInt > 0){
                    aRes += aRes.length() != 0 ? " AND " : "";
                    aRes += " (a.`PRODUCER_ID` IN (" + producerIdInt + ")) ";
                }
            }
            String aDeliveryTypeID = toInteger(aReport.findParamByName("DeliveryTypeID").getParamData());
            // Key 0 means all types. Key 1 is widened to types 1 and 3, and any other key is used
            // alone.
            if (aDeliveryTypeID != null && !aDeliveryTypeID.equals("") && !aDeliveryTypeID.equals("0")) {
                aRes += (aRes.length() != 0 ? " AND " : "");                
                aRes += " (d.`DEL_TYPE_ID` IN (" 
                    + ((aDeliveryTypeID.equals("1"))?"1, 3":aDeliveryTypeID) + ")) ";
            }
        }        
        return aRes;
    } 
    
    /**
     * For the by-article stock report, a nonzero QntUnder keeps only articles whose quantity in
     * that pharmacy, in units over the atomic factor, is below it. QntUnder 5 keeps an article
     * with 3.5 left and drops one with 5. The parcel report always drops groups with nothing left.
     * The condition is evaluated inside each pharmacy's subquery, before the pharmacies are
     * merged.
     */
    public static String getInnerHavingClauseParamFilterStr(Report aReport){
        String aRes = "";
        if(aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES){
            String aQntUnder = toNumber(aReport.findParamByName("QntUnder").getParamData());
            if (aQntUnder != null && !aQntUnder.equals("") && !aQntUnder.equals("0")) {
                aRes += "Sum(di.quantity_left / m.factor) < " + aQntUnder;
            } 
        }
        if(aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS){
            aRes += "  sum(di.`QUANTITY_LEFT`) > 0";
        }
        return aRes;
    } 
      
    /**
     * Any -1 in the GroupIDs text, even next to other IDs, turns the filter off. Otherwise it
     * returns (field IN (ids)) with no leading AND, which callers prepend. GroupIDs "2,4" with
     * a.GROUP_ID gives (a.GROUP_ID IN (2,4)).
     */
    public static String getParamGroupIDsSqlFilter(Report aReport, String aFieldName){
        String aRes = "";
        String aGroupIDs = aReport.findParamByName("GroupIDs").getParamData();
        if(aGroupIDs.contains("-1")) aGroupIDs = "";
        aGroupIDs = toIntegerList(aGroupIDs);
        if(aGroupIDs != null && !aGroupIDs.equals("") && !aGroupIDs.equals("-1")){
            aRes += (aRes.length() != 0 ? " AND " : "");                
            aRes += " (" + aFieldName + " IN (" + aGroupIDs + ")) ";
        }
        return aRes;
    }
    
    /**
     * Same rule as getParamGroupIDsSqlFilter, applied to ProducerID, which the combo box sets to
     * one ID: any -1 turns it off, and otherwise it returns (field IN (id)).
     */
    public static String getParamProducerIDsSqlFilter(Report aReport, String aFieldName){
        String aRes = "";
        String aProducerIDs = aReport.findParamByName("ProducerID").getParamData();
        if(aProducerIDs.contains("-1")) aProducerIDs = "";
        aProducerIDs = toIntegerList(aProducerIDs);
        if(aProducerIDs != null && !aProducerIDs.equals("") && !aProducerIDs.equals("-1")){
            aRes += (aRes.length() != 0 ? " AND " : "");                
            aRes += " (" + aFieldName + " IN (" + aProducerIDs + ")) ";
        }
        return aRes;
    }
    
    /**
     * 0 and -1 both mean all types, and key 1 expands to 1, 3. There is no leading AND:
     * DELIVERY_TYPE_ID with key 2 gives (DELIVERY_TYPE_ID IN (2)).
     */
    public static String getParamDelTypeIDSqlFilter(Report aReport, String aFieldName){
        String aRes = "";
        String aDeliveryTypeID = toInteger(aReport.findParamByName("DeliveryTypeID").getParamData());
        if (aDeliveryTypeID != null && !aDeliveryTypeID.equals("") && !aDeliveryTypeID.equals("0") && !aDeliveryTypeID.equals("-1")) {
            aRes += " (" + aFieldName + " IN (" 
                + ((aDeliveryTypeID.equals("1"))?"1, 3":aDeliveryTypeID) + ")) ";
        }
        return aRes;
    }
    
    /**
     * Unlike the other filter builders, this one starts with AND itself, because
     * getDischargesStatsDataSet places it right after its date condition. 0 and -1 mean no filter,
     * and type 7 gives AND (field = 7).
     */
    public static String getParamInvCorTypeIDSqlFilter(Report aReport, String aFieldName){
        String aRes = "";
        String aInvCorTypeID = toInteger(aReport.findParamByName("InvCorTypeID").getParamData());
        if(aInvCorTypeID != null && !aInvCorTypeID.equals("") && !aInvCorTypeID.equals("0") && !aInvCorTypeID.equals("-1")){
            aRes += " AND ("+aFieldName+" = " + 
                    aInvCorTypeID + ") ";
        }
        return aRes;
    }
    
    /**
     * Both 0 and -1 mean no filter here.
     */
    public static String getParamSupplierIDSqlFilter(Report aReport, String aFieldName){
        // Returns (field = (id)) without a leading AND; callers add it.
        String aRes = "";
        String aSupplierID = toInteger(aReport.findParamByName("SupplierID").getParamData());
        if(aSupplierID != null && !aSupplierID.equals("") && !aSupplierID.equals("0") && !aSupplierID.equals("-1")){                
            aRes += " ("+aFieldName+" = (" + aSupplierID + ")) ";
        }
        return aRes;
    }
        
    /**
     * Builds the lower period bound as text for a quoted SQL literal. It starts with the converted
     * StartDate. When isDateTime is true and a StartTime parameter exists, the converted StartTime
     * is appended; when isDateTime is false, a fixed 00:00:00 is appended. With isDateTime true
     * but no StartTime parameter nothing is appended, so the bound is the bare date. A null
     * StartDate value leaves the date part empty.
     */
    public static String getParamStartDateSql(Report aReport, boolean isDateTime){
        String aRes = "";
        String aStartDate = aReport.findParamByName("StartDate").getParamData();
        if(aStartDate != null)
            aRes = DBAdapter.convertParamDateToSqlFormattedDate(aStartDate);
        if(isDateTime){
            ReportParameter aParam = aReport.findParamByName("StartTime");
            if (aParam != null) {
                String aStartTime = aParam.getParamData();
                aRes += " " + DBAdapter.convertParamTimeToSqlFormattedTime(aStartTime);
            }
        }
        else
            aRes += " 00:00:00";
        return aRes;
    }
            
    /**
     * Mirror of getParamStartDateSql for the upper bound: EndTime when isDateTime is true and
     * present, otherwise 23:59:59. A date-only period then covers the whole last day when used
     * with BETWEEN or <=.
     */
    public static String getParamEndDateSql(Report aReport, boolean isDateTime){
        String aRes = "";
        String aEndDate = aReport.findParamByName("EndDate").getParamData();
        if(aEndDate != null)
            aRes = DBAdapter.convertParamDateToSqlFormattedDate(aEndDate);
        if(isDateTime){
            ReportParameter aParam = aReport.findParamByName("EndTime");
            if (aParam != null) {
                 String aEndTime = aParam.getParamData();
                aRes += " " + DBAdapter.convertParamTimeToSqlFormattedTime(aEndTime);
            }
        }
        else
            aRes += " 23:59:59";
        return aRes;
    }
            
    /**
     * Converts one date parameter, chosen by name, with no time part. It is used for ExpiryDate,
     * which the expiring-articles query compares with < as a bare date.
     */
    public static String getParamFieldDateSql(Report aReport, String aParamName){
        String aRes = "";
        String aStrDate = aReport.findParamByName(aParamName).getParamData();
        if(aStrDate != null)
            aRes = DBAdapter.convertParamDateToSqlFormattedDate(aStrDate);
        return aRes;
    }
        
    /**
     * Applies the AppUserID filter to one pharmacy only. The value "12,3" adds and (s.user_id =
     * 12) when aPharmID is 3 and nothing for any other pharmacy, so other pharmacies' subqueries
     * stay unrestricted. The default -1 has one part and adds nothing. The text starts with and,
     * for appending after an earlier condition.
     */
    public static String getUserIdSqlFilter(Report aReport, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] aUserIDParts = aUserIDParam.split(",");
        if((aUserIDParts.length == 2) && (aUserIDParts[1].trim().equals(aPharmID+"")) && toInteger(aUserIDParts[0]) != null){
            aRes += " and (s.`user_id` = " + toInteger(aUserIDParts[0]) + ") ";
        }
        return aRes;
    }
	
	/**
	 * Same rule as getUserIdSqlFilter but against si.user_id. It fills the %9 slot of the
	 * realisation templates, the correction branch, where the user is taken from the sale item.
	 */
	public static String getUserIdForSaleCorSqlFilter(Report aReport, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] aUserIDParts = aUserIDParam.split(",");
        if((aUserIDParts.length == 2) && (aUserIDParts[1].trim().equals(aPharmID+"")) && toInteger(aUserIDParts[0]) != null){
            aRes += " and (si.`user_id` = " + toInteger(aUserIDParts[0]) + ") ";
        }
        return aRes;
    }
        
    /**
     * Same rule with the table alias supplied by the caller; getDischargesStatsDataSet passes ic,
     * so the user is the one on the inventory correction.
     */
    public static String getUserIdSqlFilterPrefix(Report aReport, String aPrefix, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] aUserIDParts = aUserIDParam.split(",");
        if((aUserIDParts.length == 2) && (aUserIDParts[1].trim().equals(aPharmID+"")) && toInteger(aUserIDParts[0]) != null){
            aRes += " and (" + aPrefix + ".`user_id` = " + toInteger(aUserIDParts[0]) + ") ";
        }
        return aRes;
    }
        
    /**
     * Reads DeliveryTypeID as a sale type ID. 0 adds nothing; any other integer becomes and
     * (s.sale_type_id = N), without the 1-to-1,3 widening of getParamDelTypeIDSqlFilter; a
     * non-numeric value adds nothing.
     */
    public static String getSaleTypeSqlFilter(Report aReport){
        String aRes = "";
        String aSaleType = toInteger(aReport.findParamByName("DeliveryTypeID").getParamData());
        if(aSaleType != null && !aSaleType.equals("0")){
            aRes += " and (s.sale_type_id = " + aSaleType + ")";
        }
        return aRes;
    }
             
    /**
     * Parses ArticleID as an int without trimming. On success it returns and (field = id) with a
     * leading and; otherwise it returns an empty string, so the empty default or unparsable input
     * means all articles. Article 42 with a.id gives and (a.id = 42).
     */
    public static String getArticleIdSqlFilter(Report aReport, String aAliasAndField){
        String aRes = "";
        String aArticleIDParam = aReport.findParamByName("ArticleID").getParamData();
        if (aArticleIDParam!= null && !aArticleIDParam.equals("")) {
            try {
                aRes = "" + Integer.parseInt(aArticleIDParam);
                aRes = String.format(" and (%1$s = %2$s) ", aAliasAndField, aRes);
            } catch (Exception e) {
                aRes = "";
            }
        }
        return aRes;
    }
    
    /**
     * Produces the %8 columns of a template branch. For every selected pharmacy except the one at
     * aCurrentObjectIndex, it writes the type default of each object field aliased with that
     * pharmacy's ID, plus zero SaleValueNoVAT and SupplierValueNoVAT for the realisation reports.
     * The index is 1-based: the caller's loop counter plus one, over the same list. This gives
     * every UNION ALL branch the same column list.
     */
    public static String getObjectFieldsOfOtherObjects(int aCurrentObjectIndex, Report aReport, ArrayList<Pharmacy> aSelPharmacyList){
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i <= aSelPharmacyList.size(); i++){
            if(i == aCurrentObjectIndex) continue;
            // The leading comma is written once, before the first column, because the templates
            // put %8 right after their last own column with no comma. With a single selected
            // pharmacy nothing is written at all.
            if(sb.length() == 0) sb.append(", \n");
            
            for(ReportField aReportField : aReport.getObjectFields()){
                sb.append(aReportField.getDataTypeDefValue() + 
                    " as " + aReportField.getName() +
                    aSelPharmacyList.get(i-1).getID());
                sb.append(", \n");
            }
            if(aReport.getReportType() == ReportType.REAL_BY_DAYS
            || aReport.getReportType() == ReportType.REAL_BY_ARTICLES){
                sb.append(String.format("0.00 as SaleValueNoVAT%1$d, \n", aSelPharmacyList.get(i-1).getID()));
                sb.append(String.format("0.00 as SupplierValueNoVAT%1$d, \n", aSelPharmacyList.get(i-1).getID()));
            }
        }
        //drop the trailing comma
        if(sb.length() > 0)
            if(sb.charAt(sb.length() - 3) == ',')
                sb.deleteCharAt(sb.length() - 3);
        return sb.toString();
    }
    
    /**
     * Writes the total columns for the stock and sale-statistics outer queries as sums over the
     * selected pharmacies' columns. With pharmacies 3 and 5 the first total is (sum(sp.QLeft3) +
     * sum(sp.QLeft5)) as TotalQLeft. The text opens with a comma because the caller has already
     * removed the trailing comma of the pharmacy columns, and the last total has none because FROM
     * follows. Other report types get an empty string.
     */
    public static String getTotalColsSQL(Report aReport){
        StringBuilder sb = new StringBuilder();
        getSelectedPharmacyList(aReport).size();
        if (aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES
        || aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS) {
            String aTempStr = ", \n (";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.QLeft"+ph.getID()+")" + " + ";
            // Cuts the final " + ", three characters, left behind by the loop.
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalQLeft, \n";
            sb.append(aTempStr);

            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.BuyValue"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalBuyValue, \n";
            sb.append(aTempStr);

            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SaleValue"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSaleValue \n";
            sb.append(aTempStr);
        }
        if (aReport.getReportType() == ReportType.SALE_STAT_BY_ARTICLES
       || aReport.getReportType() == ReportType.SALE_STAT_BY_ARTICLES) {
            // Six totals matching loadSaleStatByArticlesTotalFields; ProfitPercent has no total.
            String aTempStr = ", \n (";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SoldQuantity"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSoldQuantity, \n";
            sb.append(aTempStr);
            
            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SupplierValueNoVat"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSupplierValueNoVat, \n";
            sb.append(aTempStr);
            
            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SupplierValue"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSupplierValue, \n";
            sb.append(aTempStr);

            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SaleValueNoVat"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSaleValueNoVAT, \n";
            sb.append(aTempStr);

            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.SaleValue"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalSaleValue, \n";
            sb.append(aTempStr);
            
            aTempStr = "(";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.ProfitValue"+ph.getID()+")" + " + ";
            aTempStr = aTempStr.substring(0, aTempStr.length() - 3);
            aTempStr += ") as TotalProfitValue \n";
            sb.append(aTempStr);
        }
        return sb.toString();
    }       
    

    /**
     * Генерация SQL запроса для отчёта "Наличие"
     */
    public static void generateAvailableQuantitiesSql(Report aReport, StringBuilder sb) {
        // Appends a three-part query to sb. The outer select groups on the general field names.
        // The derived table sp is a UNION ALL of one subquery per selected pharmacy. Totals and
        // ORDER BY follow. Each subquery computes only its own pharmacy's columns and fills the
        // others with type defaults, so the outer sums lay the pharmacies side by side: pharmacy
        // 3's branch yields its own QLeft3 and a default for QLeft5.
        String[] aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
        if (aPharmacyIDs.length == 0) {
            aPharmacyIDs = new String[]{"-1"};
        }
                
        sb.append("select \n");
        int aCount = 0;
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            aCount++;
            // A comma follows each general field except the last one when there are no object
            // fields; aCount is incremented first, so its > 0 test always holds.
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
        }  
        int aObjCount = 0; 
        ArrayList<Pharmacy> aPharmacyList = PharmacyController.getPharmacyList();
        int aAllFieldsCount = aPharmacyList.size() + getSelectedPharmacyList(aPharmacyList, aPharmacyIDs).size() * aReport.getObjectFields().size() - 1;
        ReportField aObjField;
        ArrayList<ReportField> aGrField = new ArrayList<>();
        for(Pharmacy ph : aPharmacyList){aObjCount++;
            // Pharmacies are visited in master-list order, and a pharmacy is admitted if the whole
            // selection is -1 or its ID is listed. Every column line ends with ", \n", which is
            // why the check below finds the last comma three characters from the end.
            if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
               for(int i = 0; i < aReport.getObjectFields().size(); i++){
                   aCount++;
                    aObjField = aReport.getObjectFields().get(i);
                    // Outer column for pharmacy ph: the field's group function wrapped around
                    // sp.<name><id> and aliased to the same name, for example sum(sp.QLeft3)
                    // QLeft3. A field with an empty group function is copied unwrapped.
                    sb.append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr() + "(").append("sp.").append(aObjField.getName()).append(ph.getID()).append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")").append(" ").append(aObjField.getName()).append(ph.getID()).append(",").append(" \n");
                }
            }
        }
        // Drops the comma after the last pharmacy column; getTotalColsSQL then supplies its own
        // leading comma, or nothing, before FROM.
        if(sb.charAt(sb.length() - 3) == ','){
            sb.deleteCharAt(sb.length() - 3);
        }
        
        sb.append(getTotalColsSQL(aReport));
      
        
        sb.append("from ");
        sb.append("( \n");
        
        // Внутрений union
        int aInnerCount = 0;
        // One UNION ALL branch per selected pharmacy, with the separator written before every
        // branch except the first.
        for(Pharmacy innerPh : getSelectedPharmacyList(aPharmacyList, aPharmacyIDs)){
            if(aInnerCount > 0){
                sb.append(" \n");
                sb.append("union all ");
                sb.append(" \n");
            }
            aCount = 0;
            sb.append("select \n");
            for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
                aCount++;
                // In the inner query the general field's seventh argument is the SQL expression,
                // aliased to the field name so that the outer sp.<name> references resolve.
                sb.append(aReport.getGeneralFields().get(i).getGroupAggregateFuncStr()).append(" as ").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
            }  
            aObjCount = 0;
            for(Pharmacy ph : aPharmacyList){aObjCount++;
                if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
                    for(int i = 0; i < aReport.getObjectFields().size(); i++){
                        aCount++;
                        aObjField = aReport.getObjectFields().get(i);
                        // The branch's own pharmacy gets the object field's aggregate expression,
                        // and every other pharmacy gets getDataTypeDefValue. This keeps the column
                        // list identical across branches, as UNION ALL requires.
                        sb.append((ph.getID() == innerPh.getID() ? aObjField.getObjectAgreggateFuncStr() : aObjField.getDataTypeDefValue())).append(" as ").append(aObjField.getName()).append(ph.getID());

                        sb.append(", \n");
                    }
                }
            }
            if(sb.charAt(sb.length() - 3) == ','){
                sb.deleteCharAt(sb.length() - 3);
            }
            
            // The stored join list follows a bare FROM; the WHERE below refers to its di alias.
            sb.append(" from ").append(aReport.getSqlFromClause()).append(" \n");

            // Rows are limited to this pharmacy's delivery items with stock left, so both stock
            // reports leave sold-out items out before any HAVING.
            sb.append("where (di.`PHARM_ID` = ").append(innerPh.getID()).append(") and (di.`QUANTITY_LEFT` > 0) \n");
            
             // Фильтр запроса
            String aWhereClauseFromParams = getInnerWhereClauseParamFilterStr(aReport);
            // The parameter filters are the same for every pharmacy; they are rebuilt per branch
            // with the same result.
            if(!aWhereClauseFromParams.equals("")){
                sb.append(" and ").append(aWhereClauseFromParams).append(" \n");
            }
            
            // Группировка по полям запроса
            if(aReport.getGeneralFieldsCount() > 0){
                // Groups by each general expression and then by the pharmacy column from
                // setGroupPharmacyFieldName. Since the list always ends with that column, the
                // comma after each general expression never dangles.
                sb.append("group by \n");
                for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
                    sb.append(aReport.getGeneralFields().get(i).getGroupAggregateFuncStr());
                    sb.append(", \n");
                }
                sb.append(aReport.getGroupPharmacyFieldName()).append("\n");
            }
            
            // Having
            String aHavingClauseFromParams = getInnerHavingClauseParamFilterStr(aReport);
            if(!aHavingClauseFromParams.equals("")){
                sb.append("having ").append(aHavingClauseFromParams).append(" \n");
            }
            aInnerCount++;
        }
        // The outer query groups by the general names again, merging the per-pharmacy branches
        // into one row per article or parcel.
        sb.append(") sp \n");
        
        // Конец внутрейнего union
        
        // Группировка
        if(aReport.getGeneralFieldsCount() > 0){
            sb.append("group by ");
        }
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName());
            sb.append(i < aReport.getGeneralFieldsCount() - 1 ? "," : "").append(" \n");
        }
        // Конец группировки
        
        // Сортировка
        if(aReport.getSortFields().size() > 0){
            // getOrderBySql returns an empty string when the saved choice can't be resolved,
            // leaving the query unsorted.
            sb.append(getOrderBySql(aReport));
        }
        // Конец сортировки
    }
    
    /**
     * Проверка что указанная подразделение входит в список выбранных подразделений
     */
    private static Boolean isPharmacySelected(Report aReport, int aPharmID){
        // Rereads the current PharmacyIDs through getSelectedPharmacyList and stops at the first
        // matching ID. getOrderBySql uses it to avoid sorting on a pharmacy column that the
        // current query doesn't have.
        Boolean aRes = false;
        for(Pharmacy ph : getSelectedPharmacyList(aReport)){
            aRes = ph.getID() == aPharmID;
            if(aRes) break;
        }
        
        return aRes;
    }
    
    /**
     * Получение сортировки
     */
    private static String getOrderBySql(Report aReport){
        // Turns the SortPrm signature into an ORDER BY clause. Object-field options get the
        // pharmacy ID appended and fall back to the first sort option when that pharmacy is not
        // selected. QLeft for pharmacy 5, DESC, gives order by QLeft5 DESC. A lookup that yields
        // null returns an empty string, and so does any exception, such as a missing SortPrm
        // parameter.
        String aRes = "";
        try{
            SortField aSortField = aReport.findSortFieldBySignature(aReport.findParamByName("SortPrm").getParamData());
            if(aSortField != null){
                if(aSortField.getFieldType() == FieldType.OBJECT_FIELD){
                    if(!isPharmacySelected(aReport, aSortField.getPharmId())){
                        aSortField = aReport.getSortFields().get(0);
                    }
                }
                aRes = String.format(" order by %1$s %2$s \n", (aSortField.getName() + (aSortField.getFieldType() == FieldType.OBJECT_FIELD ? aSortField.getPharmId() : "")), aSortField.getSortType() == SortType.ASC ? "ASC" : "DESC");
            }
        } catch(Exception e){
            aRes = "";
        }
        return aRes;
    }
    
    /**
     * Генерация SQL для отчёта "Продажи по товарам"
     */
    public static void generateSaleStatByArticlesSql(Report aReport, StringBuilder sb) {
        // Three levels for the sale statistics. The outer select runs over sp. Per pharmacy, a
        // middle select sums the template's columns grouped by article. Inside it, the formatted
        // template spr1 unites that pharmacy's sales and sale corrections. Totals from
        // getTotalColsSQL join the outer select, and the outer GROUP BY merges the middle rows of
        // all pharmacies into one row per article.
        String[] aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
        if (aPharmacyIDs.length == 0) {
            aPharmacyIDs = new String[]{"-1"};
        }
                
        sb.append("select \n");
        int aCount = 0;
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            aCount++;
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
        }       
        
        int aObjCount = 0; 
        ArrayList<Pharmacy> aPharmacyList = PharmacyController.getPharmacyList();
        int aAllFieldsCount = aPharmacyList.size() + getSelectedPharmacyList(aPharmacyList, aPharmacyIDs).size() * aReport.getObjectFields().size() - 1;
        ReportField aObjField;
        for(Pharmacy ph : aPharmacyList){aObjCount++;
            if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
               for(int i = 0; i < aReport.getObjectFields().size(); i++){
                   aCount++;
                    aObjField = aReport.getObjectFields().get(i);
                    sb.append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr() + "(").append("sp.").append(aObjField.getName()).append(ph.getID()).append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")").append(" ").append(aObjField.getName()).append(ph.getID()).append(",").append(" \n");
                }
            }
        }
        if(sb.charAt(sb.length() - 3) == ','){
            sb.deleteCharAt(sb.length() - 3);
        }

        // Unlike the realisation reports, this one appends totals right after the outer pharmacy
        // columns, whose trailing comma was removed just above.
        sb.append(getTotalColsSQL(aReport));
        
        // Внутренний from
        sb.append("from ");
        sb.append("( \n");
        
        // Внутренний union
        int aInnerCount = 0;
        
        // The selection is resolved once and reused, so the aInnerCount + 1 index passed to
        // getObjectFieldsOfOtherObjects refers to the same list this loop iterates.
        ArrayList<Pharmacy> aSelPharmacyList = getSelectedPharmacyList(aPharmacyList, aPharmacyIDs);
        
        for(Pharmacy innerPh : aSelPharmacyList){
            if(aInnerCount > 0){
                sb.append(" \n");
                sb.append("union all \n");
                sb.append(" \n");
            }
            sb.append("select \n");
            
            aCount = 0;
            for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
               aCount++;
                // The middle select reads the template's columns under the spr1 alias, so general
                // field names must be aliases that the template defines.
                sb.append("spr1.").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
            }

            aObjCount = 0;
            for(Pharmacy ph : aPharmacyList){aObjCount++;
                if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
                    for(int i = 0; i < aReport.getObjectFields().size(); i++){
                        aCount++;
                        aObjField = aReport.getObjectFields().get(i);
                        // Middle aggregation sums each pharmacy column across the template's sales
                        // and correction rows for an article, for example sum(spr1.SaleValue3)
                        // SaleValue3.
                        sb.append((aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr() + "(")).append("spr1.").append(aObjField.getName()).append(ph.getID()).append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")").append(" ").append(aObjField.getName()).append(ph.getID()).append(",").append(" \n");
                    }
                }
            }
            if(sb.charAt(sb.length() - 3) == ','){
                sb.deleteCharAt(sb.length() - 3);
            }
            
            sb.append("from ");
            sb.append("( \n");

            // Генерируем и добавляем вложенный из
            String aGroupIDsSqlFilter = getParamGroupIDsSqlFilter(aReport, "a.`GROUP_ID`");
            if(!aGroupIDsSqlFilter.equals("")){
                aGroupIDsSqlFilter = " AND " + aGroupIDsSqlFilter;
            }
            String aProducerIDsSqlFilter = getParamProducerIDsSqlFilter(aReport, "a.`PRODUCER_ID`");
            if(!aProducerIDsSqlFilter.equals("")){
                aProducerIDsSqlFilter = " AND " + aProducerIDsSqlFilter;
            }
            // Argument order must follow the template's positional placeholders: %1 group, %2
            // start, %3 end, %4 user, %5 sale type, %6 and %7 pharmacy ID, %8 other pharmacies'
            // columns, %9 article, %10 producer. Both bounds are taken with times, so StartTime
            // and EndTime apply.
            Object[] aFromClauseArgs = {
                            aGroupIDsSqlFilter, 
                            getParamStartDateSql(aReport, true), 
                            getParamEndDateSql(aReport, true), 
                            getUserIdSqlFilter(aReport, innerPh.getID()), 
                            getSaleTypeSqlFilter(aReport), 
                            String.valueOf(innerPh.getID()), String.valueOf(innerPh.getID()), 
                            getObjectFieldsOfOtherObjects(aInnerCount + 1, aReport, aSelPharmacyList),
                            getArticleIdSqlFilter(aReport, "a.`id`"),
                            aProducerIDsSqlFilter
                        };

            // String.format treats every % in the template as a placeholder, so a literal percent
            // sign added to these templates must be written as %%.
            sb.append(String.format(aReport.getSqlFromClause(), aFromClauseArgs)).append("\n");
 
            // Конец генерации и добавления вложенного из
            
            sb.append(") spr1 \n");
            
            // Группировка
            if(aReport.getGeneralFieldsCount() > 0){
                sb.append("group by ");
            }
            // The middle GROUP BY uses the general names, which resolve to the template's aliases,
            // collapsing sales and correction rows per article.
            for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
                sb.append("spr1.").append(aReport.getGeneralFields().get(i).getName());
                sb.append(i < aReport.getGeneralFieldsCount() - 1 ? "," : "").append(" \n");
            }
            // Конец группировки
            
            aInnerCount++;
        }
        sb.append(") sp \n");
        // Конец внутреннего from
        
        // Группировка
        if(aReport.getGeneralFieldsCount() > 0){
            sb.append("group by ");
        }
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName());
            sb.append(i < aReport.getGeneralFieldsCount() - 1 ? "," : "").append(" \n");
        }
        // Конец группировки

        // Сортировка
        if(aReport.getSortFields().size() > 0){
            sb.append(getOrderBySql(aReport));
        }
        // Конец сортировки
    }

    /**
     * Метод генерации SQL кода для отчёта "Реализация по дням"
     */
    public static void generateRealByDaysSql(Report aReport, StringBuilder sb) {
        // Same three-level shape as the sale statistics, without totals. Besides the object
        // fields, each pharmacy also gets SaleValueNoVAT<id> and SupplierValueNoVAT<id> columns at
        // every level, which the ProfitPercent footer reads through its field cache.
        String[] aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
        if (aPharmacyIDs.length == 0) {
            aPharmacyIDs = new String[]{"-1"};
        }
                
        sb.append("select \n");
        int aCount = 0;
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            aCount++;
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
        }      
        
        int aObjCount = 0; 
        ArrayList<Pharmacy> aPharmacyList = PharmacyController.getPharmacyList();
        // Both lists here are the full master list; the if below filters it by the selection, so
        // the outer columns still appear only for selected pharmacies, in master-list order.
        ArrayList<Pharmacy> aSelectedPharmacyList = PharmacyController.getPharmacyList();
        int aAllFieldsCount = aSelectedPharmacyList.size() + getSelectedPharmacyList(aPharmacyList, aPharmacyIDs).size() * aReport.getObjectFields().size() - 1;
        ReportField aObjField;
        for(Pharmacy ph : aSelectedPharmacyList){aObjCount++;
            if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
               for(int i = 0; i < aReport.getObjectFields().size(); i++){
                   aCount++;
                    aObjField = aReport.getObjectFields().get(i);
                    sb.append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr() + "(").append("sp.").append(aObjField.getName()).append(ph.getID()).append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")").append(" ").append(aObjField.getName()).append(ph.getID()).append(",").append(" \n");
                }
                // Extra per-pharmacy net sale and cost columns outside the object field list,
                // written after the object fields and ending with the same ", \n" pattern.
                sb.append(String.format("sum(sp.SaleValueNoVAT%1$d) SaleValueNoVAT%1$d, \n", ph.getID()));
                sb.append(String.format("sum(sp.SupplierValueNoVAT%1$d) SupplierValueNoVAT%1$d, \n", ph.getID()));
            }
        }
        if(sb.charAt(sb.length() - 3) == ','){
            sb.deleteCharAt(sb.length() - 3);
        }

        
        // Внутренний from
        sb.append("from ");
        sb.append("( \n");
        
        // Внутренний union
        int aInnerCount = 0;
        // The actual selection is resolved here for the UNION ALL loop and for the index passed to
        // getObjectFieldsOfOtherObjects.
        ArrayList<Pharmacy> aSelPharmacyList = getSelectedPharmacyList(aPharmacyList, aPharmacyIDs);
        
        for(Pharmacy innerPh : aSelPharmacyList){
            if(aInnerCount > 0){
                sb.append(" \n");
                sb.append("union all \n");
                sb.append(" \n");
            }
            sb.append("select \n");
            
            aCount = 0;
            for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
               aCount++;
                sb.append("spr1.").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
            }

            aObjCount = 0;
            for(Pharmacy ph : aSelectedPharmacyList){aObjCount++;
                if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
                    for(int i = 0; i < aReport.getObjectFields().size(); i++){
                        aCount++;
                        aObjField = aReport.getObjectFields().get(i);
                        sb.append((aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr() + "(")).append("spr1.").append(aObjField.getName()).append(ph.getID()).append(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")").append(" ").append(aObjField.getName()).append(ph.getID()).append(",").append(" \n");
                    }
                    
                    sb.append(String.format("sum(spr1.SaleValueNoVAT%1$d) SaleValueNoVAT%1$d, \n", ph.getID()));
                    sb.append(String.format("sum(spr1.SupplierValueNoVAT%1$d) SupplierValueNoVAT%1$d, \n", ph.getID()));
                }
            }
            if(sb.charAt(sb.length() - 3) == ','){
                sb.deleteCharAt(sb.length() - 3);
            }
            
            sb.append("from ");
            sb.append("( \n");

            // Генерируем и добавляем вложенный из
            String aGroupIDsSqlFilter = getParamGroupIDsSqlFilter(aReport, "a.`GROUP_ID`");
            if(!aGroupIDsSqlFilter.equals("")){
                aGroupIDsSqlFilter = " AND " + aGroupIDsSqlFilter;
            }
            String aProducerIDsSqlFilter = getParamProducerIDsSqlFilter(aReport, "a.`PRODUCER_ID`");
            if(!aProducerIDsSqlFilter.equals("")){
                aProducerIDsSqlFilter = " AND " + aProducerIDsSqlFilter;
            }
            // The day template takes eleven arguments. Compared with the sale statistics, %9 is
            // now the correction-branch user filter from getUserIdForSaleCorSqlFilter, and the
            // article and producer filters move to %10 and %11.
            Object[] aFromClauseArgs = {
                            aGroupIDsSqlFilter, 
                            getParamStartDateSql(aReport, true), 
                            getParamEndDateSql(aReport, true), 
                            getUserIdSqlFilter(aReport, innerPh.getID()), 
                            getSaleTypeSqlFilter(aReport), 
                            String.valueOf(innerPh.getID()), String.valueOf(innerPh.getID()), 
                            getObjectFieldsOfOtherObjects(aInnerCount + 1, aReport, aSelPharmacyList),
                            getUserIdForSaleCorSqlFilter(aReport, innerPh.getID()),
                            getArticleIdSqlFilter(aReport, "a.`id`"),
                            aProducerIDsSqlFilter
                        };

            sb.append(String.format(aReport.getSqlFromClause(), aFromClauseArgs)).append("\n");
 
            // Конец генерации и добавления вложенного из
            
            sb.append(") spr1 \n");
            
            // Группировка
            if(aReport.getGeneralFieldsCount() > 0){
                sb.append("group by ");
            }
            for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
                sb.append("spr1.").append(aReport.getGeneralFields().get(i).getName());
                sb.append(i < aReport.getGeneralFieldsCount() - 1 ? "," : "").append(" \n");
            }
            // Конец группировки
            
            aInnerCount++;
        }
        // Closes the union of pharmacy branches; the outer GROUP BY on Sale_Date then gives one
        // row per day across all pharmacies.
        sb.append(") sp \n");
        // Конец внутреннего from
        
        // Группировка
        if(aReport.getGeneralFieldsCount() > 0){
            sb.append("group by ");
        }
        for(int i = 0; i < aReport.getGeneralFieldsCount(); i++){
            sb.append("sp.").append(aReport.getGeneralFields().get(i).getName());
            sb.append(i < aReport.getGeneralFieldsCount() - 1 ? "," : "").append(" \n");
        }
        // Конец группировки

        // Сортировка
        if(aReport.getSortFields().size() > 0){
            sb.append(getOrderBySql(aReport));
        }
        // Конец сортировки 
   }
  

	/**
	 * Article-level realisation query with the same structure as generateRealByDaysSql. Here the
	 * outer column loop walks the already filtered selection, so its selection test always holds,
	 * while the middle loop walks the master list and filters with the same test.
	 */
	public static void generateRealByArticlesSql(Report aReport, StringBuilder sb) {
		String[] aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
		if (aPharmacyIDs.length == 0) aPharmacyIDs = new String[]{"-1"};
		sb.append("select ");
		sb.append("\n");
		int aCount = 0;
		for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
			aCount++;
			sb.append("sp."+aReport.getGeneralFields().get(i).getName()+(aCount > 0 & (i < aReport.getGeneralFieldsCount() - 1 || aReport.getObjectFields().size() > 0) ? ", " : "")+"\n");
		}
		int aObjCount = 0;
		ArrayList<Pharmacy> aPharmacyList = PharmacyController.getPharmacyList();
		ArrayList<Pharmacy> aSelectedPharmacyList = ReportController.getSelectedPharmacyList(aPharmacyList, aPharmacyIDs);
		int aAllFieldsCount = aSelectedPharmacyList.size() + ReportController.getSelectedPharmacyList(aPharmacyList, aPharmacyIDs).size() * aReport.getObjectFields().size() - 1;
		for (Pharmacy ph : aSelectedPharmacyList) {
			aObjCount++;
			if ((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || ReportController.isPartOfAnArray(ph.getID(), aPharmacyIDs)) {
				for(int i = 0; i < aReport.getObjectFields().size(); i++) {
					aCount++;
					ReportField aObjField = aReport.getObjectFields().get(i);
					sb.append((aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr()+"(")+"sp."+aObjField.getName()+ph.getID()+(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")")+" "+aObjField.getName()+ph.getID()+","+" \n");
				}
				sb.append(String.format("sum(sp.SaleValueNoVAT%1$d) SaleValueNoVAT%1$d, \n", ph.getID()));
				sb.append(String.format("sum(sp.SupplierValueNoVAT%1$d) SupplierValueNoVAT%1$d, \n", ph.getID()));
			}
		}
		// drop the trailing comma after the last select column
		if (sb.charAt(sb.length() - 3) == ',') sb.deleteCharAt(sb.length() - 3);
		// No totals follow, so FROM comes straight after the last pharmacy column.
		sb.append("from ");
		sb.append("( \n");
		int aInnerCount = 0;
		ArrayList<Pharmacy> aSelPharmacyList = ReportController.getSelectedPharmacyList(aPharmacyList, aPharmacyIDs);
		for (Pharmacy innerPh : aSelPharmacyList) {
			if (aInnerCount > 0) {
				sb.append(" \n");
				sb.append("union all \n");
				sb.append(" \n");
			}
			sb.append("select ");
			sb.append("\n");
			aCount = 0;
			for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
				aCount++;
				sb.append("spr1."+aReport.getGeneralFields().get(i).getName()+(aCount > 0 & (i < aReport.getGeneralFieldsCount() - 1 || aReport.getObjectFields().size() > 0) ? ", " : "")+"\n");
			}
			aObjCount = 0;
			for (Pharmacy ph : aPharmacyList) {
				aObjCount++;
				if ((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || ReportController.isPartOfAnArray(ph.getID(), aPharmacyIDs)) {
					for(int i = 0; i < aReport.getObjectFields().size(); i++) {
						aCount++;
						ReportField aObjField = aReport.getObjectFields().get(i);
						sb.append((aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr()+"(")+"spr1."+aObjField.getName()+ph.getID()+(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")")+" "+aObjField.getName()+ph.getID()+","+" \n");
					}
					sb.append(String.format("sum(spr1.SaleValueNoVAT%1$d) SaleValueNoVAT%1$d, \n", ph.getID()));
					sb.append(String.format("sum(spr1.SupplierValueNoVAT%1$d) SupplierValueNoVAT%1$d, \n", ph.getID()));
				}
			}
			if (sb.charAt(sb.length() - 3) == ',') sb.deleteCharAt(sb.length() - 3);
			sb.append("from ");
			sb.append("( \n");
			String aGroupIDsSqlFilter = ReportController.getParamGroupIDsSqlFilter(aReport, "a.`GROUP_ID`");
			if (!aGroupIDsSqlFilter.equals("")) aGroupIDsSqlFilter = " AND "+aGroupIDsSqlFilter;
			String aProducerIDsSqlFilter = ReportController.getParamProducerIDsSqlFilter(aReport, "a.`PRODUCER_ID`");
			if (!aProducerIDsSqlFilter.equals("")) aProducerIDsSqlFilter = " AND "+aProducerIDsSqlFilter;
			// Same eleven positional arguments as the day report, since both templates share the
			// placeholder layout.
			Object[] aFromClauseArgs = {
				aGroupIDsSqlFilter,
				ReportController.getParamStartDateSql(aReport, true),
				ReportController.getParamEndDateSql(aReport, true),
				ReportController.getUserIdSqlFilter(aReport, innerPh.getID()),
				ReportController.getSaleTypeSqlFilter(aReport),
				""+innerPh.getID(),
				""+innerPh.getID(),
				ReportController.getObjectFieldsOfOtherObjects(aInnerCount + 1, aReport, aSelPharmacyList),
				ReportController.getUserIdForSaleCorSqlFilter(aReport, innerPh.getID()),
				ReportController.getArticleIdSqlFilter(aReport, "a.`id`"),
				aProducerIDsSqlFilter
			};
			sb.append(String.format(aReport.getSqlFromClause(), aFromClauseArgs)+"\n");
			sb.append(") spr1 \n");
			// The middle GROUP BY uses all five general names, so each pharmacy contributes one
			// row per article, code, name, measure name and factor.
			if (aReport.getGeneralFieldsCount() > 0) sb.append("group by ");
			for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
				sb.append("spr1."+aReport.getGeneralFields().get(i).getName());
				sb.append((i < aReport.getGeneralFieldsCount() - 1 ? "," : "")+" \n");
			}
			aInnerCount ++;
		}
		sb.append(") sp \n");
		if (aReport.getGeneralFieldsCount() > 0) sb.append("group by ");
		for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
			sb.append("sp."+aReport.getGeneralFields().get(i).getName());
			sb.append((i < aReport.getGeneralFieldsCount() - 1 ? "," : "")+" \n");
		}
		if (aReport.getSortFields().size() > 0) sb.append(ReportController.getOrderBySql(aReport));
	}
	/**
	 * A single query over the central transfer tables with no per-pharmacy pivot. It applies the
	 * period on TRANSFER_DATE with whole-day bounds, then optional AND conditions on the source
	 * delivery type and on the source and destination pharmacies, then ORDER BY. With the default
	 * -1 each pharmacy list holds every pharmacy, so the IN conditions are written whenever any
	 * pharmacy exists.
	 */
	public static void generateTransferTotalsSql(Report aReport, StringBuilder sb) {
		String aSQL = "select \n"+
			"  tc.TRANSFER_DATE TransferDate, \n"+
			"  ndt.NAME DelTypeName, \n"+
			"  srcp.NAME SrcPharmName, \n"+
			"  tc.SRC_DOCUMENT_NO SrcDocumentNo, \n"+
			"  destp.NAME DestPharmName, \n"+
			"  tc.DEST_DOCUMENT_NO DestDocumentNo, \n"+
			"  (tc.TOTAL_BUY_PRICE_NO_VAT + tc.TOTAL_BUY_PRICE_VAT) TotalBuyPrice, \n"+
			"  tc.total_sale_price TotalSalePrice, \n"+
			"  auc.NAME UserName, \n"+
			"  tc.remark Remark \n"+
			"from transfer_central tc \n"+
			"left outer join pharmacy srcp on (srcp.id = tc.SRC_PHARM_ID) \n"+
			"left outer join pharmacy destp on (destp.id = tc.DEST_PHARM_ID) \n"+
			"inner join n_delivery_type ndt on (ndt.id = tc.SRC_DEL_TYPE_ID) \n"+
			"left outer join app_user_central auc on (auc.id = tc.user_id) \n";
		sb.append(aSQL);
		sb.append("where \n");
		// isDateTime false gives 00:00:00 on the start day and 23:59:59 on the end day, so BETWEEN
		// includes both days in full.
		sb.append(String.format("(tc.TRANSFER_DATE BETWEEN '%1$s' and '%2$s')", ReportController.getParamStartDateSql(aReport, false), ReportController.getParamEndDateSql(aReport, false)));
		String aDelTypeFilterStr = ReportController.getParamDelTypeIDSqlFilter(aReport, "tc.SRC_DEL_TYPE_ID");
		if (!aDelTypeFilterStr.equals("")) {
			aDelTypeFilterStr = " AND "+aDelTypeFilterStr;
		}
		if (!aDelTypeFilterStr.equals("")) sb.append(aDelTypeFilterStr+"\n");
		// Source and destination are resolved separately, so a transfer must match both selections
		// to appear.
		ArrayList<Pharmacy> aSrcPharmList = ReportController.getSelectedPharmacyList(aReport,"SrcPharmacyIDs");
		if (aSrcPharmList.size() > 0) sb.append(String.format("AND (tc.SRC_PHARM_ID in (%1$s)) ", PharmacyController.getCommaSeparatedPharmIDList(aSrcPharmList)));
		ArrayList<Pharmacy> aDestPharmList = ReportController.getSelectedPharmacyList(aReport,"DestPharmacyIDs");
		if (aDestPharmList.size() > 0) sb.append(String.format("AND (tc.DEST_PHARM_ID in (%1$s)) ", PharmacyController.getCommaSeparatedPharmIDList(aDestPharmList)));
		if (aReport.getSortFields().size() > 0) sb.append(getOrderBySql(aReport));
	}
	/**
	 * Same as the totals query at item level. Each transfer item joins its article and atomic
	 * measure, so one transfer yields one row per item, and an optional article condition follows
	 * the pharmacy conditions.
	 */
	public static void generateTransferByArticlesSql(Report aReport, StringBuilder sb) {
		String aSQL = "select \n"+
			"  tc.TRANSFER_DATE TransferDate, \n"+
			"  ndt.NAME DelTypeName, \n"+
			"  srcp.NAME SrcPharmName, \n"+
			"  tc.SRC_DOCUMENT_NO SrcDocumentNo, \n"+
			"  destp.NAME DestPharmName, \n"+
			"  tc.DEST_DOCUMENT_NO DestDocumentNo, \n"+
			"  a.cyr_name ArticleName, \n"+
			"  (tci.QUANTITY / ma.factor) Quantity, \n"+
			"  (tci.BUY_PRICE_NO_VAT + tci.BUY_PRICE_VAT) BuyPrice, \n"+
			"  tci.sale_price SalePrice, \n"+
			"  auc.NAME UserName \n"+
			"from transfer_central tc \n"+
			"inner join transfer_item_central tci on (tci.TRANSFER_ID = tc.ID) \n"+
			"inner join article a on (a.id = tci.article_id) \n"+
			"inner join measure ma on (ma.ARTICLE_ID = tci.ARTICLE_ID) and (ma.IS_ATOMIC = 'T') \n"+
			"left outer join pharmacy srcp on (srcp.id = tc.SRC_PHARM_ID) \n"+
			"left outer join pharmacy destp on (destp.id = tc.DEST_PHARM_ID) \n"+
			"inner join n_delivery_type ndt on (ndt.id = tc.SRC_DEL_TYPE_ID) \n"+
			"left outer join app_user_central auc on (auc.id = tc.user_id) \n";
		sb.append(aSQL);
		sb.append("where \n");
		sb.append(String.format("(tc.TRANSFER_DATE BETWEEN '%1$s' and '%2$s')", ReportController.getParamStartDateSql(aReport, false), ReportController.getParamEndDateSql(aReport, false)));
		String aDelTypeFilterStr = ReportController.getParamDelTypeIDSqlFilter(aReport, "tc.SRC_DEL_TYPE_ID");
		if (!aDelTypeFilterStr.equals("")) {
			aDelTypeFilterStr = " AND "+aDelTypeFilterStr;
		}
		if (!aDelTypeFilterStr.equals("")) sb.append(aDelTypeFilterStr+"\n");
		ArrayList<Pharmacy> aSrcPharmList = ReportController.getSelectedPharmacyList(aReport,"SrcPharmacyIDs");
		if (aSrcPharmList.size() > 0) sb.append(String.format("AND (tc.SRC_PHARM_ID in (%1$s)) ", PharmacyController.getCommaSeparatedPharmIDList(aSrcPharmList)));
		ArrayList<Pharmacy> aDestPharmList = ReportController.getSelectedPharmacyList(aReport,"DestPharmacyIDs");
		if (aDestPharmList.size() > 0) sb.append(String.format("AND (tc.DEST_PHARM_ID in (%1$s)) ", PharmacyController.getCommaSeparatedPharmIDList(aDestPharmList)));
		// getArticleIdSqlFilter supplies its own leading and, so it can follow the earlier
		// conditions directly; with no article only a space and newline are appended.
		sb.append(ReportController.getArticleIdSqlFilter(aReport, "tci.article_id")+" \n");
		if (aReport.getSortFields().size() > 0) sb.append(getOrderBySql(aReport));
	}
	/**
	 * Dispatches the query-built report types to their generators, each of which appends to one
	 * StringBuilder. Other types return an empty string; fillDataSet sends the temporary-table
	 * types to their builders instead.
	 */
	public static String getSQLStatement(Report aReport) {
		StringBuilder sb = new StringBuilder();
		String[] aPharmacyIDs = {"-1"};
		try {
			ReportParameter aReportParam = aReport.findParamByName("PharmacyIDs");
			if (aReportParam != null) aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
			if (aPharmacyIDs.length == 0) aPharmacyIDs = new String[]{"-1"};
		} catch (Exception e) {
			aPharmacyIDs = new String[]{"-1"};
		}
		if (aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES || aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS) ReportController.generateAvailableQuantitiesSql(aReport, sb);
		if (aReport.getReportType() == ReportType.SALE_STAT_BY_ARTICLES) ReportController.generateSaleStatByArticlesSql(aReport, sb);
		if (aReport.getReportType() == ReportType.REAL_BY_DAYS) ReportController.generateRealByDaysSql(aReport, sb);
		if (aReport.getReportType() == ReportType.REAL_BY_ARTICLES) ReportController.generateRealByArticlesSql(aReport, sb);
		if (aReport.getReportType() == ReportType.TRANSFER_TOTALS) ReportController.generateTransferTotalsSql(aReport, sb);
		if (aReport.getReportType() == ReportType.TRANSFER_BY_ARTICLES) ReportController.generateTransferByArticlesSql(aReport, sb);
		return sb.toString();
	}
	// "-1" as the only ID selects every pharmacy
	private static ArrayList<Pharmacy> getSelectedPharmacyList(ArrayList<Pharmacy> aPharmacyList, String[] aPharmacyIDs) {
		// The result keeps the order of aPharmacyList, not of the IDs: IDs "5,3" over a master
		// list ordered 3, 5 give pharmacies 3 then 5. An ID that no pharmacy has is left out.
		ArrayList<Pharmacy> aSelected = new ArrayList<>();
		for (Pharmacy ph : aPharmacyList) {
			if ((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || ReportController.isPartOfAnArray(ph.getID(), aPharmacyIDs)) aSelected.add(ph);
		}
		return aSelected;
	}
    
    /*
     * Builds the delivery journal report for the selected pharmacies: creates temporary tables,
     * fills them with per-pharmacy data and returns the final result set.
     */
    public static ResultSet getDnevnikNaPokupkiteDataSet(Report aReport){
        // Temporary tables belong to the database session, so every statement here runs on
        // aReport.getConnection(). tmpDelivery collects the rows of all pharmacies and is dropped
        // and recreated on each call.
        ResultSet rs = null;        
        String aSQL1 = "DROP TEMPORARY TABLE IF EXISTS tmpDelivery;";
        // tmpDelivery holds the final journal rows. The INSERT in aSubSQL4 names its columns, so
        // its SELECT list must follow that column list.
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
        // tmpDelivery is recreated once, before the loop, so rows from an earlier run on the same
        // session never mix in.
        DatabaseConnector.executeSQL(aSQL1, aReport.getConnection());
        DatabaseConnector.executeSQL(aSQL2, aReport.getConnection());
        
        
        // tmpDelivery1 is a per-pharmacy staging table, recreated inside the loop. Its insert has
        // no column list, so the SELECT in aSubSQL3 must follow this column order. Unlike
        // tmpDelivery, it also carries DISCOUNT_METHOD, which aSubSQL4 needs for the rebate.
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
        
        // Fills the staging table with five UNION branches for one pharmacy (%1 start, %2 end, %3
        // pharmacy ID). The branches are: deliveries in the period; deliveries whose items came in
        // at a zero buy price but a positive supplier price, entered only in the SUM_RABAT
        // columns; quantity corrections of document types 1 and 6, at buy price plus all recorded
        // price deltas; price corrections on the old quantity left; and sale-price correction
        // protocols, marked T. Plain UNION merges identical rows.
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
        
            
        // Aggregates the staging rows into tmpDelivery for one pharmacy. %1 is the escaped name as
        // a literal, and %2 and %3 are the delivery-type and supplier filters, each with its own
        // AND after WHERE (1=1). SRABAT recomputes each delivery's items from supplier price and
        // REBATE by the supplier's DISCOUNT_METHOD. For 10 units at 5.00, factor 1 and rebate 10,
        // method 0 gives 50 − 50/1.1 = 4.55, method 1 gives 50 − 45 = 5.00, and any other value
        // gives 0.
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

        // Final query: every journal row with its delivery type name and a caption chosen by
        // DELIVERY_IS_TAXED = 'T'. The inner join leaves out rows whose type is missing from
        // n_delivery_type. Sorting follows SortPrm whenever the report has sort options, which
        // this type always has, and otherwise falls back to the delivery date.
        String aSQL3 = "SELECT \n"
                + "  tt.*, \n"
                + "  ndt.name n_delivery_type_name, \n"
                + "  case \n"
                + "  when (tt.DELIVERY_IS_TAXED = 'T') then 'Да' \n"
                + "  else 'Не' end as TaxedTypeCaption \n"
                + "FROM tmpDelivery tt \n"
                + "inner join `n_delivery_type` ndt on (ndt.id = tt.delivery_type_id) \n"
                + (aReport.getSortFields().size() > 0 ? getOrderBySql(aReport) : "ORDER BY tt.DELIVERY_DATE ");
            
        
        // Period bounds and filters are computed once and reused for every pharmacy. The bounds
        // are whole days because isDateTime is false.
        ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
        String aStartDate = getParamStartDateSql(aReport, false);
        String aEndDate = getParamEndDateSql(aReport, false);        
        // The filter columns are tmpDelivery1 column names, because aSubSQL4 filters the staging
        // table, not the source tables.
        String aDelTypeFilterStr = getParamDelTypeIDSqlFilter(aReport, "DELIVERY_TYPE_ID");
        if (!aDelTypeFilterStr.equals("")) { aDelTypeFilterStr = " AND " + aDelTypeFilterStr; }
        String aSupplierFilterStr = getParamSupplierIDSqlFilter(aReport, "SUPPLIER_ID");
        if (!aSupplierFilterStr.equals("")) { aSupplierFilterStr = " AND " + aSupplierFilterStr; }
        for (Pharmacy ph : aSelPharmacy) {
            // tmpDelivery1 is dropped and recreated per pharmacy, so each aggregation in aSubSQL4
            // sees only the current pharmacy's staging rows, while tmpDelivery keeps accumulating
            // across the loop.
            DatabaseConnector.executeSQL(aSubSQL1, aReport.getConnection());
            DatabaseConnector.executeSQL(aSubSQL2, aReport.getConnection());
            // Each delivery is valued at the sale price before its first sale-price correction.
            // The NSP subquery takes OLD_SALE_PRICE from the lowest-ID correction item of that
            // delivery item and pharmacy, and COALESCE falls back to the current SALE_PRICE when
            // there is none.
            DatabaseConnector.executeSQL(String.format(aSubSQL3, aStartDate, aEndDate, ph.getID()), aReport.getConnection());
            // the pharmacy name goes into a quoted SQL literal, so quotes and backslashes are escaped
            String aPharmacyName = ph.getName() == null ? null : ph.getName().replace("\\", "\\\\").replace("'", "''");
            // The name, delivery-type filter and supplier filter fill %1 to %3. A null name is
            // formatted by String.format as the text null.
            DatabaseConnector.executeSQL(String.format(aSubSQL4, aPharmacyName, aDelTypeFilterStr, aSupplierFilterStr), aReport.getConnection());
        }
        // Opens the result only after all pharmacies are inserted. The ResultSet reads
        // tmpDelivery, which lives as long as the session.
        rs = DatabaseConnector.openSQL(aSQL3, aReport.getConnection());
        return rs;
    }
    
    

    /**
     * Collects the deferred-payment deliveries of the selected pharmacies into the session table
     * tmpPayments and returns them by payment date. TOTAL_SUM is the delivery's buy total plus
     * correction amounts. PAID is payments plus the value of document-type-5 corrections (alias
     * cons), with quantities negated. NOT_PAID is the difference. Total 100, corrections −10,
     * payments 50 and no cons give 90, 50 and 40.
     */
    public static ResultSet getSupplierPaymentsDataSet(Report aReport) {
        ResultSet rs = null;
        String aSQL1 = "DROP TEMPORARY TABLE IF EXISTS tmpPayments;";
        // The insert below has no column list, so this column order must match the SELECT list of
        // aSubSQL1 position by position.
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
        // Positional arguments: %1 escaped pharmacy name, %2 supplier filter appended to the
        // supplier join, %3 delivery-type filter at the end of WHERE, %4 and %5 the period, %6
        // pharmacy ID. A delivery qualifies when its payment date, compared as a date, differs
        // from its delivery date and falls within the period.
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
                + "\n      SUM(CASE WHEN (COALESCE(ICI.QUANTITY,0) = 0) THEN /* Ako korekciqta e stoinostna */ "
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
                + "\n    END) "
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
        // The session table is recreated on every call, so a rerun starts empty.
        DatabaseConnector.executeSQL(aSQL2, aReport.getConnection());

        // Only the period comes from date parameters, with whole-day bounds because isDateTime is
        // false.
        ArrayList<Pharmacy> aSelPharmacy = ReportController.getSelectedPharmacyList(aReport);
        //Дати както ги въвежда потребителя
        String aStartDate = ReportController.getParamStartDateSql(aReport, false);
        String aEndDate = ReportController.getParamEndDateSql(aReport, false);
        //Подготвяне на SQL филтрите за Вид доставка, Доставчик,
        String aDelTypeFilterStr = ReportController.getParamDelTypeIDSqlFilter(aReport, "D.DEL_TYPE_ID");
        // The filters refer to aSubSQL1's aliases, D for deliveries and S for suppliers. The AND
        // prefixes are added below because the template inserts them after a join condition and at
        // the end of WHERE.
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
            // Array order must follow placeholders %1 to %6 of aSubSQL1; the pharmacy ID is used
            // as the sixth argument in every subquery.
            Object[] params = new Object[]{aPharmName, aSupplierFilterStr, aDelTypeFilterStr, aStartDate, aEndDate, ph.getID()};
            // In the cors subquery, a correction with zero quantity is a value correction: old
            // quantity left × item measure factor × delta price, over the atomic factor. Otherwise
            // it is a quantity correction at buy price plus earlier deltas, converted the same
            // way. Each run adds this pharmacy's rows to the shared table.
            DatabaseConnector.executeSQL(String.format(aSubSQL1, params), aReport.getConnection());
        }

        // The combined rows of all pharmacies are ordered only by payment date; SortPrm plays no
        // part for this report, which has no sort options.
        rs = DatabaseConnector.openSQL("SELECT * FROM tmpPayments ORDER BY DELIVERY_PAYMENT_DATE", aReport.getConnection());
        return rs;
    }
	
	
	
	/**
	 * Builds a per-pharmacy recapitulation table for each selected pharmacy and
	 * combines them into TotalTempRec (id, caption, Val/Perc per pharmacy,
	 * TotalValue, TotalPerc), which is returned ordered by id.
	 * */
	public static ResultSet getRecapitulaciaDataSet(Report aReport) {
		ResultSet rs = null;
		// Every per-pharmacy table name carries the pharmacy ID, TEMPRec5 for example, so each
		// selected pharmacy keeps its own rows until the merging step.
		final String aDropTempTableIfExistsSQL =
			"DROP TEMPORARY TABLE IF EXISTS TEMPRec%1$s;";
		// id is the primary key and holds the line number of the recapitulation; val comes from
		// the insert, and perc is set afterwards by an UPDATE relative to row 4.
		final String aCreateTempTableSQL =
			  "CREATE TEMPORARY TABLE TEMPRec%1$s( \n"
			+ "  `id` int not null, \n"
			+ "  `caption` Varchar(100), \n"
			+ "  `val` double precision, \n"
			+ "  `perc` double precision, \n"
			+ "   primary key(id)); \n";
		
		// Arguments: %1 table suffix, %2 pharmacy ID, %3 and %4 the period. Rows 1 to 6 come from
		// one aggregate row cross-joined with six caption rows, and the CASE picks each value by
		// ID. Row 3 is the negated discount, row 4 net sales minus discount, and row 6 that minus
		// net cost: 1000, 50 and 700 give 950 and 250. Row 9 is a spacer, rows 10 + type ID hold
		// corrections of types 2, 3, 4, 7 and 8, and row 19 is another spacer.
		final String aFillTempTableSQL =
			 "INSERT INTO TEMPRec%1$s(`id`, `caption`, `val`) \n"
			+ "SELECT \n"
			+ "  Br.`ID`, \n"
			+ "  BR.`Caption`, \n"
			+ "  CASE \n"
			+ "     WHEN ID = 1 THEN Round(SaleValue,2) \n"
			+ "     WHEN ID = 2 THEN Round(SaleValueNoVat,2) \n"
			+ "     WHEN ID = 3 THEN -Round(DiscountValue,2) \n"
			+ "     WHEN ID = 4 THEN Round(SaleValueNoVetNeto,2) \n"
			+ "     WHEN ID = 5 THEN Round(SupplierValueNoVAT,2) \n"
			+ "     WHEN ID = 6 THEN Round(NetProfit,2) \n"
			+ "   ELSE 0 END as `value` \n"
			+ "FROM \n"
			+ "(SELECT \n"
			+ "  Sum(PR.SaleValue) AS SaleValue, \n"
			+ "  Sum(PR.SaleValueNoVat) AS SaleValueNoVat, \n"
			+ "  Sum(PR.DiscountValue) AS DiscountValue, \n"
			+ "  Sum(PR.SaleValueNoVAT - PR.DiscountValue) AS SaleValueNoVetNeto, \n"
			+ "  Sum(PR.SupplierValueNoVat) AS SupplierValueNoVat, \n"
			+ "  Sum(PR.SaleValueNoVAT - PR.DiscountValue - PR.SupplierValueNoVat) AS NetProfit \n"
			+ "FROM \n"
			+ "(SELECT \n"
			+ "   SUM( \n"
			+ " round( \n"
			+ "        (((si.UNIT_SALE_PRICE * si.GIVEN_QUANTITY) / m.factor) *(1 + (si.vat/100))) \n"
			+ "         * (CASE \n"
			+ "            WHEN s.DISCOUNT_METHOD= 0 THEN \n"
			+ "              (1 - (1/((1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100))))) /* Tyrgowski metod */ \n"
			+ "            ELSE \n"
			+ "              (1 - (1 - (si.DISCOUNT/100))*(1 - (s.DISCOUNT/100))) /* Mat. metod*/ \n"
			+ "            END) \n"
			+ ", 2) \n"
			+ " ) AS DiscountValue, \n"
			+ "    SUM(\n"
			+ "  round( \n"
			+ "   ((si.UNIT_SALE_PRICE * si.GIVEN_QUANTITY) / m.factor) / (1 + (si.vat/100)) \n"
			+ ", 2) \n"
			+ "     ) as SaleValueNoVAT, \n"
			+ "    SUM(\n"
			+ "  round( \n"
			+ " (si.UNIT_SALE_PRICE * si.GIVEN_QUANTITY) / m.factor \n"
			+ ", 2) \n"
			+ " ) as SaleValue, \n"
			+ "    Sum( \n"
			+ "  round( \n"
			+ " di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor \n"
			+ ", 2) \n"
			+ " ) SupplierValueNoVAT \n"
			+ "FROM `sale` s \n"
			+ "INNER JOIN `sale_item` si on (si.sale_id = s.id) and (si.`PHARM_ID` = s.`PHARM_ID`) \n"
			+ "INNER JOIN `measure` m on (m.article_id = si.article_id) and (m.is_atomic = 'T') \n"
			+ "INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n"
			+ "WHERE \n"
			+ "  (S.`PHARM_ID` = %2$s) AND \n"
			+ "  (S.SALE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT \n"
			+ "  SUM( \n"
			+ " round( \n"
			+ "       ((ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY)) / ((1 + (si.vat/100))) * m.factor) \n"
			+ "       * (CASE \n"
			+ "          WHEN s.DISCOUNT_METHOD= 0 THEN \n"
			+ "            (1 - (1/((1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100))))) /* Tyrgowski metod */ \n"
			+ "          ELSE \n"
			+ "            (1 - (1 - (si.DISCOUNT/100))*(1 - (s.DISCOUNT/100))) /* Mat. metod*/ \n"
			+ "          END) \n"
			+ ", 2) \n"
			+ "       ) as DiscountValue, \n"
			+ "  SUM( \n"
			+ " round( \n"
			+ " ((ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY))/ ((1 + (si.vat/100))) / m.factor) \n"
			+ ", 2) \n"
			+ " ) as SaleValueNoVAT, \n"
			+ "  SUM( \n"
			+ " round( \n"
			+ " ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n"
			+ ", 2) \n"
			+ " ) as SaleValue, \n"
			+ "  Sum(di.BUY_PRICE/(1 + (di.vat/100)) * ifNull(sci.delta_quantity, 0) / m.factor) SupplierValueNoVAT \n"
			+ "FROM `sale_cor` sc \n"
			+ "INNER JOIN `sale_cor_item` SCI ON (SCI.`sale_cor_id` = SC.`id`) and (SCI.`PHARM_ID` = sc.`PHARM_ID`) \n"
			+ "INNER JOIN `sale_item` SI ON (SCI.`sale_item_id` = SI.`id`) and (sci.`PHARM_ID` = si.`PHARM_ID`) \n"
			+ "INNER JOIN `delivery_item` DI on (DI.`id` = si.`delivery_item_id`) and (di.`PHARM_ID` = si.`PHARM_ID`) \n"
			+ "INNER JOIN `sale` S ON (S.ID = SI.SALE_ID) AND (S.`PHARM_ID` = SI.`PHARM_ID`) AND (S.SALE_TYPE_ID = 1) \n"
			+ "INNER JOIN `measure` M ON (M.ARTICLE_ID = SI.ARTICLE_ID) AND (M.IS_ATOMIC = 'T') \n"
			+ "WHERE \n"
			+ "    (SC.`PHARM_ID` = %2$s) AND \n"
			+ "    (SC.DOCUMENT_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "  ) PR) KR \n"
			+ " \n"
			+ "LEFT OUTER JOIN ( \n"
			+ "  SELECT * \n"
			+ "  FROM \n"
			+ "  ( \n"
			+ "  SELECT 1 AS ID, convert('O\u0431opo\u0442 \u0431p\u0443\u0442o c \u0414\u0414C:' using cp1251) As Caption \n"
			+ "  UNION ALL \n"
			+ "  SELECT 2 AS ID, convert('O\u0431opo\u0442 \u0431p\u0443\u0442o \u0431e\u0437 \u0414\u0414C:' using cp1251) As Caption \n"
			+ "  UNION ALL \n"
			+ "  SELECT 3 AS ID, convert('T\u044a\u0440\u0433\u043e\u0432\u0441\u043a\u0438 \u043e\u0442\u0441\u0442\u044a\u043f\u043a\u0438:' using cp1251) As Caption \n"
			+ "  UNION ALL \n"
			+ "  SELECT 4 AS ID, convert('He\u0442\u043d\u0438 \u043fpo\u0434a\u0436\u0431\u0438 \u0431e\u0437 \u0414\u0414C:' using cp1251) As Caption \n"
			+ "  UNION ALL \n"
			+ "  SELECT 5 AS ID, convert('C\u0442o\u0439\u043d\u043e\u0441\u0442 \u043fo \u043fo\u043a\u0443\u043f\u043d\u0438 \u0446e\u043d\u0438 \u0431e\u0437 \u0414\u0414C:' using cp1251)  As Caption \n"
			+ "  UNION ALL \n"
			+ "  SELECT 6 AS ID, convert('\u041fe\u0447a\u043b\u0431a:' using cp1251) As Caption ) FF) BR ON (1=1) \n"
			+ "  \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT 9 AS ID, null  AS Caption, Null as Value \n"
			+ "  \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT * \n"
			+ "FROM \n"
			+ "(SELECT \n"
			+ "  10 + nICT.ID AS ID, \n"
			+ "  Concat('\u0421\u0443\u043c\u0438 \u043f\u043e:', nICT.NAME) INV_COR_NAME, \n"
			+ "  Round(SUM(ici.QUANTITY*di.BUY_PRICE / m.FACTOR), 2) AS SupplierValue \n"
			+ "FROM INV_COR_ITEM ici \n"
			+ "  INNER JOIN INV_COR ic ON (ic.ID = ici.INV_COR_ID) and (ic.`PHARM_ID` = ici.`PHARM_ID`) \n"
			+ "  INNER JOIN DELIVERY_ITEM di ON (di.ID = ici.DELIVERY_ITEM_ID) and (di.`PHARM_ID` = ici.`PHARM_ID`) \n"
			+ "  INNER JOIN PARCEL p ON (p.ID = di.PARCEL_ID) and (p.`PHARM_ID` = di.`PHARM_ID`) \n"
			+ "  INNER JOIN MEASURE m ON (m.ARTICLE_ID = p.ARTICLE_ID) AND (m.IS_ATOMIC = 'T') \n"
			+ "  INNER JOIN N_INV_COR_TYPE nICT ON (nICT.ID = ic.DOCUMENT_TYPE_ID) \n"
			+ "WHERE \n"
			+ "    (ic.`PHARM_ID` = %2$s) and \n"
			+ "    (ic.DOCUMENT_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "  AND (ic.DOCUMENT_TYPE_ID  IN (2,3,4,7,8)) \n"
			+ "GROUP BY \n"
			+ "  ic.DOCUMENT_TYPE_ID, nICT.NAME \n"
			+ "ORDER BY \n"
			+ "  nICT.NAME) HR \n"
			+ " \n"
			+ "UNION ALL \n"
			+ "  \n"
			+ "SELECT 19 AS ID, null  AS Caption, Null as Value \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT * \n"
			+ "FROM \n"
			+ "(SELECT \n"
			+ "  20 + Pr.ID AS ID, \n"
			+ "  CASE WHEN Pr.Parent_ID IS NULL THEN \n"
			+ "    convert(Pr.Name using cp1251) \n"
			+ "  ELSE \n"
			+ "    convert(Concat('   ', PR.Name) using cp1251) \n"
			+ "  END \n"
			+ "  AS Caption, \n"
			+ "  -Sum(Pr.Amount) as Value \n"
			+ "FROM \n"
			+ "( \n"
			+ "SELECT \n"
			+ "  id, name, Sum(amount) as amount, parent_id \n"
			+ "from \n"
			+ "( \n"
			+ "SELECT \n"
			+ "  et.ID, \n"
			+ "  et.name, \n"
			+ "  e.amount amount, \n"
			+ "  et.Parent_Id \n"
			+ "FROM `expense_type` et \n"
			+ "LEFT OUTER JOIN `expense` e on (et.ID = e.expense_type_id) and (e.`PHARM_ID` = %2$s) \n"
			+ " AND \n"
			+ "   (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "WHERE (et.`PHARM_ID` = %2$s) AND (et.ID <= 22) \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT \n"
			+ "  et1.ID, \n"
			+ "  et1.name, \n"
			+ "  e.amount amount, \n"
			+ "  et1.parent_id \n"
			+ "FROM `expense_type` et \n"
			+ "inner join `expense_type` et1 on et1.id = et.parent_id \n"
			+ "LEFT OUTER JOIN `expense` e on (et.ID = e.expense_type_id) and (e.`PHARM_ID` = %2$s) \n"
			+ " AND \n"
			+ "   (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "WHERE (et1.ID <= 22) \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT \n"
			+ "  et2.ID, \n"
			+ "  et2.name, \n"
			+ "  e.amount amount, \n"
			+ "  et2.parent_id \n"
			+ "FROM `expense_type` et \n"
			+ "inner join `expense_type` et1 on et1.id = et.parent_id \n"
			+ "inner join `expense_type` et2 on et2.id = et1.parent_id \n"
			+ "LEFT OUTER JOIN `expense` e on (et.ID = e.expense_type_id) and (e.`PHARM_ID` = %2$s) \n"
			+ " AND \n"
			+ "   (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "WHERE (et.`PHARM_ID` = %2$s) AND (et2.ID <= 22) \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT \n"
			+ "  et3.ID, \n"
			+ "  et3.name, \n"
			+ "  e.amount amount, \n"
			+ "  et3.parent_id \n"
			+ "FROM `expense_type` et \n"
			+ "inner join `expense_type` et1 on et1.id = et.parent_id \n"
			+ "inner join `expense_type` et2 on et2.id = et1.parent_id \n"
			+ "inner join `expense_type` et3 on et3.id = et2.parent_id \n"
			+ "LEFT OUTER JOIN `expense` e on (et.ID = e.expense_type_id) and (e.`PHARM_ID` = %2$s) \n"
			+ " AND \n"
			+ "   (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "WHERE (et3.ID <= 22) \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT \n"
			+ "  et4.ID, \n"
			+ "  et4.name, \n"
			+ "  e.amount amount, \n"
			+ "  et4.parent_id \n"
			+ "FROM `expense_type` et \n"
			+ "inner join `expense_type` et1 on et1.id = et.parent_id \n"
			+ "inner join `expense_type` et2 on et2.id = et1.parent_id \n"
			+ "inner join `expense_type` et3 on et3.id = et2.parent_id \n"
			+ "inner join `expense_type` et4 on et4.id = et3.parent_id \n"
			+ "LEFT OUTER JOIN `expense` e on (et.ID = e.expense_type_id) and (e.`PHARM_ID` = %2$s) \n"
			+ " AND \n"
			+ "   (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ "WHERE (et.`PHARM_ID` = %2$s) AND (et4.ID <= 22) \n"
			+ " ) AB \n"
			+ "group by id, name, parent_id \n"
			+ " \n"
			+ "UNION ALL \n"
			+ " \n"
			+ "SELECT 24, CONVERT('\u041e\u0411\u0429\u041e \u0420\u0410\u0417\u0425\u041e\u0414\u0418:' USING CP1251) as Caption, IfNull(sum(e.amount),0) as Amount, NULL AS PARENT_ID \n"
			+ "FROM `expense` e \n"
			+ "WHERE \n"
			+ "    (e.`PHARM_ID` = %2$s) and \n"
			+ "    (e.EXPENSE_DATE BETWEEN '%3$s' and '%4$s') \n"
			+ " \n"
			+ ") PR \n"
			+ "Group by Pr.ID, Pr.Name \n"
			+ "ORDER BY PR.ID) TS;";
		// Row 4 is the percentage basis: with row 4 at 950 and row 6 at 250, row 6 gets perc of
		// about 26.3. The value is read back as text and written into the UPDATE unchanged.
		final String aSelectTotalValue =
			"SELECT `val` FROM TEMPRec%1$s WHERE `id` = 4";
		final String aUpdatePercent =
			"UPDATE TEMPRec%1$s SET `perc` = 100 * `val` / %2$s;";
		final String aUpdatePercent100 =
			"UPDATE TEMPRec%1$s SET `perc` = 100;";
		
		// Pharmacies and whole-day bounds are resolved once for all the per-pharmacy statements
		// below.
		ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
		String aStartDate = getParamStartDateSql(aReport, false);
		String aEndDate = getParamEndDateSql(aReport, false);
		for(Pharmacy ph : aSelPharmacy) {
			// Each pharmacy's table is dropped and recreated, so rerunning the report on the same
			// session starts clean.
			DatabaseConnector.executeSQL(String.format(aDropTempTableIfExistsSQL, ph.getID()+""), aReport.getConnection());
			DatabaseConnector.executeSQL(String.format(aCreateTempTableSQL, ph.getID()+""), aReport.getConnection());
			// Expenses are rolled up the type hierarchy. The UNION branches credit each expense to
			// its own type and to up to four ancestor levels, keeping only types with ID up to 22;
			// the sums are then negated, and child captions get a three-space indent. Entry 24,
			// the all-expenses line, becomes row 44, so expense rows 20 to 42 never collide with
			// it.
			DatabaseConnector.executeSQL(String.format(aFillTempTableSQL, ph.getID()+"", ph.getID()+"", aStartDate, aEndDate), aReport.getConnection());
			String aTotalValue = DatabaseConnector.getSQLValue(String.format(aSelectTotalValue, ph.getID()+""), aReport.getConnection());
			if (aTotalValue == null)
				aTotalValue = "0";
			// A missing row 4 counts as zero, and in that case every row gets perc 100 instead of
			// a division by zero.
			if (!aTotalValue.equals("0"))
				DatabaseConnector.executeSQL(String.format(aUpdatePercent, ph.getID()+"", aTotalValue), aReport.getConnection());
			else
				DatabaseConnector.executeSQL(String.format(aUpdatePercent100, ph.getID()+""), aReport.getConnection());
		}
		
		final String aDropTotalTempTableSQL =
			"DROP TEMPORARY TABLE IF EXISTS TotalTempRec;";
		// TotalTempRec gets two columns per selected pharmacy, inserted through %1, plus
		// TotalValue and TotalPerc.
		final String aCreateTotalTempTableSQL =
			  "CREATE TEMPORARY TABLE TotalTempRec( \n"
			+ "  `id` int not null, \n"
			+ "  `caption` Varchar(100) \n"
			+ "   %1$s, \n"
			+ "  `TotalValue` double precision, \n"
			+ "  `TotalPerc` double precision, \n"
			+ "   primary key(id));";
		// %1 takes the Val/Perc column names, %2 their summed expressions, %3 the TotalValue
		// expression and %4 the UNION ALL of the per-pharmacy selects. Grouping by ID and caption
		// merges the pharmacies' rows into one row per line.
		final String aFillTotalTempTableSQL =
			  "INSERT INTO TotalTempRec(id, caption %1$s, TotalValue) \n"
			+ "SELECT ID, Caption %2$s, %3$s as TotalValue \n"
			+ "FROM (%4$s) PR \n"
			+ "GROUP BY ID, Caption;";
		final String aSelectTotalValueSQL =
			"SELECT Sum(`TotalValue`) as `TotalValue` FROM TotalTempRec WHERE `id` = 4";
		final String aUpdatePercentSQL =
			"UPDATE TotalTempRec SET `TotalPerc` = 100 * `TotalValue` / %1$s;";
		final String aUpdatePercent100SQL =
			"UPDATE TotalTempRec SET `TotalPerc` = 100;";
		DatabaseConnector.executeSQL(aDropTotalTempTableSQL, aReport.getConnection());
		String aColumns = "";
		String aTableColumns = "";
		String aInsertColumns = "";
		String AllSelects = "";
		String aTotalColumn = "";
		String aTotalPlus = "";
		String aSelect = ""; 
		int i = 1;
		for(Pharmacy ph : aSelPharmacy) {
			// Three strings grow in step: column definitions for the CREATE, column names for the
			// INSERT and Sum(...) expressions for the SELECT. Each entry starts with a comma so it
			// can follow caption directly.
			aTableColumns += "\n" + String.format(" ,Val%1$s double precision, Perc%1$s double precision ", ph.getID()+"");
			aInsertColumns += "\n" + String.format(" ,Val%1$s, Perc%1$s ", ph.getID()+"");
			aColumns += "\n" + String.format(" ,Sum(Val%1$s) as Val%1$s, sum(Perc%1$s) as Perc%1$s", ph.getID()+"");
			aSelect = "SELECT ID, Caption";
			i = 1;
			// Each pharmacy's table fills only its own Val/Perc columns; the others are null
			for(Pharmacy ph1 : aSelPharmacy) {
				if (ph.getID() == ph1.getID()) {
					aSelect += String.format(",Val as Val%1$s, Perc as Perc%1$s", ph1.getID()+"");
				}
				else
					aSelect += String.format(",null as Val%1$s, null as Perc%1$s", ph1.getID()+"");
			}
			// TotalValue becomes coalesce(Sum(Val3), 0) + coalesce(Sum(Val5), 0), so a line
			// missing in one pharmacy counts as zero there. aTotalPlus is empty for the first
			// pharmacy and " + " afterwards, so the sum has no leading operator.
			aTotalColumn += aTotalPlus + String.format(" coalesce(Sum(Val%1$s), 0) ", ph.getID());
			aTotalPlus = " + ";
			i++;
			aSelect += String.format(" FROM TempRec%1$s ", ph.getID()+"");
			if (AllSelects.equals(""))
				AllSelects = aSelect;
			else
				AllSelects += "\n" + "UNION ALL" + "\n" + aSelect;
		}
		// The table is created with the grown column list before the insert that fills it; both
		// run on the report's session.
		DatabaseConnector.executeSQL(String.format(aCreateTotalTempTableSQL, aTableColumns), aReport.getConnection());
		DatabaseConnector.executeSQL(String.format(aFillTotalTempTableSQL, aInsertColumns, aColumns, aTotalColumn, AllSelects), aReport.getConnection());
		// The percentage basis of the merged table is row 4 again, summed over pharmacies. 1000
		// and 500 give 1500, so a row totalling 300 gets TotalPerc 20.
		String aTotalValue = DatabaseConnector.getSQLValue(aSelectTotalValueSQL, aReport.getConnection());
		if (aTotalValue == null)
			aTotalValue = "0";
		Double aTotalValueDouble;
		if (!aTotalValue.equals("0"))
			DatabaseConnector.executeSQL(String.format(aUpdatePercentSQL, aTotalValue), aReport.getConnection());
		else
			DatabaseConnector.executeSQL(aUpdatePercent100SQL, aReport.getConnection());
		aTotalValueDouble = Double.parseDouble(aTotalValue);
		rs = DatabaseConnector.openSQL("select * from TotalTempRec order by id", aReport.getConnection());
		return rs;
	}

	public static ResultSet getExpiryingArticlesDataSet(Report aReport)
	{
		ResultSet rs = null;
	    String aDropTempTable = "DROP TEMPORARY TABLE IF EXISTS TmpExpArticles%1$s;";

		String aCreateTempTable =
    		"CREATE TEMPORARY TABLE TmpExpArticles%1$s( " 					+ "\n" +
    		"  ArticleID integer, " 										+ "\n" +
    		"  ArticleName varchar(100), " 									+ "\n" +
    		"  MeasureFactor double precision, " 							+ "\n" +
    		"  MeasureName Varchar(100), " 									+ "\n" +
    		"  ParcelNo varchar(20), " 										+ "\n" +
    		"  ExpiryDate date, " 											+ "\n" +
    		"  SupplierName varchar(100), " 								+ "\n" +
    		"  Qleft double precision, " 									+ "\n" +
    		"  BuyValue double precision, " 								+ "\n" +
    		"  SaleValue double precision" 									+
    		")";
		
		String aFillTempTable =
			"INSERT INTO TmpExpArticles%1$s " 								+ "\n" +
    		"SELECT " 														+ "\n" +
    		"  aa.`id` AS ArticleID, " 										+ "\n" +
    		"  aa.`cyr_name` as ArticleName, " 								+ "\n" +
    		"  m.`FACTOR` as MeasureFactor, "								+ "\n" +
    		"  mn.`NAME` as MeasureName, " 									+ "\n" +
    		"  p.`PARCEL_NO` AS ParcelNo, " 								+ "\n" +
    		"  p.`EXPIRY_DATE` AS ExpiryDate, " 							+ "\n" +
    		"  s.`NAME` as SupplierName, " 									+ "\n" +
    		"  Round(Sum(di.`QUANTITY_LEFT` / m.factor), 2) as QLeft, " 	+ "\n" +
    		"  Sum(Round(di.`QUANTITY_LEFT`  * di.`BUY_PRICE` / m.factor, 2)) as BuyValue, " 	+ "\n" +
    		"  Sum(Round(di.`QUANTITY_LEFT`  * di.`SALE_PRICE` / m.factor, 2)) as SaleValue " 	+ "\n" +
    		"FROM `delivery_item` di " 										+ "\n" +
			"INNER JOIN `delivery` d on (d.`ID` = di.`delivery_id`) and (d.`PHARM_ID` = di.`PHARM_ID`) %3$s " 	+ "\n" +
			"INNER JOIN `parcel` p on (p.`ID` = di.`parcel_id`) and (p.`PHARM_ID` = di.`PHARM_ID`) " 			+ "\n" +
			"INNER JOIN `article` aa on (aa.`id`  = p.`article_id`) %2$s " 										+ "\n" +
			"INNER JOIN `measure` m on (m.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m.`IS_ATOMIC` = 'T') " 			+ "\n" +
			"INNER JOIN `measure` m1 on (m1.`ARTICLE_ID` = p.`ARTICLE_ID`) and (m1.`FACTOR` = 1) " 			+ "\n" +
			"INNER JOIN `measure_name` mn on (mn.`ID` = m1.`MEASURE_NAME_ID`) " 								+ "\n" +
			"INNER JOIN supplier s on (s.`ID` = d.`SUPPLIER_ID`) " 												+ "\n" +
			"WHERE (di.`PHARM_ID` = %1$s) " 																	+ "\n" +
    		"  AND (di.QUANTITY_LEFT > 0) " 																	+ "\n" +
    		"  AND (p.`EXPIRY_DATE` < '%4$s') " 																+ "\n" +
    		"GROUP BY " 																						+ "\n" +
    		"  aa.`ID`, p.`PARCEL_NO`, " 																		+ "\n" +
	        "  p.`EXPIRY_DATE`, m.`FACTOR`, " 																	+ "\n" +
	        "  s.`NAME`, mn.`NAME` " 																			+ "\n" + 
			"";
        
		String aDelTypeFilterStr = getParamDelTypeIDSqlFilter(aReport, "D.DEL_TYPE_ID");
		if (!aDelTypeFilterStr.equals("")) aDelTypeFilterStr = " AND " + aDelTypeFilterStr;
		String aArticleGroupIDFilterStr = getParamGroupIDsSqlFilter(aReport, "aa.`GROUP_ID`");
		if (!aArticleGroupIDFilterStr.equals("")) aArticleGroupIDFilterStr = " AND " + aArticleGroupIDFilterStr;
		String aExpiryDate = getParamFieldDateSql(aReport, "ExpiryDate");
		
		ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
        for(Pharmacy ph : aSelPharmacy)
        {
    		DatabaseConnector.executeSQL(String.format(aDropTempTable, String.valueOf(ph.getID())), aReport.getConnection());
    		DatabaseConnector.executeSQL(String.format(aCreateTempTable, String.valueOf(ph.getID())), aReport.getConnection());
    		DatabaseConnector.executeSQL(String.format(aFillTempTable, 
    				String.valueOf(ph.getID()), 
    				aArticleGroupIDFilterStr, 
    				aDelTypeFilterStr, 
    				aExpiryDate), 
    				aReport.getConnection());
        }

        String aEmptyColumnsSQL = ", 0.00 as QLeft%1$s, 0.00 as BuyValue%1$s, 0.00 as SaleValue%1$s";
        String aColumnsSQL = ", QLeft as QLeft%1$s, BuyValue as BuyValue%1$s, SaleValue as SaleValue%1$s";
        
        String aTotalColumnsSQL = ", Sum(QLeft%1$s) as QLeft%1$s, Sum(BuyValue%1$s) as BuyValue%1$s, Sum(SaleValue%1$s) as SaleValue%1$s";
        String aColumns = "";
        String aSels = "";
        String aSel = "";
        for(Pharmacy ph : aSelPharmacy)
        {
        	aSel = "SELECT ArticleId, ArticleName, ParcelNo, ExpiryDate, SupplierName, MeasureName";
        	
        	for(Pharmacy ph1 : aSelPharmacy)
        	{
        		if (ph.getID() != ph1.getID())
            		aSel += String.format(aEmptyColumnsSQL, String.valueOf(ph1.getID())); 
        		else
        			aSel += String.format(aColumnsSQL, String.valueOf(ph1.getID())); 
        	}

        	aSel += String.format(" from TmpExpArticles%1$s \n", String.valueOf(ph.getID())); 

        	aColumns += String.format(aTotalColumnsSQL, String.valueOf(ph.getID()));
        	
        	if (aSels.equals(""))
        		aSels = aSel;
        	else
        		aSels += "\n UNION ALL \n" + aSel; 
        	
        	aSel= "";
        }
    	
	    StringBuilder sb = new StringBuilder();

	    sb.append("\n SELECT ArticleId, ArticleName, ParcelNo, ExpiryDate, SupplierName, MeasureName \n");
	    sb.append("\n" + aColumns + "\n");
	    sb.append("\n FROM ( \n");
	    sb.append("\n" + aSels + "\n");
	    sb.append("\n ) ff \n");
	    sb.append("\n GROUP BY ArticleId, ArticleName, ParcelNo, ExpiryDate, SupplierName, MeasureName \n");
	    sb.append("\n ORDER BY ArticleName \n");
	    
        rs = DatabaseConnector.openSQL(sb.toString(), aReport.getConnection());
		
		return rs;
	}

	public static ResultSet getDischargesStatsDataSet(Report aReport)
	{
		ResultSet rs = null;
    	String aDropTempTable =	"DROP TEMPORARY TABLE IF EXISTS TmpIzpStat%1$s;";
		String aCreateTempTable =
			"CREATE TEMPORARY TABLE TmpIzpStat%1$s( " + "\n" +
		    "  ArticleID integer, " + "\n" +
		    "  ArticleCyrName varchar(100), " + "\n" +
		    "  MeasureFactor integer, " + "\n" +
		    "  MeasureName Varchar(100), " + "\n" +
		    "  Quantity double precision, " + "\n" +
		    "  BuyValue double precision, " + "\n" +
		    "  BuyValueNoVat double precision, " + "\n" +
		    "  SaleValue double precision, " + "\n" +
		    "  SaleValueNoVat double precision" +
			")";
   
		String aFillTempTable =
		"INSERT INTO TmpIzpStat%1$s " 																						 + "\n" +
		"SELECT " 																												 + "\n" +
		"  a.`ID` ArticleID, " + "\n" + 
		"  a.`CYR_NAME` ArticleName, " + "\n" + 
		"  m.`FACTOR` MeasureFactor, " + "\n" + 
		"  mn.`Name` as MeasureName, " + "\n" +
		"  SUM(-ici.`QUANTITY` / m.`factor`) Quantity, " + "\n" + 
		"  SUM(round(-ici.`QUANTITY` * di.`BUY_PRICE` / m.`FACTOR`, 2)) AS BuyValue, " + "\n" + 
		"  SUM(round(-ici.`QUANTITY` * di.`BUY_PRICE` / m.`FACTOR` / (1 + di.`VAT`/100.0000), 2)) AS BuyValueNoVat, " + "\n" + 
		"  SUM(round(-ici.`QUANTITY` * di.`SALE_PRICE` / m.`FACTOR`, 2)) AS SaleValue, " + "\n" + 
		"  SUM(round(-ici.`QUANTITY` * di.`SALE_PRICE` / m.`FACTOR` / (1 + di.`VAT`/100.0000), 2)) AS SaleValuenoVat " + "\n" + 
		"FROM `INV_COR_ITEM` ici " + "\n" + 
		"INNER JOIN `INV_COR` ic ON (ic.ID = ici.INV_COR_ID) and (ic.`PHARM_ID` = ici.`PHARM_ID`) " + "\n" + 
		"INNER JOIN `DELIVERY_ITEM` di ON (di.ID = ici.`DELIVERY_ITEM_ID`) and (di.`PHARM_ID` = ici.`PHARM_ID`) " + "\n" + 
		"INNER JOIN `PARCEL` p ON (p.`ID` = di.`PARCEL_ID`) and (p.`PHARM_ID` = di.`PHARM_ID`) " + "\n" + 
		"INNER JOIN `ARTICLE` a ON (a.`ID` = p.`ARTICLE_ID`) %4$s " + "\n" + 
		"INNER JOIN `MEASURE` m ON (m.`ARTICLE_ID` = a.`ID`) AND (m.`IS_ATOMIC` = 'T') " + "\n" + 
		"INNER JOIN `MEASURE` m1 ON (m1.`ARTICLE_ID` = a.`ID`) AND (m1.`Factor` = 1) " + "\n" + 
		"INNER JOIN `MEASURE_NAME` mn ON (mn.`id` = m1.`measure_name_id`) " + "\n" +
		"WHERE " + "\n" + 
		"  (ici.`PHARM_ID` = %1$s) and " + "\n" +
		"  (ic.`DOCUMENT_DATE` BETWEEN '%5$s' and '%6$s') " + "\n" + 
		" %2$s " + "\n" +
		" %3$s " + "\n" +
		" %7$s " + "\n" + 
		"GROUP BY a.`ID`, a.`CYR_NAME`, m.`FACTOR`, mn.`Name` " + "\n" + 
		"ORDER BY a.`CYR_NAME`; " +
			
		"";

    	//      %1$s - Pharmacy ID
    	//      %2$s - InvCorTypeFilterStr
    	//      %3$s - UserIdSqlPrefix
    	//      %4$s - ArticleGroupIDFilterStr
    	//      %5$s - StartDate
    	//      %6$s - EndDate
    	//      %7$s - ArticleProducerIDFilterStr
    	
    	ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
    
    	String aInvCorTypeFilterStr = getParamInvCorTypeIDSqlFilter(aReport, "ic.`DOCUMENT_TYPE_ID`");
    	String aArticleGroupIDFilterStr = getParamGroupIDsSqlFilter(aReport, "a.`GROUP_ID`");
    	if (!aArticleGroupIDFilterStr.equals(""))
    		aArticleGroupIDFilterStr = " AND " + aArticleGroupIDFilterStr;
    	  		
        String aStartDateFilterStr = getParamStartDateSql(aReport, true);
        String aEndDateFilterStr = getParamEndDateSql(aReport, false);
        String aArticleProducerIDFilterStr = getParamProducerIDsSqlFilter(aReport, "a.`PRODUCER_ID`");
    	if (!aArticleProducerIDFilterStr.equals(""))
    		aArticleProducerIDFilterStr = " AND " + aArticleProducerIDFilterStr;
        
        for(Pharmacy ph : aSelPharmacy)
        {
        	DatabaseConnector.executeSQL(String.format(aDropTempTable, String.valueOf(ph.getID())), aReport.getConnection());
        	DatabaseConnector.executeSQL(String.format(aCreateTempTable, String.valueOf(ph.getID())), aReport.getConnection());
        	
    		String aDealerFilterStr = getUserIdSqlFilterPrefix(aReport, "ic", ph.getID());

    		DatabaseConnector.executeSQL(String.format(aFillTempTable, 
        		String.valueOf(ph.getID()), 
        		aInvCorTypeFilterStr, 		//InvCorTypeFilterStr
        		aDealerFilterStr, 			//DealerFilterStr 
                aArticleGroupIDFilterStr, 	//ArticleGroupIDFilterStr  
                aStartDateFilterStr, 		//StartDate
                aEndDateFilterStr, 			//EndDate
                aArticleProducerIDFilterStr),//aArticleProducerIDFilterStr
                aReport.getConnection());
        }
        
        String aEmptyColumnsSQL = ", null as Quantity%1$s " + "\n" 
        		+ ", null as BuyValue%1$s " + "\n" 
        		+ ", null as BuyValueNoVat%1$s " + "\n" 
        		+ ", null as SaleValue%1$s " + "\n" 
        		+ ", null as SaleValueNoVat%1$s " + "\n";
        String aValuableColumnsSQL = ", Quantity as Quantity%1$s " + "\n" 
        		+ ", BuyValue as BuyValue%1$s " + "\n" 
        		+ ", BuyValueNoVat as BuyValueNoVat%1$s " + "\n" 
        		+ ", SaleValue as SaleValue%1$s " + "\n" 
        		+ ", SaleValueNoVat as SaleValueNoVat%1$s " + "\n";
        
        String aTotalColumnsSQL = ", Sum(Quantity%1$s) as Quantity%1$s " + "\n" 
        		+ ", Sum(BuyValue%1$s) as BuyValue%1$s " + "\n" 
        		+ ", Sum(BuyValueNoVat%1$s) as BuyValueNoVat%1$s " + "\n" 
        		+ ", Sum(SaleValue%1$s) as SaleValue%1$s " + "\n" 
        		+ ", Sum(SaleValueNoVat%1$s) as SaleValueNoVat%1$s " + " \n";

        
        String[] aTotalsSQL = new String[]
        		{" + Coalesce(Sum(Quantity%1$s), 0) \n", 
         		 " + Coalesce(Sum(BuyValue%1$s), 0) \n", 
         		 " + Coalesce(Sum(BuyValueNoVat%1$s), 0) \n", 
         		 " + Coalesce(Sum(SaleValue%1$s), 0) \n", 
         		 " + Coalesce(Sum(SaleValueNoVat%1$s), 0) \n"};
        
        String[] aTotalColNames = new String[] {"TotalQuantity", "TotalBuyValue", "TotalBuyValueNoVat", "TotalSaleValue", "TotalSaleValueNoVat"};
        String aColumns = "";
        String AllSelects = "";
        String aSelect = "";

        String[] aTotals = new String[]{"", "", "", "", ""};
        for(Pharmacy ph : aSelPharmacy)
        {
        	aColumns += String.format(aTotalColumnsSQL, String.valueOf(ph.getID()));
        	
			aSelect = "SELECT ArticleID, ArticleCyrName, MeasureFactor, MeasureName";
        	
            for(int i=0; i< aTotals.length; i++)
            {
            	aTotals[i] += String.format(aTotalsSQL[i], ph.getID());
            }
        	
            for(Pharmacy ph1 : aSelPharmacy)
            {
            	if (ph1.getID()==ph.getID())
            		aSelect += String.format(aValuableColumnsSQL, ph1.getID());
            	else
            		aSelect += String.format(aEmptyColumnsSQL, ph1.getID());
            }

        	aSelect += String.format(" FROM TmpIzpStat%1$s", String.valueOf(ph.getID()));

        	
            if (AllSelects.equals(""))
            	AllSelects = aSelect;
            else
            	AllSelects += "\nUNION ALL\n" + aSelect;       	
    	}
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ArticleID, ArticleCyrName, MeasureFactor, MeasureName\n");
        sb.append(aColumns);
        for(int i=0; i< aTotals.length; i++)
        {
        	// drop the leading " + " of the first summand
        	aTotals[i] = aTotals[i].substring(3);
        	sb.append(", " + aTotals[i] + " AS " + aTotalColNames[i] + "\n");
        }
        sb.append("FROM (" + AllSelects + ") PR\n");
        sb.append("GROUP BY ArticleID, ArticleCyrName, MeasureFactor, MeasureName\n");
        sb.append("ORDER BY ArticleCyrName\n");
        
        rs = DatabaseConnector.openSQL(sb.toString(), aReport.getConnection());
		
		return rs;
	}


	public static ResultSet getSaleInvoicesListGeneralDataSet(Report aReport){
		ResultSet rs = null;		

		String aDropTempTable = "DROP TEMPORARY TABLE IF EXISTS TmpSaleInvList%1$s;";
		String aCreateTempTable = "CREATE TEMPORARY TABLE TmpSaleInvList%1$s(\n"+
				  "  DocumentNo integer, \n"+
				  "  SaleType varchar(100), \n"+
				  "  PaymentDate datetime, \n"+
				  "  InvoiceNo varchar(10), \n"+
				  "  SaleDate datetime, \n"+
				  "  SaleValue double precision, \n"+
				  "  ObjectName varchar(50), \n"+
				  "  PaymentType varchar(100), \n"+
				  "  CorDocumentNo Varchar(10)) ";
		
		String aFillTempTable = "INSERT INTO TmpSaleInvList%1$s\n"+ 
							"SELECT \n"+ 
							"  SP.SALE_DOCUMENT_NO DOCUMENT_NO, \n"+ 
							"  NST.NAME SALE_TYPE, \n"+ 
							"  S.PAYMENT_DATE, \n"+ 
							"  SP.SALE_INVOICE_NO INVOICE_NO, \n"+ 
							"  SP.SALE_DATE, \n"+ 
							"  CASE \n"+ 
							"    WHEN SP.SALE_DISCOUNT_METHOD = 0 THEN \n"+ 
							"      (SUM(SP.SALE_ARTICLE_TOTAL_PRICE_CLIENT / (1+SP.SALE_DISCOUNT/100.000))) \n"+ 
							"    WHEN SP.SALE_DISCOUNT_METHOD = 1 THEN \n"+ 
							"      (SUM(SP.SALE_ARTICLE_TOTAL_PRICE_CLIENT * (1-SP.SALE_DISCOUNT/100.000))) \n"+ 
							"  END  AS SALE_TOTAL_DISCOUNTED, \n"+ 
							"  ph.`NAME` as ObjectName, \n"+ 
							"  NPT.NAME AS PAYMENT_TYPE, \n"+ 
							"  SC.DOCUMENT_NO AS COR_DOCUMENT_NO \n"+ 
							"FROM \n"+ 
							"  ( \n"+ 
							"SELECT \n"+ 
							"  Pr.*, \n"+ 
							"  Round(SaleValueNoVAT - SupplierValueNoVAT, 2) as ProfitValue, \n"+ 
							"  CASE WHEN SupplierValueNoVAT <> 0 then \n"+ 
							"    Round(100 * (SaleValueNoVAT - SupplierValueNoVAT) / SupplierValueNoVAT,2) \n"+ 
							"  ELSE \n"+ 
							"    100.0 \n"+ 
							"  END AS ProfitPercent \n"+ 
							"FROM \n"+ 
							"  (SELECT \n"+ 
							"    mn.name as MeasureName, \n"+ 
							"    s.DISCOUNT_METHOD as SALE_DISCOUNT_METHOD, \n"+ 
							"    s.DOCUMENT_NO as SALE_DOCUMENT_NO, \n"+ 
							"    s.INVOICE_NO as SALE_INVOICE_NO, \n"+ 
							"    s.SALE_DATE as SALE_DATE, \n"+ 
							"    s.DISCOUNT as SALE_DISCOUNT, \n"+ 
							"    s.ID as SALE_ID, \n"+ 
							"    SUM(si.GIVEN_QUANTITY) as SumGivenQuantity, \n"+ 
							"    SUM(si.GIVEN_QUANTITY / m.factor) as SoldQuantity, \n"+ 
							"    SUM( \n"+ 
							"   round(\n"+ 
							"        (si.UNIT_SALE_PRICE / (1 + (si.vat/100))) * si.GIVEN_QUANTITY / m.factor \n"+ 
							"         * (CASE \n"+ 
							"            WHEN s.DISCOUNT_METHOD= 0 THEN \n"+ 
							"              1/(1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100)) -- Tyrgowski metod \n"+ 
							"            ELSE \n"+ 
							"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) --  Mat. metod \n"+ 
							"            END) \n"+ 
							"   , 2) \n"+ 
							"        ) as SaleValueNoVAT, \n"+ 
							"    SUM( \n"+ 
							"   round(\n"+ 
							"        si.UNIT_SALE_PRICE * si.GIVEN_QUANTITY / m.factor \n"+ 
							"         * (CASE \n"+ 
							"            WHEN s.DISCOUNT_METHOD= 0 THEN \n"+ 
							"              1/(1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100)) /* Tyrgowski metod */ \n"+ 
							"            ELSE \n"+ 
							"              (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n"+ 
							"            END) \n"+ 
							"   , 2) \n"+ 
							"      ) as /*SaleValue,*/ SALE_ARTICLE_TOTAL_PRICE_CLIENT, \n"+ 
							"    Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValueNoVAT, \n"+ 
							"    Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue \n"+ 
							"FROM `sale` s \n"+ 
							"INNER JOIN `sale_item` si on (s.id = si.sale_id) \n"+ 				
							"INNER JOIN `article` aa on (aa.`id` = si.`article_id`) \n"+ 
							"INNER JOIN `measure` m on (m.article_id = si.`article_id`) and (m.is_atomic = 'T') \n"+ 
							"INNER JOIN `measure` m1 on (m1.article_id = si.`article_id`) and (m1.factor = 1) \n"+ 
							"INNER JOIN `measure_name` mn on (mn.id = m1.measure_name_id) \n"+ 				
							"INNER JOIN `delivery_item` di on (di.id = si.delivery_item_id) and (di.`PHARM_ID` = si.`PHARM_ID`) \n"+ 				
							"WHERE \n"+ 
							"  (s.`PHARM_ID` = %1$s) and \n"+ 
							"  (s.sale_date >= '%3$s') and (s.sale_date <= '%4$s') %2$s \n"+ 
							"  AND (s.invoice_no IS NOT NULL) \n"+ 
							" GROUP BY s.id \n"+ 
							" \n"+ 
							"UNION ALL \n"+ 
							" \n"+ 
							"SELECT \n"+ 
							"  mn.`name` as MeasureName, \n"+ 
							"  s.DISCOUNT_METHOD as SALE_DISCOUNT_METHOD, \n"+ 
							"  s.DOCUMENT_NO as SALE_DOCUMENT_NO, \n"+ 
							"  s.INVOICE_NO as SALE_INVOICE_NO, \n"+ 
							"  s.SALE_DATE as SALE_DATE, \n"+ 
							"  s.DISCOUNT as SALE_DISCOUNT, \n"+ 
							"  s.ID as SALE_ID, \n"+ 
							"  Sum(sci.delta_quantity) as GivenQuantity, \n"+ 
							"  Sum(sci.delta_quantity / m.factor) as SoldQauntity, \n"+ 
							"  SUM( \n"+ 
							"  round( \n"+ 
							"      (ifnull(sci.delta_price, si.UNIT_SALE_PRICE) / (1 + (si.vat/100))) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n"+ 
							"       * (CASE \n"+ 
							"          WHEN s.DISCOUNT_METHOD= 0 THEN \n"+ 
							"            1/(1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100)) -- Tyrgowski metod \n"+ 
							"          ELSE \n"+ 
							"            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) -- Mat. metod \n"+ 
							"          END) \n"+ 
							"  , 2) \n"+ 
							"      ) as SaleValueNoVAT, \n"+ 
							"  SUM( \n"+ 
							"  round( \n"+ 
							"      ifnull(sci.delta_price, si.UNIT_SALE_PRICE) * ifNull(sci.delta_quantity, si.GIVEN_QUANTITY) / m.factor \n"+ 
							"       * (CASE \n"+ 
							"          WHEN s.DISCOUNT_METHOD= 0 THEN \n"+ 
							"            1/(1 + (si.DISCOUNT/100))*(1 + (s.DISCOUNT/100)) /* Tyrgowski metod */ \n"+ 
							"          ELSE \n"+ 
							"            (1- (si.discount/100))*(1 - (s.DISCOUNT/100)) /* Mat. metod*/ \n"+ 
							"          END) \n"+ 
							"  , 2) \n"+ 
							"    ) as /*SaleValue,*/ SALE_ARTICLE_TOTAL_PRICE_CLIENT, \n"+ 
							"  Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValueNoVAT, \n"+ 
							"  Sum(round(di.BUY_PRICE * ifNull(sci.delta_quantity, 0) / m.factor, 2)) SupplierValue \n"+ 
							"FROM `sale_cor` sc \n"+ 
							"INNER JOIN `sale_cor_item` SCI ON (SCI.`sale_cor_id` = SC.`id`) and (SCI.`PHARM_ID` = sc.`PHARM_ID`) \n"+ 
							"INNER JOIN `sale_item` SI ON (SCI.`sale_item_id` = SI.`id`) and (SCI.`PHARM_ID` = si.`PHARM_ID`) \n"+ 
							"INNER JOIN `delivery_item` DI on (DI.`id` = si.`delivery_item_id`) and (di.`PHARM_ID` = si.`PHARM_ID`) \n"+ 
							"INNER JOIN `sale` S ON (S.ID = SI.SALE_ID) AND (S.`PHARM_ID` = SI.`PHARM_ID`) AND (S.SALE_TYPE_ID = 1) \n"+ 
							"INNER JOIN `article` aa on (aa.`id` = si.`article_id`) \n"+ 
							"INNER JOIN `measure` m ON (m.`article_id` = si.`article_id`) AND (M.IS_ATOMIC = 'T') \n"+ 
							"INNER JOIN `measure` m1 ON (m1.`article_id` = si.`article_id`) and (m1.Factor = 1) \n"+ 
							"INNER JOIN `measure_name` mn ON (mn.id = m1.`measure_name_id`) \n"+ 
							"WHERE \n"+ 
							"  (sc.`PHARM_ID` = %1$s) and \n"+ 
							"  (sc.document_date >= '%3$s') and (sc.document_date <= '%4$s')  %2$s \n"+ 
							" and  S.INVOICE_NO IS NOT NULL \n"+ 
							" GROUP BY s.id \n"+ 
							") PR \n"+ 
							"  ) SP \n"+ 
							"  LEFT OUTER JOIN DRUG_SALE DS ON (DS.ID = SP.SALE_ID) AND (DS.`PHARM_ID` = %1$s) \n"+ 
							"  INNER JOIN SALE S ON (S.ID = SP.SALE_ID) AND (S.`PHARM_ID` = %1$s) \n"+ 
							"  INNER JOIN N_SALE_TYPE NST ON (NST.ID = S.SALE_TYPE_ID) \n"+ 
							"  LEFT OUTER JOIN N_PAYMENT_TYPE NPT ON (S.PAYMENT_TYPE_ID = NPT.ID) \n"+ 
							"  LEFT OUTER JOIN SALE_COR SC ON (SC.SALE_ID = S.ID) AND (SC.`PHARM_ID` = S.`PHARM_ID`) \n"+ 
							"  INNER JOIN `pharmacy` ph on (ph.`ID` = %1$s) \n"+ 
							"GROUP BY \n"+ 
							"  SP.SALE_ID \n";
		
		ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
		String aStartDateFilterStr = getParamStartDateSql(aReport, true); 
		String aEndDateFilterStr = getParamEndDateSql(aReport, false); 
		String aSaleTypeFilterStr = getSaleTypeSqlFilter(aReport);
		for (Pharmacy ph: aSelPharmacy){
			DatabaseConnector.executeSQL(String.format(aDropTempTable, ph.getID()), aReport.getConnection());
			DatabaseConnector.executeSQL(String.format(aCreateTempTable, ph.getID()), aReport.getConnection());
			DatabaseConnector.executeSQL(String.format(aFillTempTable, ph.getID(), aSaleTypeFilterStr, aStartDateFilterStr, aEndDateFilterStr), aReport.getConnection());
		}

		String aColumns = "";
		String AllSelects = "";
		for (Pharmacy ph: aSelPharmacy){
			String aSelect = String.format("SELECT * FROM TmpSaleInvList%1$s", ph.getID());
			if (AllSelects.equals("")) 
				AllSelects =  aSelect;
			else{
				AllSelects = AllSelects + "\nUNION ALL\n" + aSelect;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT *\n");
		sb.append("FROM (" + AllSelects + ") PR\n");
		sb.append("ORDER BY SaleDate");
		rs = DatabaseConnector.openSQL(sb.toString(), aReport.getConnection());

		return rs;
	}
	
	
	public static ResultSet getPriceListDataSet(Report aReport){
		ResultSet rs = null;		
		
		String aDropTempTableIfExists = "DROP TEMPORARY TABLE IF EXISTS `TmpPriceList%1$s`;";
		
		String aCreateTempTable = "CREATE TEMPORARY TABLE `TmpPriceList%1$s`( \n"+
								  "  ArticleID int not null, \n"+
								  "  ArticleName varchar(100), \n"+
								  "  ArticleNZOKCode varchar(5), \n"+
								  "  MeasureFactor int, \n"+
								  "  MeasureName varchar(100), \n"+
								  "  BestPrice double precision); \n";

		String aFillTempTable = "INSERT `TmpPriceList%1$s` \n"+
          "SELECT \n"+
          "  a.`ID` AS ArticleID, \n"+
          "  a.`CYR_NAME` AS ArticleName, \n"+
          "  ifnull(an.`NZOK_CODE`, '     ') AS ArticleNZOKCode, \n"+
          "  m.`FACTOR` AS MeasureFactor, \n"+
          "  mn.`NAME` AS MeasureName, \n"+
          "  min(di.`SALE_PRICE`) AS BestPrice \n"+
          "FROM article a \n"+
          " INNER JOIN `delivery_item` di ON (di.articleid = a.id) and (di.`PHARM_ID` = %1$s) \n"+
          "  %2$s \n"+
          " INNER JOIN `measure` m on (m.`article_id` = di.`articleid`) and (m.`is_atomic` = 'T') \n"+
          " INNER JOIN `measure_name` mn on (mn.`id` = m.`measure_name_id`) \n"+
          " LEFT OUTER JOIN `article_nzok` an on (an.`id` = di.`articleid`) \n"+
          " WHERE (di.`quantity_left` > 0) \n"+
          "  %3$s \n"+
          "  %4$s \n"+          
          " GROUP BY di.`ArticleID`, a.`CYR_NAME`, an.`NZOK_CODE` \n"; 
		
		ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
		
		String aDelTypeSqlFilterStr = "";
		ReportParameter aParam = aReport.findParamByName("DeliveryTypeID");
		// only a numeric delivery type id is put into the SQL text
		if ((aParam != null) && (!aParam.getParamData().equals("0")) && aParam.getParamData().matches("\\d+"))
			aDelTypeSqlFilterStr = String.format("INNER JOIN `delivery` d on (d.`id` = di.`delivery_id`) and (d.`del_type_id` = %1$s) \n",
				aParam.getParamData());
		
		String aGroupIDsFilterStr = getParamGroupIDsSqlFilter(aReport, "a.`group_id`");
		if (!aGroupIDsFilterStr.equals(""))
			aGroupIDsFilterStr = "\n AND " + aGroupIDsFilterStr + "\n";
		
		String aProducerIDsFilterStr = getParamProducerIDsSqlFilter(aReport, "a.`producer_id`");
		if (!aProducerIDsFilterStr.equals(""))
			aProducerIDsFilterStr = "\n AND " + aProducerIDsFilterStr + "\n";
		
		for (Pharmacy ph: aSelPharmacy){

			DatabaseConnector.executeSQL(String.format(aDropTempTableIfExists, ph.getID()), aReport.getConnection());

			DatabaseConnector.executeSQL(String.format(aCreateTempTable, ph.getID()), aReport.getConnection());
			
			DatabaseConnector.executeSQL(String.format(aFillTempTable, ph.getID(), aDelTypeSqlFilterStr, 
					aGroupIDsFilterStr, aProducerIDsFilterStr), aReport.getConnection());

		}
		

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ArticleID, ArticleName, ArticleNZOKCode, MeasureFactor, MeasureName \n");
		String aColumns = "";
		String AllSelects = "";
		for (Pharmacy ph: aSelPharmacy){
			aColumns = aColumns + "\n" + String.format(" ,Sum(BestPrice%1$s) as BestPrice%1$s \n", ph.getID());

			String aSelect = "SELECT ArticleID, ArticleName, ArticleNZOKCode, MeasureFactor, MeasureName \n";
						     
			for (Pharmacy ph1: aSelPharmacy){
				if (ph1.getID() == ph.getID()){
					aSelect = aSelect + String.format(",BestPrice as BestPrice%1$s", ph.getID());
				}else{
					aSelect = aSelect + String.format(",null as BestPrice%1$s ", ph1.getID());
				}
			}
			
			aSelect = aSelect + String.format(" FROM `TmpPriceList%1$s` ", ph.getID());
			
			if (AllSelects.equals("")) 
				AllSelects =  aSelect;
			else{
				AllSelects = AllSelects + "\nUNION ALL\n" + aSelect;
			}
		}
		
		sb.append(aColumns + " \n");
		sb.append("FROM (" + AllSelects + ") PR \n"); 
		sb.append("GROUP BY ArticleID, ArticleName, ArticleNZOKCode, MeasureFactor, MeasureName \n");
		sb.append("ORDER BY ArticleName \n");

		rs = DatabaseConnector.openSQL(sb.toString(), aReport.getConnection());
		
		return rs;
	}
	
	
	public static ResultSet getOrderPreviewDataSet(Report aReport){
		final Order aOrder;
		aOrder = new Order();
		OrderController.loadOrder(aOrder, 
				Integer.parseInt(aReport.findParamByName("OrderID").getParamData()));
		
		int pharmID = -1;
		try{
			pharmID = Integer.parseInt(aReport.findParamByName("PharmID").getParamData());
		}catch(Exception e){
			pharmID = -1;
		}
		if (pharmID > -1)
			aOrder.setSelectedPharmacies(pharmID + "");
		
		String sql = OrderController.getOrderItemsViewSqlForPreview(aOrder, true);  
		return DatabaseConnector.openSQL(sql);
	}
	
	
	public static ResultSet fillDataSet(Report aReport){
		ResultSet rs =null;

		switch (aReport.getReportType()){
			case DNEVNIK_NA_POKUPKITE:{
				rs = getDnevnikNaPokupkiteDataSet(aReport);
				break;
			}
			case SUPPLIER_PAYMENTS:{
				rs = getSupplierPaymentsDataSet(aReport);
				break;
			}
			case RECAPITULACIA:{
				rs = getRecapitulaciaDataSet(aReport);
				break;
			}
			case EXPIRYING_ARTICLES:{
				rs = getExpiryingArticlesDataSet(aReport);
				break;
			}
			case DISCHARGES_STATS:{
				rs = getDischargesStatsDataSet(aReport);
				break;
			}
			case SALE_INVOICES_LIST_GENERAL:{
				rs = getSaleInvoicesListGeneralDataSet(aReport);
				break;
			}
			case PRICE_LIST:{
				rs = getPriceListDataSet(aReport);
				break;
			}
			case ORDER_PREVIEW:{
				rs = getOrderPreviewDataSet(aReport);
				break;
			}
			default:{
				rs = DatabaseConnector.openSQL(getSQLStatement(aReport), aReport.getConnection());
				break;
			}			
		}
		
		return rs;
	}
	
	
	public static String getFirstSortFieldName(Report aReport){
		String aRes = "";
		if (aReport.getSortFields().size() > 0){
			SortField aFld = aReport.getSortFields().get(0 );
			aRes = aFld.getName();
		}
		return aRes;
	}

	public static String getFirstSortFieldSignature(Report aReport){
		String aRes = "";
		if (aReport.getSortFields().size() > 0){
			SortField aFld = aReport.getSortFields().get(0 );
			aRes = aFld.getSignature();
		}
		return aRes;
	}
	
}
