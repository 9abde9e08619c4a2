package dortetor.controller;
import java.sql.ResultSet;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;

public class ReportController {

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
		String aArticleGroupIDFilterStr = getParamGroupIDsSqlFilter(aReport, "aa.`GROUP_ID`");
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
        String aEndDateFilterStr = getParamEndDateSql(aReport, true);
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

}
