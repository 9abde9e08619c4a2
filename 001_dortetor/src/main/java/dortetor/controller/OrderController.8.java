package dortetor.controller;

import java.util.ArrayList;

import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;

/**
 * Static helpers that generate order data and build the order item SQL. The per-pharmacy name,
 * caption and width arrays must stay index-aligned with the pivot columns in the SQL.
 */
public class OrderController extends Object{
	
	/*
	 * ************************************************************************************
	 * Generation of data for the order
	 * ************************************************************************************
	*/	
	
	public static void genOrderDataSet(Order aOrder){
		// fix missing auto_delivery_measure_id in article table
		String aSQL =
			  "UPDATE ARTICLE A SET A.AUTO_DELIVERY_MEASURE_ID = ( \n"+
			  "\t\t  SELECT \n"+
			  "\t\t    M.ID \n"+
			  "\t\t  FROM MEASURE M \n"+
			  "\t\t  WHERE M.ARTICLE_ID=A.ID AND M.FACTOR = 1) \n"+
			  "\t\tWHERE NOT EXISTS ( \n"+
			  "\t\t  SELECT M.ID FROM MEASURE M WHERE M.ID=A.AUTO_DELIVERY_MEASURE_ID \n"+
			  "\t\t  ); \n";
		// This runs before any data is generated, so that later joins on AUTO_DELIVERY_MEASURE_ID
		// find a measure. An article whose current value matches no measure gets its FACTOR = 1
		// measure, or null if it has none.
		DatabaseConnector.executeSQL(aSQL, aOrder.getConnection());
		ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacies(aOrder);
		// Order type 0 only creates an empty master record and skips both the real and the dummy
		// generation.
		if (aOrder.getOrderType()==0){
			// if only an empty order is to be created then bypass data generating and just create empty record
			insertDelOrderEmptyMaster(aOrder, aSelectedPharmacyList);
		}else{	
			// generate order data tmp tables for each selected pharmacy
			for (Pharmacy aPharmacy: aSelectedPharmacyList){
	    		genOrderDataTypeXTempDataSet(aOrder, aPharmacy.getID());
			}
			
			// create items for master based on quantities in each tmp table
			insertGeneratedOrderData(aOrder, aSelectedPharmacyList);
			
			// generate dummy data for each selected pharmacy
			String aTmpTableName = getObjectTempTableName(aOrder);	
			// The temp table name is a format pattern filled with the pharmacy ID. Each table is
			// emptied here so the dummy pass does not see the rows already used for the real
			// items.
			for (Pharmacy aPharmacy: aSelectedPharmacyList){
				// delete tmp table data before populating
				DatabaseConnector.executeSQL(
						String.format("delete from %1$s; "
							,String.format(aTmpTableName, aPharmacy.getID()))	
				  	,aOrder.getConnection());
				// insert dummy data
				getDummyItemsForDataTypeXTempDataSet(aOrder, aPharmacy.getID());
			}
			
			// create dummy items for master based on quantities in each tmp table
			insertGeneratedDummyOrderData(aOrder, aSelectedPharmacyList);
		}	
	}
	
	/*
	 * ************************************************************************************
	 * Methods relating to properties of order fields
	 * ************************************************************************************
	*/		
		
	public static String[] getGeneralFieldNames(Order aOrder) {
		String[] aRes = new String[] {
				"ARTICLE_ID"
				,"ARTICLE_NZOK_CODE"
				,"ARTICLE_CYR_NAME"
				,"QUANTITY_MIN_RESERVE"
				,"QUANTITY_MAX_RESERVE"
				};

		return aRes;
	}		
	
	public static String[] getGeneralFieldCaptions(Order aOrder) {
		String[] aRes = new String[] {
				 "Код"
				,"НЗОК код"
				,"Наименование (кир.)"
				,"Мин. резерв"				
				,"Макс. резерв"	
				};

		return aRes;
	}	
	
	public static int[] getGeneralFieldNamesWidths(Order aOrder) {
		int[] aRes = new int[] {
				 10
				,20
				,280
				,120
				,60
				,60
				,20
				,20
				};

		return aRes;
	}
	
	public static String[] getLocalFieldNames(Order aOrder) {
		String[] aLocalFieldNames = new String[] {
				"QUANTITY_LEFT"
				,"QUANTITY_SOLD"
				,"QUANTITY_ORDERED"
				,"BUY_PRICE"
				,"SUPPLIER_NAME"
				};

		return aLocalFieldNames;
	}
	
