package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import dortetor.businessobjects.Order;
import dortetor.businessobjects.OrderInfo;
import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;

//manipulate with db
public class OrderController {

	/**
	 * Needs at least one pharmacy in aPhList, since the calculated sums are joined from the list.
	 * With none they render as "()".
	 */
	public static String getOrderArtInfoOuterViewSql(
			Order aOrder, 
			int aArticleID,
			ArrayList<Pharmacy> aPhList) {
		
		StringBuilder sb = new StringBuilder();
			
		sb.append("select \n");
		sb.append("  sp.article_id, \n");
		
		//up to selected pharmacies
		for (Pharmacy ph : aPhList) {
			// Stored quantities are scaled by auto-delivery factor over atomic factor. With a sum
			// of 3, mad 10 and ma 2, the result is 15.
			sb.append(String.format("  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n", ph.getID()));
			// Ordered quantity is rounded up after scaling. With a sum of 3, mad 5 and ma 2, the
			// result is 7.5, which becomes 8.
			sb.append(String.format("  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(buy_price%1$d)  as buy_price%1$d, \n", ph.getID()));
			// Summing IDs works only because the other union branches put 0 here. Two item rows
			// for one article and pharmacy would add their supplier IDs together.
			sb.append(String.format("  sum(supplier_id%1$d)  as supplier_id%1$d, \n", ph.getID()));
		}
		
		//calculated fields
		String quantityLeftSql = "";
		String quantitySoldSql = "";
		String quantityOrderedSql = "";
		String totalBuyPriceSql = "";
		for (Pharmacy ph : aPhList) {
			quantityLeftSql += (quantityLeftSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_left%1$d)", ph.getID());
			quantitySoldSql += (quantitySoldSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_sold%1$d)", ph.getID());
			quantityOrderedSql += (quantityOrderedSql.length() > 0 ? " + " : "") 
					+ String.format("(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) ", ph.getID()); 
			totalBuyPriceSql += (totalBuyPriceSql.length() > 0 ? " + " : "") + 
				String.format("round(((sum(quantity_ordered%1$d) / mad.`FACTOR`)) * buy_price%1$d, 2) ", ph.getID());
		}
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n", quantityLeftSql));
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n", quantitySoldSql));
		sb.append(String.format("(%1$s) as quantity_ordered, \n", quantityOrderedSql));
		// Every column line ends in ", \n", so deleting the character at length - 3 removes the
		// last comma. Any column added after this must keep that ending.
		sb.append(String.format("(%1$s) as total_buy_price, \n", totalBuyPriceSql));
		
		//article auto_delivery factor
		sb.append("mad.factor mad_factor, \n");

		//remove trailing comma
		sb.deleteCharAt(sb.length() - 3);
		
		sb.append("from ( \n");
		sb.append(getOrderArtInfoInnerSql(aOrder, aArticleID));
		sb.append(") sp \n");
		//join article
		sb.append("left outer join `article` a on (a.`ID` = sp.article_id) \n");
		sb.append("left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n");
		} else {//NZOK
			sb.append("left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n");
		}
		//measures
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		//join auto_delivery measure
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		
		sb.append("group by \n");
		sb.append("  sp.article_id \n");
		
