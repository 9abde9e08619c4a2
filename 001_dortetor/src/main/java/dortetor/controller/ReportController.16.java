package dortetor.controller;
import java.sql.ResultSet;
import java.util.ArrayList;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportParameter;
import dortetor.businessobjects.SortField;
import dortetor.data.DatabaseConnector;

public class ReportController {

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
							"  (s.sale_date >= '%3$s') and (s.sale_date < '%4$s') %2$s \n"+ 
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
							"  Sum(round(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValueNoVAT, \n"+ 
							"  Sum(round(di.BUY_PRICE * si.GIVEN_QUANTITY / m.factor, 2)) SupplierValue \n"+ 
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
							"  (sc.document_date >= '%3$s') and (sc.document_date < '%4$s')  %2$s \n"+ 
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
		String aEndDateFilterStr = getParamEndDateSql(aReport, true); 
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
		ResultSet rs = DatabaseConnector.openSQL(sql);		 	
		return rs;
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
			SortField aFld = (SortField) aReport.getSortFields().get(0 );
			aRes = aFld.getName();
		}
		return aRes;
	}

	public static String getFirstSortFieldSignature(Report aReport){
		String aRes = "";
		if (aReport.getSortFields().size() > 0){
			SortField aFld = (SortField) aReport.getSortFields().get(0 );
			aRes = aFld.getSignature();
		}
		return aRes;
	}
	
}