	/**
	 * Types align index by index with getLocalFieldNames.
	 */
	public static DataObjectPropertyType[] getLocalFieldDataTypes(Order aOrder) {
		DataObjectPropertyType[] aLocalFieldNames = new DataObjectPropertyType[] {
				DataObjectPropertyType.FLOAT
				,DataObjectPropertyType.FLOAT				
				,DataObjectPropertyType.INTEGER				
				,DataObjectPropertyType.FLOAT
				,DataObjectPropertyType.STRING
				};

		return aLocalFieldNames;
	}	
	
	public static String[] getObjectFieldNames(Order aOrder) {
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		// Size is local field count × selected pharmacies, and each name gets the pharmacy ID
		// appended, e.g. QUANTITY_LEFT7. No selected pharmacy gives an empty array.
		aObjectFields = new String[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			String[] aLocalFieldNames = getLocalFieldNames(aOrder);
			for (int i = 0; i < aLocalFieldNames.length; i++) {
				aObjectFields[j++] = aLocalFieldNames[i]+ph.getID();
			}
		}

		return aObjectFields;
	}
	
	public static String[] getObjectFieldCaptions(Order aOrder) {
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new String[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			// Five captions per pharmacy, in the order of getLocalFieldNames. Changing that list's
			// length without changing this block leaves nulls or overflows the array.
			aObjectFields[j++] = "Нал. кол.";
			aObjectFields[j++] = "Продадено";
			aObjectFields[j++] = "Поръчано";
			aObjectFields[j++] = "Пок. цена";
			aObjectFields[j++] = "Доставчик";
		}

		return aObjectFields;
	}	
	
	public static String[] getTotalFieldNames(Order aOrder) {
		String[] aTotalFieldNames = new String[] {
				"QUANTITY_LEFT"
				,"QUANTITY_SOLD"
				,"QUANTITY_ORDERED"
				};

		return aTotalFieldNames;
	}
	
	public static String[] getTotalFieldCaptions(Order aOrder) {
		String[] aTotalFieldNames = new String[] {
				"Нал. кол."
				,"Продадено"
				,"Поръчано"
				};

		return aTotalFieldNames;
	}	
	