		return sb.toString();
	}
	
	public static String getOrderTotalInfoViewSql(Order aOrder, int aArticleID) {
		
		StringBuilder sb = new StringBuilder();
		
		getSelectedPharmacies(aOrder);
		
		//calculate final values from the further sql
		sb.append("select \n");
		sb.append("  count(sp3.article_id) total_article_count, \n");
		sb.append("  sum(sp3.quantity_ordered) quantity_ordered, \n");
		sb.append("  sum(sp3.total_buy_price) total_buy_price \n");
		sb.append("from ( \n");
		// Always uses the per-pharmacy form, so total_article_count counts article rows of the
		// items view. An aArticleID of -1 covers every article of the order.
		sb.append(getOrderItemsViewSqlArticle(aOrder, false, aArticleID));
		sb.append(") sp3 \n");
		
		return sb.toString();
	}

	public static void setArticleFactorInfo(OrderInfo aOrderInfo, int aArticleID, Order aOrder) {
		// Coalesce turns a missing measure into factor 1, so getInt never reads a null as 0.
		ResultSet aRs = DatabaseConnector.openSQL(String.format(
			"select \n" +
			"coalesce(mad.factor, 1) auto_del_factor, \n" +
			"coalesce(ma.factor, 1) atomic_factor \n" +
			"from article a \n" +
			"left outer join measure mad on (mad.id = a.AUTO_DELIVERY_MEASURE_ID) \n" +
			"left outer join measure ma on (ma.article_id = a.id) and (ma.is_atomic = 'T') \n" +
			"where a.id = %1$d ",
				aArticleID), aOrder.getConnection());
		
		try {
			// When the article has no row, the factors in aOrderInfo are left untouched.
			if (aRs.next()) {
				aOrderInfo.setArticleAtomicFactor(aRs.getInt("atomic_factor"));
				aOrderInfo.setArticleAutoDelFactor(aRs.getInt("auto_del_factor"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}

	public static OrderInfo getArticleOrderInfo(Order aOrder, int aArticleID) {
		
		OrderInfo aOrderInfo = new OrderInfo();
		
		// An article ID of -1 skips the article part. The order totals are queried in every case.
		if (aArticleID > -1) {
			//article info
			ResultSet aRs = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, aArticleID), aOrder.getConnection());
	
			try {
				if (aRs.next()) {
					aOrderInfo.setArticleID(aArticleID);
					aOrderInfo.setArticleQuantityOrdered(aRs.getInt("quantity_ordered")); 
					aOrderInfo.setArticleTotalBuyPrice(aRs.getFloat("total_buy_price")); 
					
					setArticleFactorInfo(aOrderInfo, aArticleID, aOrder);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		}
		//total info
		ResultSet aRsTotal = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, -1), aOrder.getConnection());
		try {
			if (aRsTotal.next()) {
				aOrderInfo.setTotalArticleCount(aRsTotal.getInt("total_article_count")); 
				aOrderInfo.setQuantityOrdered(aRsTotal.getInt("quantity_ordered")); 
				aOrderInfo.setTotalBuyPrice(aRsTotal.getFloat("total_buy_price")); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	public static OrderInfo getArticleFullOrderInfo(Order aOrder, int aArticleID) {
		
		OrderInfo aOrderInfo = getArticleOrderInfo(aOrder, aArticleID);
		
		// The filter is appended to the end of the returned text and relies on the outer query
		// using alias sp1.
		ResultSet aRs = DatabaseConnector.openSQL(getOrderItemsViewSql(aOrder, true) + 
				String.format(" where sp1.article_id = %1$d", aArticleID));

		try {
			if (aRs.next()) {
				aOrderInfo.setArticleNZOKCode(DBAdapter.checkString(aRs.getString("article_nzok_code"))); 
				aOrderInfo.setArticleCyrName(DBAdapter.checkString(aRs.getString("article_cyr_name"))); 
				aOrderInfo.setArticleQuantityMinReserve(aRs.getInt("quantity_min_reserve")); 
				aOrderInfo.setArticleQuantityMaxReserve(aRs.getInt("quantity_max_reserve")); 
				aOrderInfo.setArticleQuantityLeft(aRs.getFloat("quantity_left"));
				aOrderInfo.setArticleQuantitySold(aRs.getFloat("quantity_sold"));
				aOrderInfo.setArticleMeasureName(DBAdapter.checkString(aRs.getString("measure_name"))); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	public static OrderInfo getOrderInfo(Order aOrder) {
		
		OrderInfo aOrderInfo = new OrderInfo();
		
		ResultSet aRs = DatabaseConnector.openSQL(getOrderTotalInfoViewSql(aOrder, -1), aOrder.getConnection());

		try {
			if (aRs.next()) {
				aOrderInfo.setTotalArticleCount(aRs.getInt("total_article_count")); 
				aOrderInfo.setQuantityOrdered(aRs.getInt("quantity_ordered")); 
				aOrderInfo.setTotalBuyPrice(aRs.getFloat("total_buy_price")); 
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return aOrderInfo;
	}

	public static void deleteOrderArticle(Order aOrder, int aArticleID) {
		
		String aDeleteSql = String.format(
			"delete from delivery_order_item_central " +
			"where (delivery_order_id = %1$d) and (article_id = %2$d);",
				aOrder.getID(),
				aArticleID);

		DatabaseConnector.executeSQL(aDeleteSql, aOrder.getConnection());
	}

	public static int getFirstSelectedPharmacyID(Order aOrder) {
		// Returns -1 when the order has no selected pharmacy.
		int aRes = -1;
		ArrayList<Pharmacy> aSelectedPharmacies = getSelectedPharmacies(aOrder);
		if (aSelectedPharmacies.size() > 0) {
			aRes = aSelectedPharmacies.get(0).getID();
		}
		return aRes;
	}

	public static void deleteOrder(int aOrderID, Connection aConn) {
		// Items are deleted before the order row, so no item rows are left referring to a deleted
		// order.
		DatabaseConnector.executeSQL("delete from delivery_order_item_central where delivery_order_id = " + aOrderID, aConn);
		DatabaseConnector.executeSQL("delete from delivery_order_central where id = " + aOrderID, aConn);
	}

	/**
	 * Builds one select per selected pharmacy, joined by union all. An aArticleID of -1 leaves out
	 * the article filter.
	 */
	public static String getOrderItemsInnerSqlArticleID(Order aOrder, int aArticleID) {
		StringBuilder sb = new StringBuilder();
		
		//select all selected pharmacies in tdo
		ArrayList<Pharmacy> aSelectedPharm = getSelectedPharmacies(aOrder);
		// Both lists come from the same call, so the outer and inner loops see the pharmacies in
		// the same order.
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
		
		for (Pharmacy aCurrentPharmacy : aSelectedPharm) {
			// The separator goes only between branches, never before the first.
			if (sb.length() > 0) {
				sb.append("\n union all \n\n");
			} 
			
			sb.append("select \n");               
			sb.append("  doic.`ARTICLE_ID` as ARTICLE_ID, \n");
			sb.append("  an.`NZOK_CODE` as ARTICLE_NZOK_CODE, \n");
			sb.append("  a.`CYR_NAME` as ARTICLE_CYR_NAME, \n");
			
			//loop through the pharmacies list, and set 0
			//or the item values for the corresponding pharmacy only
			for (Pharmacy ph : aPhList) {
				// Every union branch lists the columns of all pharmacies, with 0 for every
				// pharmacy but the current one. Union all matches columns by position, so each
				// branch must emit them in the same order. The outer sum then folds one row per
				// pharmacy into one row per article.
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_LEFT` " : "  0") + 
						" as QUANTITY_LEFT" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_SOLD` " : "  0") + 
						" as QUANTITY_SOLD" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`QUANTITY_ORDERED` " : "  0") + 
					" as QUANTITY_ORDERED" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  round(doic.`BUY_PRICE`, 2) " : "  0") + 
					" as BUY_PRICE" + ph.getID() + ", \n");
				sb.append((aCurrentPharmacy.getID() == ph.getID() ? "  doic.`SUPPLIER_ID` " : "  0") + 
					" as SUPPLIER_ID" + ph.getID() + ", \n");
			}
			
			//remove trailing comma
			sb.deleteCharAt(sb.length() - 3);
			
			sb.append(String.format(
				"from `delivery_order_item_central` doic \n" +
				"inner join `article` a on (a.`ID` = doic.`ARTICLE_ID`) \n" +
				"left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n" +
				"  where (doic.`DELIVERY_ORDER_ID` = %1$d) \n" +
				"   and (doic.`PHARM_ID` = %2$d) \n " + 
				(aArticleID > -1 ? String.format("  and (doic.`ARTICLE_ID` = %d) \n ", aArticleID) : ""),
				aOrder.getID(),
				aCurrentPharmacy.getID()));
			
		}
		
		return sb.toString();
	}

	public static String getOrderItemsOuterViewSqlArticleID(
			Order aOrder, ArrayList<Pharmacy> aPhList, int aArticleID) {
		
		StringBuilder sb = new StringBuilder();
			
		//select outer union through pharmacies groupped by article
		sb.append("select \n");
		sb.append("  sp.article_id, \n");
		sb.append("  sp.article_nzok_code, \n");
		sb.append("  sp.article_cyr_name, \n");
		
		//article minimal and maximum reserves
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("a.`MIN_RESERVE` / mrf.`FACTOR` as QUANTITY_MIN_RESERVE, \n");
			sb.append("a.`MAX_RESERVE` / mrf.`FACTOR` as QUANTITY_MAX_RESERVE, \n");
		} else {//NZOK
			sb.append("an.`MIN_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MIN_RESERVE, \n");
			sb.append("an.`MAX_RESERVE_NZOK` / mrn.`FACTOR` as QUANTITY_MAX_RESERVE, \n");
		}
		//up to selected pharmacies
		for (Pharmacy ph : aPhList) {
			sb.append(String.format("  sum(quantity_left%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_left%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(quantity_sold%1$d) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold%1$d, \n", ph.getID()));
			sb.append(String.format("  ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`) as quantity_ordered%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(buy_price%1$d)  as buy_price%1$d, \n", ph.getID()));
			sb.append(String.format("  sum(supplier_id%1$d)  as supplier_id%1$d, \n", ph.getID()));
		}
		
		//calculated fields
		String quantityLeftSql = "";
		String quantitySoldSql = "";
		String quantityOrderedSql = "";
		String totalBuyPriceSql = "";
		for (Pharmacy ph : aPhList) {
			quantityLeftSql += (quantityLeftSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_left%1$d)", ph.getID());
			quantitySoldSql += (quantitySoldSql.length() > 0 ? " + " : "") + 
				String.format("sum(quantity_sold%1$d)", ph.getID());
			quantityOrderedSql += (quantityOrderedSql.length() > 0 ? " + " : "") + 
				String.format("(ceil(sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) ", ph.getID()); 
			totalBuyPriceSql += (totalBuyPriceSql.length() > 0 ? " + " : "") + 
				String.format("round(((sum(quantity_ordered%1$d) * mad.`FACTOR` / ma.`FACTOR`)) * buy_price%1$d, 2) ", ph.getID());
		}
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_left, \n", quantityLeftSql));
		sb.append(String.format("(%1$s) * mad.`FACTOR` / ma.`FACTOR` as quantity_sold, \n", quantitySoldSql));
		sb.append(String.format("(%1$s) as quantity_ordered, \n", quantityOrderedSql));
		sb.append(String.format("(%1$s) as total_buy_price, \n", totalBuyPriceSql));
		
		//article auto_delivery_measure_name, factor
		sb.append("mnd.`NAME` measure_name, \n");
		sb.append("mad.`FACTOR` mad_factor, \n");

		//remove trailing comma
		sb.deleteCharAt(sb.length() - 3);
		
		sb.append("from ( \n");
		sb.append(getOrderItemsInnerSqlArticleID(aOrder, aArticleID));
		sb.append(") sp \n");
		//join article
		sb.append("left outer join `article` a on (a.`ID` = sp.article_id) \n");
		sb.append("left outer join `article_nzok` an on (an.`ID` = a.`ID`) \n");
		// Has to stay in step with the delivery type test on the reserve columns above.
		if (aOrder.getDeliveryTypeID() == 1) {//FREE
			sb.append("left outer join `measure` mrf on (mrf.`ID` = a.`MIN_RESERVE_MEASURE_ID`) \n");
		} else {//NZOK
			sb.append("left outer join `measure` mrn on (mrn.`ID` = an.`MIN_RESERVE_NZOK_MEASURE_ID`) \n");
		}
		//measures
		sb.append("left outer join `measure` ma on (ma.`ARTICLE_ID` = a.`ID`) and (ma.`IS_ATOMIC` = 'T') \n");
		//join auto_delivery measure
		sb.append("left outer join `measure` mad on (mad.`ID` = a.`AUTO_DELIVERY_MEASURE_ID`) \n");
		// Joined through mad, so measure_name is null when the article has no auto-delivery
		// measure.
		sb.append("left outer join `measure_name` mnd on (mnd.`ID` = mad.`MEASURE_NAME_ID`) \n");
		
		sb.append("group by \n");
		sb.append("  sp.article_id, \n");
		sb.append("  sp.article_nzok_code, \n");
		sb.append("  sp.article_cyr_name \n");
		
		return sb.toString();
	}
	

	public static String getOrderItemsViewSqlArticle(Order aOrder, boolean aIsMasterDetailView, int aArticleID) {
		StringBuilder sb = new StringBuilder();
		
		//calculate final values from the further sql
		ArrayList<Pharmacy> aPhList = getSelectedPharmacies(aOrder);
		
		//article fields
		sb.append("select \n");

		sb.append("  sp1.article_id, \n");
		sb.append("  sp1.article_nzok_code, \n");
		sb.append("  sp1.article_cyr_name, \n");
		
		//article minimal and maximum reserves
		sb.append("  sp1.quantity_min_reserve, \n");
		sb.append("  sp1.quantity_max_reserve, \n");
		
		//for pharmacies selected for this order (if not master-detail report type)
		if (!aIsMasterDetailView) {
			for (Pharmacy ph : aPhList) {
				sb.append(String.format("  sp1.quantity_left%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.quantity_sold%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.quantity_ordered%1$d, \n", ph.getID()));
				sb.append(String.format("  sp1.buy_price%1$d, \n", ph.getID()));
				// Falls back to a fixed label when the pharmacy's item has no supplier, or when
				// the sum is 0.
				sb.append(String.format("  coalesce(suppl%1$d.name, 'Няма дост.') as supplier_name%1$d, \n", ph.getID()));
			}
		} 
		//for all of them (calculated)
		sb.append("  sp1.quantity_left, \n");
		sb.append("  sp1.quantity_sold, \n");
		sb.append("  sp1.quantity_ordered, \n");
		
		String aTotalStr = "";
		for (Pharmacy ph : aPhList) {
			if (aTotalStr.length() > 0) {
				aTotalStr += " + ";
			}
			// Each pharmacy's cost is rounded separately before the parts are added. With price
			// 2.50, ordered 12 and mad_factor 6, the part is 5.00. A null mad_factor makes the
			// whole total null.
			aTotalStr += String.format("round(sp1.buy_price%1$d * sp1.quantity_ordered%1$d / sp1.mad_factor, 2)", ph.getID());
		}
		aTotalStr = "(" + aTotalStr + ") as total_buy_price, \n";
		sb.append(aTotalStr);
		
		sb.append("  sp1.measure_name \n");

		
		//inner query
		sb.append("from ( \n");
		sb.append(getOrderItemsOuterViewSqlArticleID(aOrder, aPhList, aArticleID));
		sb.append(") sp1 \n");
		
		//joining all the suppliers for all the pharmacies
		for (Pharmacy ph : aPhList) {
			// One supplier join per pharmacy, aliased suppl<ID>. It is added even in master-detail
			// view, where the supplier name columns are not selected.
			sb.append(String.format("left outer join supplier suppl%1$d on (suppl%1$d.id = sp1.supplier_id%1$d) \n", ph.getID()));
		}
		
		return sb.toString();
	}

}
