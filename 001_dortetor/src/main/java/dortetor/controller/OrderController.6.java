package dortetor.controller;
import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderController {

	/**
	* Adds to TmpSpNewOrderDataType2_<pharmID> the articles of the order that other pharmacies
	* ordered but the given pharmacy did not, with zero quantities and the last delivery prices.
	*/
	private static void genDummyItemsOrderDataType2DataSet(Order aOrder, int aPharmID) {
		
		// Temporary tables belong to the connection, so every statement here must run on
		// aOrder.getConnection(). The pharmacy ID suffix lets several pharmacies' tables sit side
		// by side on that connection. Dropping first lets the method run again on the same
		// connection without the create failing.
		String cDropIfExistsTmpDummySpNewOrderDataType2 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType2_%1$s;";
		// The primary key on article_id rejects a second row for the same article. The insert
		// below relies on TmpSpNewOrderArtInfo<pharmID> holding at most one row per article.
		String cCreateTmpDummySpNewOrderDataType2 = 
				"create temporary table TmpDummySpNewOrderDataType2_%1$s ( " +  
						"\n  ARTICLE_ID int, " + 
						"\n  GROUP_ID int, " + 
						"\n  NAME varchar(100), " +
						"\n  CYR_NAME varchar(100), " +
						"\n  NZOK_CODE  varchar(5), " + 
						"\n  RESERVE_MEASURE_ID int, " + 
						"\n  ANZOK_MIN_RESERVE_MEASURE_ID int, " + 
						"\n  GENERICA varchar(100), " + 
						"\n  ACTIVE_QUANTITY varchar(50), " + 
						"\n  ARTICLE_NZOK_IS_FREE  char(1), " + 
						"\n  QUANTITY_MIN_RESERVE int, " + 
						"\n  QUANTITY_MAX_RESERVE int, " + 
						"\n  ATOMIC_MEASURE_ID int, " + 
						"\n  ATOMIC_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_ID int, " + 
						"\n  AUTO_DELIVERY_MEASURE_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_NAME varchar(100), " + 
						"\n  QUANTITY_LEFT int, " + 
						"\n  QUANTITY_SOLD int, " + 
						"\n  ARTICLE_NZOK_IS_ACTIVE char(1), " +
						"\n  ARTICLE_IS_DRUG char(1), " +
						"\n  primary key(article_id));";
		// sp1 is an anti-join. It keeps articles in this order placed by other pharmacies and
		// drops any article the given pharmacy also has in the same order. %1$s is the pharmacy
		// ID, used both in table names and in comparisons. %2$s must expand to exactly two
		// comma-terminated columns, filling QUANTITY_MIN_RESERVE and QUANTITY_MAX_RESERVE. The
		// order ID is concatenated directly and is not a format argument. The INNER JOIN on
		// MMINRES drops articles whose MIN_RESERVE_MEASURE_ID has no MEASURE row. The NZOK measure
		// join is outer, so a missing NZOK measure only yields NULL.
		String cInsertTmpDummySpNewOrderDataType2 = 
				"insert into TmpDummySpNewOrderDataType2_%1$s " + 
					"\nSELECT " + 
					"\n  SP.ARTICLE_ID, " + 
					"\n  SP.ARTICLE_GROUP_ID, " + 
					"\n  SP.ARTICLE_NAME, " + 
					"\n  SP.ARTICLE_CYR_NAME, " + 
					"\n  SP.ARTICLE_NZOK_NZOK_CODE, " + 
					"\n  SP.MIN_RESERVE_MEASURE_ID, " + 
					"\n  SP.NZOK_MIN_RESERVE_MEASURE_ID, " + 
					"\n  SP.ARTICLE_GENERICA, " + 
					"\n  SP.ARTICLE_ACTIVE_QUANTITY, " + 
					"\n  SP.ARTICLE_NZOK_IS_FREE, " + 
					"\n%2$s " +
					"\n  SP.ATOMIC_MEASURE_ID, " + 
					"\n  SP.ATOMIC_FACTOR, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_ID, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_FACTOR, " + 
					"\n  SP.AUTO_DELIVERY_MEASURE_NAME, " + 
					"\n  SP.QUANTITY_LEFT, " + 
					"\n  0 /*NULL*/ as QUANTITY_SOLD, " + 
					"\n  SP.ARTICLE_NZOK_IS_ACTIVE, " +
					"\n  SP.AARTICLE_IS_DRUG " + 
				"\nFROM " + 
				"\n(select " + 
				"\n  distinct(doic.ARTICLE_ID) ARTICLE_ID " + 
				"\nfrom delivery_order_item_central doic " + 
				"\nleft outer join " + 
				"\n(select " + 
				"\n  distinct(doic1.article_id) article_id " + 
				"\n from delivery_order_item_central doic1 " +  
				"\n where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = " + aOrder.getID() + ") " + 
				"\n" + ") sp2 on (sp2.article_id = doic.article_id) " + 
				"\n" + "where (doic.delivery_order_id = " + aOrder.getID() + ") and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) " + 
					"\n" + ") sp1 " + 
					"\n" + "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) " + 
					"\n" + "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ " +
					"\n" + "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) " +
					"\n" + "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";
				    
		// Reserves are converted from their own measure to atomic units: reserve / measure factor
		// * atomic factor. For example, 20 / 10 * 5 = 10. The result is stored in an int column. A
		// NULL reserve or a missing NZOK measure becomes 0. Delivery type 1 uses the general
		// reserves, and every other type uses the NZOK ones.
		String aMinMaxReserveFields = 
				(aOrder.getDeliveryTypeID() == 1 ?
				"  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
				"\n coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " : 
				"  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
				"\n coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),"					
				); 
		Object[] reserveArgs = new Object[] {"" + aPharmID, aMinMaxReserveFields};
		// Order matters: drop, create, then fill. The insert also reads
		// TmpSpNewOrderArtInfo<pharmID>, which must already exist on this connection.
		DatabaseConnector.executeSQL(String.format(cDropIfExistsTmpDummySpNewOrderDataType2, aPharmID), aOrder.getConnection());			
		DatabaseConnector.executeSQL(String.format(cCreateTmpDummySpNewOrderDataType2, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertTmpDummySpNewOrderDataType2, reserveArgs), aOrder.getConnection());
		
//		Copy the missing articles into the order data table together with their last delivery prices.
		String cSpNewOrderDataType2 = "insert into TmpSpNewOrderDataType2_%1$s " + 
				"\nselect " + 
				"\n  TP1.ARTICLE_ID, " + 
				"\n  0 as QUANTITY_SOLD, " + 
				"\n  TP1.GROUP_ID, " + 
				"\n  TP1.NAME, " + 
				"\n  TP1.CYR_NAME, " + 
				"\n" + 
					(aOrder.getDeliveryTypeID() == 1 ? 
					"  TP1.RESERVE_MEASURE_ID, " + 
					"\n  TP1.QUANTITY_MIN_RESERVE, " + 
					"\n  TP1.QUANTITY_MAX_RESERVE, ": 
					"  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, " + 
					"\n  TP1.QUANTITY_MIN_RESERVE, " + 
					"\n  TP1.QUANTITY_MAX_RESERVE, ") +
				"\n  TP1.GENERICA, " + 
				"\n  TP1.ARTICLE_IS_DRUG, " +
				"\n  TP1.ACTIVE_QUANTITY, " + 
				"\n  TP1.NZOK_CODE, " + 
				"\n  TP1.ARTICLE_NZOK_IS_ACTIVE, " + 
				"\n  TP1.ARTICLE_NZOK_IS_FREE, " + 
				"\n  TP1.ATOMIC_MEASURE_ID, " + 
				"\n  TP1.ATOMIC_FACTOR, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_ID, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_FACTOR, " + 
				"\n  TP1.AUTO_DELIVERY_MEASURE_NAME, " + 
				"\n  TP1.QUANTITY_LEFT, " + 
				"\n  0 QUANTITY_ORDERED, " + 
				"\n  spr1.DeliveryPrice, " + 
				"\n  spr1.BuyPrice, " + 
				"\n  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, " + 
				"\n  spr1.SupplierID " + 
			"\nfrom TmpDummySpNewOrderDataType2_%1$s tp1 " +
			"\nleft outer join " +  
			"\n( " + 
			    	"\nSELECT " + 
			    			"\n  DI.ID DeliveryItemID, " + 
			    		    "\n  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, " + 
			    		    "\n  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, " + 
					     	"\n  DI.`ARTICLEID` ArticleID, " +
					        "\n  S.`NAME` SupplierName, " + 
					        "\n  D.`SUPPLIER_ID` SupplierID " + 
				    "\nFROM DELIVERY_ITEM DI " + 
				    "\n  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) " + 
				    "\n  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) " +
	    			"\n  INNER JOIN " + 
	    			   "\n    ( " + 
									"\n        %2$s " +
									"\n    ) Spr on (Spr.DeliveryItemID = DI.`ID`) " + 
				"\n  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) " +  
				"\nWHERE " + 
					"\n  (DI.`PHARM_ID` = %1$s) " + 
					"\n " + 
				"\nGROUP BY " +
	    			"\n  DI.ID, DI.SUPPLIER_UNIT_PRICE, " + 
	    		    "\n  DI.BUY_PRICE, D.DEL_DATE " +
				"\nORDER BY " +
					"\n  D.DEL_DATE DESC, DI.ID DESC " + 
			"\n) spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n"; 
		// The returned SQL is placed as %2$s inside the INNER JOIN. Only delivery items it lists
		// contribute a price, so the outer left join leaves prices NULL for articles it does not
		// cover. Those rows get the fixed text as SupplierName. BuyPrice adds the sum of non-NULL
		// price corrections, for example 10.00 + 0.50 - 0.20 = 10.30. With no corrections it adds
		// 0.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		// %1$s receives the int pharmacy ID, which formats the same as the string used for
		// reserveArgs.
		Object[] args2Array = new Object[] { aPharmID, cSpGetLastDelItemGeneral };
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType2, args2Array), aOrder.getConnection());		
		}
	
	/**
	* Adds to TmpSpNewOrderDataType3_<pharmID> the articles of the order that other pharmacies
	* ordered but the given pharmacy did not, with zero quantities and the last delivery prices.
	*/
	private static void genDummyItemsOrderDataType3DataSet(Order aOrder, int aPharmID) {

		// Same rules as the type 2 method, applied to the Type3 tables. Dropping first lets the
		// create succeed on a reused connection.
		String cDropIfExistsTmpDummySpNewOrderDataType3 = "DROP TEMPORARY TABLE IF EXISTS TmpDummySpNewOrderDataType3_%1$s;";
		String cCreateTmpDummySpNewOrderDataType3 = 
				"create temporary table TmpDummySpNewOrderDataType3_%1$s ( " +  
						"\n  ARTICLE_ID int, " + 
						"\n  GROUP_ID int, " + 
						"\n  NAME varchar(100), " +
						"\n  CYR_NAME varchar(100), " +
						"\n  NZOK_CODE  varchar(5), " + 
						"\n  RESERVE_MEASURE_ID int, " + 
						"\n  ANZOK_MIN_RESERVE_MEASURE_ID int, " + 
						"\n  GENERICA varchar(100), " + 
						"\n  ACTIVE_QUANTITY varchar(50), " + 
						"\n  ARTICLE_NZOK_IS_FREE  char(1), " + 
						"\n  QUANTITY_MIN_RESERVE int, " + 
						"\n  QUANTITY_MAX_RESERVE int, " + 
						"\n  ATOMIC_MEASURE_ID int, " + 
						"\n  ATOMIC_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_ID int, " + 
						"\n  AUTO_DELIVERY_MEASURE_FACTOR int, " + 
						"\n  AUTO_DELIVERY_MEASURE_NAME varchar(100), " + 
						"\n  QUANTITY_LEFT int, " + 
						"\n  QUANTITY_SOLD int, " + 
						"\n  ARTICLE_NZOK_IS_ACTIVE char(1), " + 
						"\n  ARTICLE_IS_DRUG char(1), " +
						"\n  primary key(article_id));";
		// The anti-join keeps articles other pharmacies put in this order that the given pharmacy
		// did not. %2$s must supply exactly the two reserve columns with a trailing comma.
		// Articles without a MEASURE row for MIN_RESERVE_MEASURE_ID are dropped by the INNER JOIN.
		String cInsertTmpDummySpNewOrderDataType3 = "insert into TmpDummySpNewOrderDataType3_%1$s " + 
				"\nSELECT " + 
				"\n  SP.ARTICLE_ID, " + 
				"\n  SP.ARTICLE_GROUP_ID, " + 
				"\n  SP.ARTICLE_NAME, " + 
				"\n  SP.ARTICLE_CYR_NAME, " + 
				"\n  SP.ARTICLE_NZOK_NZOK_CODE, " + 
				"\n  SP.MIN_RESERVE_MEASURE_ID, " + 
				"\n  SP.NZOK_MIN_RESERVE_MEASURE_ID, " + 
				"\n  SP.ARTICLE_GENERICA, " + 
				"\n  SP.ARTICLE_ACTIVE_QUANTITY, " + 
				"\n  SP.ARTICLE_NZOK_IS_FREE, " + 
				"\n%2$s " +
				"\n  SP.ATOMIC_MEASURE_ID, " + 
				"\n  SP.ATOMIC_FACTOR, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_ID, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_FACTOR, " + 
				"\n  SP.AUTO_DELIVERY_MEASURE_NAME, " + 
				"\n  SP.QUANTITY_LEFT, " + 
				"\n  0 /*NULL*/ as QUANTITY_SOLD, " + 
				"\n  SP.ARTICLE_NZOK_IS_ACTIVE, " +
				"\n  SP.AARTICLE_IS_DRUG " + 
			"\nFROM " + 
			"\n(select " + 
			"\n  distinct(doic.ARTICLE_ID) ARTICLE_ID " + 
			"\nfrom delivery_order_item_central doic " + 
			"\nleft outer join " + 
			"\n(select " + 
			"\n  distinct(doic1.article_id) article_id " + 
			"\n from delivery_order_item_central doic1 " +  
			"\n where (doic1.pharm_id = %1$s) and (doic1.delivery_order_id = " + aOrder.getID() + ") " + 
			"\n" + ") sp2 on (sp2.article_id = doic.article_id) " + 
			"\n" + "where (doic.delivery_order_id = " + aOrder.getID() + ") and (doic.PHARM_ID != %1$s) and (sp2.article_id is null) " + 
				"\n" + ") sp1 " + 
				"\n" + "INNER JOIN TmpSpNewOrderArtInfo%1$s SP on (SP.ARTICLE_ID = sp1.ARTICLE_ID) " + 
				"\n" + "/* Join-ove zaradi mqrkata na minimalniq zapas, koito ne se pazi v atomarna mqrka */ " +
				"\n" + "INNER JOIN MEASURE MMINRES ON (MMINRES.ID = SP.MIN_RESERVE_MEASURE_ID) " +
				"\n" + "LEFT OUTER JOIN MEASURE MNZOKMINRES ON (MNZOKMINRES.ID = SP.NZOK_MIN_RESERVE_MEASURE_ID)";
		    
		// Delivery type 1 takes the general reserves, any other type the NZOK reserves. Both are
		// converted to atomic units, and NULL becomes 0.
		String aMinMaxReserveFields = 
			(aOrder.getDeliveryTypeID() == 1 ? 
			"  coalesce(SP.MIN_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
			"\n coalesce(SP.MAX_RESERVE / MMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " : 
			"  coalesce(SP.NZOK_MIN_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0), " +
			"\n coalesce(SP.NZOK_MAX_RESERVE / MNZOKMINRES.FACTOR * SP.ATOMIC_FACTOR, 0),"					
		); 
		Object[] reserveArgs = new Object[] {"" + aPharmID, aMinMaxReserveFields};
		// Drop, create and insert must run in this order on the same connection that holds
		// TmpSpNewOrderArtInfo<pharmID>.
		DatabaseConnector.executeSQL(String.format(cDropIfExistsTmpDummySpNewOrderDataType3, aPharmID), aOrder.getConnection());			
		DatabaseConnector.executeSQL(String.format(cCreateTmpDummySpNewOrderDataType3, aPharmID), aOrder.getConnection());
		DatabaseConnector.executeSQL(String.format(cInsertTmpDummySpNewOrderDataType3, reserveArgs), aOrder.getConnection());
			
//		Copy the missing articles into the order data table together with their last delivery prices.
		String cSpNewOrderDataType3 = "insert into TmpSpNewOrderDataType3_%1$s " + 
			"\nselect " + 
			"\n  TP1.ARTICLE_ID, " + 
			"\n  0 as QUANTITY_SOLD, " + 
			"\n  TP1.GROUP_ID, " + 
			"\n  TP1.NAME, " + 
			"\n  TP1.CYR_NAME, " + 
			"\n" + 
				(aOrder.getDeliveryTypeID() == 1 ? 
				"  TP1.RESERVE_MEASURE_ID, " + 
				"\n  TP1.QUANTITY_MIN_RESERVE, " + 
				"\n  TP1.QUANTITY_MAX_RESERVE, ": 
				"  TP1.ANZOK_MIN_RESERVE_MEASURE_ID, " + 
				"\n  TP1.QUANTITY_MIN_RESERVE, " + 
				"\n  TP1.QUANTITY_MAX_RESERVE, ") +
			"\n  TP1.GENERICA, " + 
			"\n  TP1.ARTICLE_IS_DRUG, " +
			"\n  TP1.ACTIVE_QUANTITY, " + 
			"\n  TP1.NZOK_CODE, " + 
			"\n  TP1.ARTICLE_NZOK_IS_ACTIVE, " + 
			"\n  TP1.ARTICLE_NZOK_IS_FREE, " + 
			"\n  TP1.ATOMIC_MEASURE_ID, " + 
			"\n  TP1.ATOMIC_FACTOR, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_ID, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_FACTOR, " + 
			"\n  TP1.AUTO_DELIVERY_MEASURE_NAME, " + 
			"\n  TP1.QUANTITY_LEFT, " + 
			"\n  0 QUANTITY_ORDERED, " + 
			"\n  spr1.DeliveryPrice, " + 
			"\n  spr1.BuyPrice, " + 
			"\n  COALESCE(spr1.SupplierName, 'Няма доставки за периода!') SupplierName, " + 
			"\n  spr1.SupplierID " + 
		"\nfrom TmpDummySpNewOrderDataType3_%1$s tp1 " +
		"\nleft outer join " +  
		"\n( " + 
		    	"\nSELECT " + 
		    			"\n  DI.ID DeliveryItemID, " + 
		    		    "\n  DI.SUPPLIER_UNIT_PRICE as DeliveryPrice, " + 
		    		    "\n  DI.BUY_PRICE + COALESCE(SUM(ICI.DELTA_PRICE), 0) BuyPrice, " + 
				     	"\n  DI.`ARTICLEID` ArticleID, " +
				        "\n  S.`NAME` SupplierName, " + 
				        "\n  D.`SUPPLIER_ID` SupplierID " + 
			    "\nFROM DELIVERY_ITEM DI " + 
			    "\n  LEFT OUTER JOIN DELIVERY D ON (D.ID = DI.DELIVERY_ID) AND (D.`PHARM_ID` = DI.`PHARM_ID`) " + 
			    "\n  LEFT OUTER JOIN INV_COR_ITEM ICI ON (ICI.DELIVERY_ITEM_ID = DI.ID) AND (ICI.`PHARM_ID` = DI.`PHARM_ID`) AND NOT (ICI.DELTA_PRICE IS NULL) " +
    			"\n  INNER JOIN " + 
    			   "\n    ( " + 
								"\n        %2$s " +
								"\n    ) Spr on (Spr.DeliveryItemID = DI.`ID`) " + 
			"\n  LEFT OUTER JOIN SUPPLIER S ON (S.ID = D.`SUPPLIER_ID`) " +  
			"\nWHERE " + 
				"\n  (DI.`PHARM_ID` = %1$s) " + 
				"\n " + 
			"\nGROUP BY " +
    			"\n  DI.ID, DI.SUPPLIER_UNIT_PRICE, " + 
    		    "\n  DI.BUY_PRICE, D.DEL_DATE " +
			"\nORDER BY " +
				"\n  D.DEL_DATE DESC, DI.ID DESC " + 
		"\n) spr1 on (spr1.ARTICLEID = tp1.`ARTICLE_ID`) \n"; 
		// Only delivery items returned by this SQL can supply prices. Articles it misses keep NULL
		// prices and the fixed supplier text.
		String cSpGetLastDelItemGeneral = getGetLastDelItemGeneralSql(aOrder, aPharmID, -1);
		Object[] args2Array = new Object[] { aPharmID, cSpGetLastDelItemGeneral };
		DatabaseConnector.executeSQL(String.format(cSpNewOrderDataType3, args2Array), aOrder.getConnection());	
	}		
	
}