	public static int[] getObjectFieldNamesWidths(Order aOrder) {
		int[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new int[getLocalFieldNames(aOrder).length * aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			// Five widths per pharmacy, in the same order as getLocalFieldNames.
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 30;
			aObjectFields[j++] = 120;
		}

		return aObjectFields;
	}	
	
	public static int[] getTotalFieldWidths(Order aOrder) {
		// Widths align index by index with getTotalFieldNames.
		int[] aTotalFieldWidths = new int[] {
				30
				,30
				,30
				};

		return aTotalFieldWidths;
	}	
	
	/**
	 * Only the ordered quantity of each pharmacy is editable. The names match the ones built in
	 * getObjectFieldNames.
	 */
	public static String[] getEditableFieldNames(Order aOrder) {
		String[] aObjectFields;
		ArrayList<Pharmacy> aSelected = getSelectedPharmacies(aOrder);
		aObjectFields = new String[aSelected.size()];

		int j = 0;
		for (Pharmacy ph: aSelected) {
			aObjectFields[j++] = "QUANTITY_ORDERED"+ph.getID();
		}

		return aObjectFields;
	}	
	
	/*
	 * ************************************************************************************
	 * Methods for getting SQL for order items
	 * ************************************************************************************
	*/	
	
	public static String getOrderItemsInnerSql(Order aOrder){
		StringBuilder sb = new StringBuilder();
		ArrayList<Pharmacy> aSelectedPharm = getSelectedPharmacies(aOrder);
		ArrayList<Pharmacy> aPharmList = getSelectedPharmacies(aOrder);
		// one select per pharmacy; only the current pharmacy's columns carry data, the others are 0
		for (Pharmacy aCurrentPharmacy: aSelectedPharm){
			// The separator goes only between selects. With no selected pharmacy the result is an
			// empty string.
			if (sb.length()>0){
				sb.append("\n union all \n\n");
			}
			sb.append(
					  "select \n"
					+ "  doic.`ARTICLE_ID` as ARTICLE_ID, \n"
					+ "  an.`NZOK_CODE` as ARTICLE_NZOK_CODE, \n"
					+ "  a.`CYR_NAME` as ARTICLE_CYR_NAME, \n"
			);
			for (Pharmacy ph: aPharmList){
				// Pivot: every select in the union lists the columns of all pharmacies, and only
				// the current pharmacy's columns read doic while the rest are 0. With pharmacies 3
				// and 5, the rows for 3 give QUANTITY_LEFT3 = doic value and QUANTITY_LEFT5 = 0,
				// so the column lists match for union all and the outer sum merges them per
				// article.
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_LEFT` ":"  0");
				sb.append(
						   " as QUANTITY_LEFT"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_SOLD` ":"  0");
				sb.append(
						   " as QUANTITY_SOLD"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`QUANTITY_ORDERED` ":"  0");
				sb.append(
						   " as QUANTITY_ORDERED"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  round(doic.`BUY_PRICE`, 2) ":"  0");
				sb.append(
						   " as BUY_PRICE"+ph.getID()+", \n");
				sb.append((aCurrentPharmacy.getID()==ph.getID())?"  doic.`SUPPLIER_ID` ":"  0");
				sb.append(
						   " as SUPPLIER_ID"+ph.getID()+", \n");

			}
			// remove the trailing comma
			sb.deleteCharAt(sb.length()-3);
			sb.append(String.format(
						  "from `delivery_order_item_central` doic \n"
						+ "inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n"
						+ "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n"
						+ "  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n"
						+ "   and (doic.`PHARM_ID` = %2$d) \n "
					, aOrder.getID(), aCurrentPharmacy.getID()
			));
		}
		
		return sb.toString();
	}
		
	public static String getOrderItemsOuterViewSql(
			  Order aOrder
			, ArrayList<Pharmacy> aPhList
	){
		StringBuilder sb = new StringBuilder();
		sb.append("select \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name, \n");
		// Delivery type 1 uses the article reserves with the mrf measure, any other type uses the
		// NZOK reserves with mrn. The join chosen further down must use the same condition, or the
		// alias is undefined.
		sb.append((aOrder.getDeliveryTypeID()==1)?
					   "a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					  +"a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
					:"an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					+"an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
		);
		for (Pharmacy ph: aPhList){
			// Raw sums are multiplied by mad.FACTOR / ma.FACTOR. A sum of 3 with mad factor 10 and
			// ma factor 1 gives 30. A null factor from a missing measure makes the value null.
			sb.append(String.format(
						  "  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n"
						, ph.getID()));
			// Other pharmacies contribute 0 here, so the sum returns the single price or supplier
			// id only while an article has at most one item row per pharmacy.
			sb.append(String.format(
					  "  sum(buy_price%1$d)  as buy_price%1$d, \n"
					, ph.getID()));
			sb.append(String.format(
					  "  sum(supplier_id%1$d)  as supplier_id%1$d, \n"
					, ph.getID()));
		}		
		String aStr1 = "";
		String aStr2 = "";
		String aStr3 = "";
		String aStr4 = "";
		for (Pharmacy ph: aPhList){
			aStr1+=(aStr1.length()>0?" + ":"")+String.format(
					  "sum(quantity_left%1$d)"
					, ph.getID());
			aStr2+=(aStr2.length()>0?" + ":"")+String.format(
					  "sum(quantity_sold%1$d)"
					, ph.getID());
			aStr3+=(aStr3.length()>0?" + ":"")+String.format(
					  "(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) "
					, ph.getID());
			// multiply sum(quantity_ordered%1$d) by "mad.`FACTOR` / ma.`FACTOR`)" 
			//  because those are not multiplied yet and after multiplication get price
			aStr4+=(aStr4.length()>0?" + ":"")+String.format(
					  "round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) "
					, ph.getID());
		}
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n"
				, aStr1));
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n"
				, aStr2));				
		// The total is the sum of the per-pharmacy rounded-up values, so it equals the sum of the
		// shown columns. Two pharmacies at 1.2 give 2 + 2 = 4, not ceil(2.4) = 3.
		sb.append(String.format(
				  "(%1$s) as quantity_ordered, \n"
				, aStr3));
		sb.append(String.format(
				  "(%1$s) as total_buy_price, \n"
				, aStr4));
		sb.append(
				  "mnd.`NAME` measure_name, \n");
		// mad_factor is exposed so the outer view can divide ordered quantities back when pricing.
		sb.append(
				  "mad.`FACTOR` mad_factor, \n");
		// remove the trailing comma
		sb.deleteCharAt(sb.length()-3);
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSql(aOrder));
		sb.append(") sp \n");
		sb.append(  "left outer join `article` a on (a.`ID` = sp.article_id) \n"
				  + "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		sb.append((aOrder.getDeliveryTypeID()==1)?
				   "left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n"					
				:"left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n"
		);		
		// ma is the article's atomic measure. More than one atomic measure per article would
		// repeat the sp rows before grouping and inflate the sums.
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		sb.append("group by \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name \n");
		
		return sb.toString();
	}	
	
	public static String getOrderItemsViewSql(Order aOrder, boolean aIsMasterDetailView){
		StringBuilder sb = new StringBuilder();
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);		
		sb.append("select \n");
		sb.append(  "  sp1.article_id, \n");
		sb.append(  "  sp1.article_nzok_code, \n");
		sb.append(  "  sp1.article_cyr_name, \n");
		sb.append(  "  sp1.quantity_min_reserve, \n");
		sb.append(  "  sp1.quantity_max_reserve, \n");
		// The master-detail view leaves out the per-pharmacy columns and keeps only the totals.
		if (!aIsMasterDetailView){
			for (Pharmacy ph: aPhList){		
				sb.append(String.format(
						  "  sp1.quantity_left%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.quantity_sold%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.quantity_ordered%1$d, \n"
						, ph.getID()
					));
				sb.append(String.format(
						  "  sp1.buy_price%1$d, \n"
						, ph.getID()
					));
				// The placeholder text is shown when the supplier id matches no supplier row.
				sb.append(String.format(
						  "  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n"
						, ph.getID()
					));
			}
		}
		sb.append(  "  sp1.quantity_left, \n");
		sb.append(  "  sp1.quantity_sold, \n");
		sb.append(  "  sp1.quantity_ordered, \n");
		// get total_buy_price
		String aTotalStr = "";
		for (Pharmacy ph: aPhList){
			if (aTotalStr.length()>0){
				aTotalStr+=" + ";
			}
			// Each pharmacy's price is buy_price × quantity_ordered / mad_factor, rounded to 2
			// places. Price 2.50, ordered 30, factor 10 gives 7.50.
			aTotalStr += String.format(
					 "round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)"
					, ph.getID());
		}
		aTotalStr = "("+aTotalStr+") as total_buy_price, \n";
		sb.append(aTotalStr);
		sb.append(  "  sp1.measure_name \n");
		sb.append("from ( \n");
		sb.append(getOrderItemsOuterViewSql(aOrder, aPhList));
		sb.append(") sp1 \n");
		// One supplier join per pharmacy, with alias suppl<ID> matching the supplier_name columns
		// above.
		for (Pharmacy ph: aPhList){
			sb.append(String.format(
					  "left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n"
					, ph.getID()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Same query as getOrderItemsOuterViewSql with article generica and active quantity added.
	 * Changes to one must be repeated in the other.
	 */
	public static String getOrderItemsOuterViewSqlForPreview(
			  Order aOrder
			, ArrayList<Pharmacy> aPhList			
	){
		StringBuilder sb = new StringBuilder();
		sb.append("select \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name, \n"
				  + "  a.generica article_generica, \n"
				  + "  a.active_quantity article_active_quantity, \n");
		sb.append((aOrder.getDeliveryTypeID()==1)?
					   "a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					  +"a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
					:"an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n"
					+"an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n"
		);
		for (Pharmacy ph: aPhList){
			sb.append(String.format(
						  "  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
						  "  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n"
						, ph.getID()));
			sb.append(String.format(
					  "  sum(buy_price%1$d)  as buy_price%1$d, \n"
					, ph.getID()));
			sb.append(String.format(
					  "  sum(supplier_id%1$d)  as supplier_id%1$d, \n"
					, ph.getID()));
		}		
		String aStr1 = "";
		String aStr2 = "";
		String aStr3 = "";
		String aStr4 = "";
		for (Pharmacy ph: aPhList){
			aStr1+=(aStr1.length()>0?" + ":"")+String.format(
					  "sum(quantity_left%1$d)"
					, ph.getID());
			aStr2+=(aStr2.length()>0?" + ":"")+String.format(
					  "sum(quantity_sold%1$d)"
					, ph.getID());
			aStr3+=(aStr3.length()>0?" + ":"")+String.format(
					  "(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) "
					, ph.getID());
			// multiply sum(quantity_ordered%1$d) by "mad.`FACTOR` / ma.`FACTOR`)" 
			//  because those are not multiplied yet and after multiplication get price
			aStr4+=(aStr4.length()>0?" + ":"")+String.format(
					  "round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) "
					, ph.getID());
		}
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n"
				, aStr1));
		sb.append(String.format(
				  "(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n"
				, aStr2));				
		sb.append(String.format(
				  "(%1$s) as quantity_ordered, \n"
				, aStr3));
		sb.append(String.format(
				  "(%1$s) as total_buy_price, \n"
				, aStr4));
		sb.append(
				  "mnd.`NAME` measure_name, \n");
		sb.append(
				  "mad.`FACTOR` mad_factor, \n");
		// remove the trailing comma
		sb.deleteCharAt(sb.length()-3);
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSql(aOrder));
		sb.append(") sp \n");
		sb.append(  "left outer join `article` a on (a.`ID` = sp.article_id) \n"
				  + "left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		sb.append((aOrder.getDeliveryTypeID()==1)?
				   "left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n"					
				:"left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n"
		);
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		sb.append("group by \n"
				  + "  sp.article_id, \n"
				  + "  sp.article_nzok_code, \n"
				  + "  sp.article_cyr_name \n");
		
		return sb.toString();
	}

}
