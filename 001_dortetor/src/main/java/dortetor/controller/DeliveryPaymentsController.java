/*
 * Builds the SQL behind a report of payments owed to one supplier, and edits single payments on a
 * delivery. setProperty parses request parameters into a DeliveryPayments object.
 * genSpDelPaymentsTmpTable fills three temporary tables for each selected pharmacy: paid amounts,
 * consignment corrections and delivery corrections. getPreparedDelsSQL,
 * getAllDeliveriesTotalBuyPrice and getDeliveryTotalBuyPrice join these tables into paid and
 * unpaid amounts, so they must use the connection that built them. Saving or deleting a payment
 * registers an action request first, then writes payment_central and payment.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import dortetor.action.DeliveryPayment;
import dortetor.businessobjects.DeliveryPayments;
import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.myutils.DBUtils;
import dortetor.myutils.ObjectHTMLUtils;

/**
 * Every member is static, and the only shared state is the two parallel name arrays below.
 */
public class DeliveryPaymentsController {
    
	/**
	 * Request parameter names that setProperty recognises. Entry i here and entry i in
	 * DEL_PAYS_BG_PARAM_NAMES must describe the same parameter, because lookups go by index.
	 */
	public static final String[] DEL_PAYS_EN_PARAM_NAMES = {"StartDate", "EndDate", "SupplIDParam", "PharmacyIDsParam"};
	
	/**
	 * Display labels used only in setProperty error messages. They must stay in the same order as
	 * DEL_PAYS_EN_PARAM_NAMES.
	 */
	public static final String[] DEL_PAYS_BG_PARAM_NAMES = {"Начална дата", "Крайна дата",
		"Код на доставчик", "Аптека"};
	
	/**
	 * Does a linear, case-sensitive search and returns the first matching index, or -1 when
	 * nothing matches. A null aName throws NullPointerException from equals.
	 */
	public static int getParamNameIndex(String aName) {
		int aRes = -1;
		for (int i = 0; i < DEL_PAYS_EN_PARAM_NAMES.length; i++ ) {
			if (aName.equals(DEL_PAYS_EN_PARAM_NAMES[i])) {
				aRes = i;
				break;
			}
		}
		return aRes;
	}
	
	/**
	 * Falls back to the name itself when it is unknown. "SupplIDParam" gives the third label,
	 * while "Foo" comes back as "Foo".
	 */
	public static String getTranslatedParamName(String aName) {
		String aRes = aName;
		int aParamIndex = getParamNameIndex(aName);
		if (aParamIndex > -1) {
			aRes = DEL_PAYS_BG_PARAM_NAMES[aParamIndex];
		}
		return aRes;
	}
	
	/**
	 * Returns an empty string when the value was stored, and also when the name is not recognised.
	 * Any exception thrown while parsing or storing becomes a "label : message" string, so the
	 * caller sees failures as text, not as exceptions.
	 */
	public static String setProperty(DeliveryPayments aDelPayments, String aName, String aValue, Connection conn) {
		String aRes = "";
		try {
			// The first six characters are cut off whenever "DelPay" occurs anywhere in the name,
			// so "DelPayStartDate" becomes "StartDate".
			if (aName.indexOf("DelPay") > -1) {
				aName = aName.substring(6);
			}
			if (aName.equals("StartDate")) {
				aDelPayments.setStartDate(ObjectHTMLUtils.checkDate(aValue, -1, -1));
				return aRes;
			}
			if (aName.equals("EndDate")) {
				aDelPayments.setEndDate(ObjectHTMLUtils.checkDate(aValue, -1, -1));
				return aRes;
			}
			if (aName.equals("SupplIDParam")) {
				aDelPayments.setSupplierID(ObjectHTMLUtils.checkInt(aValue, 0, -1));
				return aRes;
			}
			if (aName.equals("PharmacyIDsParam")) {
				aDelPayments.setPharmIDs(ObjectHTMLUtils.checkString(aValue, 1, -1));
				return aRes;
			}
		} catch (Exception e) {
			// The label comes from the already shortened name, so a failure on "DelPayEndDate" is
			// reported under the end-date label.
			aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
		}
		
		return aRes;
	}
	
	/**
	 * Сравнява дали конкретно число все някой от елементите на масива е със същата стойност
	 * @param aInt е числото, което се проверява
	 * @param aStrArray - масив от числа с елементи от тип стринг
	 * @return връща true, ако хоне един от елементите на масива е със същата стойност
	 */
	private static boolean isPartOfAnArray(int aInt, String[] aStrArray) {
		// Parses each element with Integer.parseInt. A blank or padded element, such as the " 7"
		// from splitting "3, 7", throws NumberFormatException instead of returning false.
		boolean aRes = false;
		for (String s : aStrArray) {
			if (Integer.parseInt(s) == aInt) {
				aRes = true;
				break;
			}
		}
		return aRes;
	}
	
	private static ArrayList<Pharmacy> getSelectedPharmacyList(ArrayList<Pharmacy> aPharmacyList, 
			String[] aPharmacyIDs) {
		ArrayList<Pharmacy> aSelected = new ArrayList<>();
		for (Pharmacy ph : aPharmacyList) {
			// Only a single-element array {"-1"} means "no filter" and keeps every pharmacy;
			// {"-1","3"} is compared ID by ID. For {"3","7"}, only pharmacies 3 and 7 are kept, in
			// the order of aPharmacyList.
			if (((aPharmacyIDs.length == 1) && (aPharmacyIDs[0].equals("-1"))) || isPartOfAnArray(ph.getID(), aPharmacyIDs)) {
				aSelected.add(ph);
			}
		}
		return aSelected;
	}
	
	/**
	 * Връща списъка с аптеки, чиито ID-та са зададени в стринга; при "-1" или липса на стринг - всички аптеки
	 * @param aPharmacyIDsStr - стринг с ID-та на аптеки, разделени със запетая
	 * @return списък с избраните аптеки
	 */
	public static ArrayList<Pharmacy> getSelectedPharmacyList(String aPharmacyIDsStr) {
		String[] aPharmacyIDs = (String []) null;
		try {
			// A null string makes split throw, and the catch turns that into the all-pharmacies
			// marker.
			aPharmacyIDs = aPharmacyIDsStr.split(",");
		} catch (Exception e) {
			aPharmacyIDs = new String[] {"-1"};
		}
		// split drops trailing empty strings, so an input like "," yields zero elements and falls
		// back to all pharmacies. An empty string gives one empty element, so it does not reach
		// this branch.
		if (aPharmacyIDs.length == 0) {
			aPharmacyIDs = new String[] {"-1"};
		}
		// The full pharmacy list from PharmacyController is what gets filtered.
		ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(), aPharmacyIDs);
		return aSelectedPharmacyList;
	}
	
	/**
	 * Drops and recreates the three temporary tables on every call, so rows from an earlier call
	 * on this connection never mix in. When aForCurrentDelOnly is true, it fills them only for the
	 * delivery and pharmacy of the payment being edited. Otherwise it fills them for all selected
	 * pharmacies.
	 */
	public static void genSpDelPaymentsTmpTable(DeliveryPayments aDelPayments, Connection aConn,
			boolean aForCurrentDelOnly) {
		
		ArrayList<Pharmacy> aPharmArray;
		if (!aForCurrentDelOnly) {
			aPharmArray = getSelectedPharmacyList(aDelPayments.getPharmIDs());
		} else {
			// A bare Pharmacy carrying only the edited payment's pharmacy ID is enough, because
			// the loop reads nothing but getID.
			aPharmArray = new ArrayList<>();
			Pharmacy aPh = new Pharmacy();
			aPh.setID(aDelPayments.getEditPayment().getPharmID());
			aPharmArray.add(aPh);
		}
		DatabaseConnector.executeSQL("DROP TABLE  IF EXISTS TmpDelPay1Step;", aConn);
		DatabaseConnector.executeSQL("drop table if exists TmpDelPayConsCor2Step;", aConn);
		DatabaseConnector.executeSQL("drop table if exists TmpDelPayDelCor3Step;", aConn);
		// Step 1 table: one row per qualifying delivery, with its total buy price and the amount
		// paid before corrections.
		DatabaseConnector.executeSQL("CREATE TEMPORARY TABLE TmpDelPay1Step( \n" +
		"  DELIVERY_ID int(11), \n" +
		"  DOCUMENT_NO int(11), \n" +
		"  DEL_DATE timestamp, \n" +
		"  PAYMENT_DATE timestamp, \n" +
		"  DEL_PAYMENT_TYPE_ID int(11), \n" +
		"  INVOICE_NO varchar(20), \n" +
		"  INVOICE_DATE timestamp, \n" +
		"  DEL_TYPE_ID int(11), \n" +
		"  N_DELIVERY_TYPE varchar(100), \n" +
		"  SUPPLIER_NAME varchar(100), \n" +
		"  SUPPLIER_STICKER varchar(2), \n" +
		"  ATOTAL_BUY_PRICE decimal(15, 2), \n" +
		"  Paid_No_Corr decimal(15, 2), \n" +
		"  PHARM_ID int(11) \n" +
		");", aConn);		
		// Step 2 table: the consignment correction sum per delivery and pharmacy.
		DatabaseConnector.executeSQL("CREATE TEMPORARY TABLE TmpDelPayConsCor2Step( \n" +
		"  DELIVERY_ID int(11), \n" +
		"  SumGivenBuyPrice decimal(15, 2), \n" +
		"  PHARM_ID int(11) \n" +		
		");", aConn);
		
		// Step 3 table: the delivery correction sum per delivery and pharmacy.
		DatabaseConnector.executeSQL("CREATE TEMPORARY TABLE TmpDelPayDelCor3Step( \n" +
		"  DELIVERY_ID int(11), \n" +
		"  SumCorBuyPrice decimal(15, 2), \n" +
		"  PHARM_ID int(11) \n" +		
		"); ", aConn);
		// Each pharmacy's rows are appended to the same tables and tagged with its ID in PHARM_ID,
		// so later joins match on both delivery and pharmacy. With an empty pharmacy list the
		// tables exist but stay empty.
		for (Pharmacy aCurrentPharmacy : aPharmArray) {
			int aCurrentPharmID = aCurrentPharmacy.getID();
			// For the full report, this marks a central payment with repl_state = 1 when its
			// local_id equals an ID in the same pharmacy's payment table. The spc subquery below
			// sums only rows with repl_state = 0, so an amount held in both tables is counted
			// once. This update changes the real payment_central table, and is skipped in
			// single-delivery mode.
			if (!aForCurrentDelOnly) {
				DatabaseConnector.executeSQL(String.format("update payment_central set repl_state = 1 \n" + 
						"where (pharm_id = %1$d) and (local_id in ( \n" +
						"select p.id from payment p where p.pharm_id = %1$d \n" +
						"));", aCurrentPharmID), aConn);
			}
			// Keeps deliveries of the chosen supplier in this pharmacy whose payment date falls in
			// the range and differs, as a date, from the delivery date. Paid_No_Corr is the
			// rounded sum of local payments plus the rounded sum of unreplicated central ones:
			// local 30.00 + 20.00 and central 15.00 give 65.00. A missing payment type becomes 2
			// when payment is after delivery, else 1. Range dates are formatted as dd.MM.yyyy,
			// converted by DBAdapter, then padded to 00:00:00 and 23:59:59 so whole days are
			// covered.
			DatabaseConnector.executeSQL(String.format(
						"insert into TmpDelPay1Step \n" + 
					"SELECT \n" + 
					"  SP_Main.DELIVERY_ID, \n" + 
					"  SP_Main.DOCUMENT_NO, \n" + 
					"  SP_Main.DEL_DATE, \n" + 
					"  SP_Main.PAYMENT_DATE, \n" + 
					"  SP_Main.DEL_PAYMENT_TYPE_ID, \n" + 
					"  SP_Main.INVOICE_NO, \n" + 
					"  SP_Main.INVOICE_DATE, \n" + 
					"  SP_Main.DEL_TYPE_ID, \n" + 
					"  SP_Main.N_DELIVERY_TYPE, \n" + 
					"  SP_Main.SUPPLIER_NAME, \n" + 
					"  SP_Main.SUPPLIER_STICKER, \n" + 
					"  SP_Main.ATOTAL_BUY_PRICE, \n" + 
					"  COALESCE(round(SUM(P.AMOUNT), 2), 0) + COALESCE(round(spc.AMOUNT, 2), 0) \n" + 
					"  as Paid_No_Corr, \n" + 
					String.format("%1$s as PHARM_ID  \n", aCurrentPharmID) + 
					"FROM \n" + 
					"( \n" + 
					"SELECT \n" + 
					"  D.ID AS DELIVERY_ID, \n" + 
					"  D.DOCUMENT_NO AS DOCUMENT_NO, \n" + 
					"  CAST(D.DEL_DATE AS DATE) AS DEL_DATE, \n" + 
					"  CAST(D.PAYMENT_DATE AS DATE) AS PAYMENT_DATE, \n" + 
					"  CASE \n" + 
					"    WHEN D.DEL_PAYMENT_TYPE_ID IS NULL THEN \n" + 
					"      CASE WHEN D.PAYMENT_DATE > D.DEL_DATE THEN 2 ELSE 1 END \n" + 
					"    ELSE \n" + 
					"      D.DEL_PAYMENT_TYPE_ID \n" + 
					"  END AS DEL_PAYMENT_TYPE_ID, \n" + 
					"  D.INVOICE_NO AS INVOICE_NO, \n" + 
					"  D.INVOICE_DATE AS INVOICE_DATE, \n" + 
					"  D.DEL_TYPE_ID AS DEL_TYPE_ID, \n" + 
					"  DT.NAME AS N_DELIVERY_TYPE, \n" + 
					"  S.NAME AS SUPPLIER_NAME, \n" + 
					"  S.STICKER AS SUPPLIER_STICKER, \n" + 
					"  D.TOTAL_BUY_PRICE AS ATOTAL_BUY_PRICE \n" + 
					"FROM DELIVERY D \n" + 
					"  INNER JOIN N_DELIVERY_TYPE DT ON DT.ID = D.DEL_TYPE_ID \n" + 
					"  INNER JOIN SUPPLIER S ON (S.ID = D.SUPPLIER_ID) \n" +
					"  WHERE \n" +  
					((aForCurrentDelOnly) ? String.format(" (D.ID = %1$d) AND \n", aDelPayments.getDeliveryID()) : "") +
					"      (D.PHARM_ID = %1$d) AND \n" + 
					"      (CAST(D.DEL_DATE AS DATE) != CAST(D.PAYMENT_DATE AS DATE)) AND     \n" + 
					"      D.SUPPLIER_ID = %2$d AND                                   \n" + 
					"      (CAST(D.PAYMENT_DATE AS DATE) BETWEEN '%3$s' AND '%4$s')   \n" + 
					") SP_Main \n" + 
					"LEFT OUTER JOIN Payment P on (P.DELIVERY_ID = SP_Main.DELIVERY_ID) AND (P.PHARM_ID = %1$d) \n" + 
					"LEFT OUTER JOIN ( \n" + 
					"SELECT \n" + 
					"round(SUM(pc1.amount), 2) amount, \n" + 
					"pc1.delivery_id \n" + 
					"FROM payment_central pc1 \n" + 
					"where (pc1.pharm_id = %1$d) and (pc1.repl_state = 0) \n" + 
					"group by \n" + 
					"pc1.delivery_id \n" + 
					") spc on (spc.delivery_id = SP_Main.DELIVERY_ID) \n" + 
					"GROUP BY SP_Main.DELIVERY_ID;", 
					aCurrentPharmID, 
					aDelPayments.getSupplierID(), 
					DBAdapter.convertParamDateToSqlFormattedDate(ObjectHTMLUtils.getFormattedDate(aDelPayments.getStartDate(), "dd.MM.yyyy")) + " 00:00:00", 
					DBAdapter.convertParamDateToSqlFormattedDate(ObjectHTMLUtils.getFormattedDate(aDelPayments.getEndDate(), "dd.MM.yyyy")) + " 23:59:59"), aConn);
			// Consignment corrections (document type 5), summed into one row per delivery. The
			// value is negated. For example, quantity 20, buy price 10.00 and atomic
			// factor 10 give -20.00.
			DatabaseConnector.executeSQL(String.format(
						"insert into TmpDelPayConsCor2Step \n" + 
					"SELECT \n" + 
					" temp1.DELIVERY_ID, \n" + 
					" SUM(-ICI.QUANTITY * DI.BUY_PRICE / MA.FACTOR) SUM_GIVEN_BUY_PRICE, \n" +
					String.format("%1$d as PHARM_ID \n", aCurrentPharmID) + 
					"FROM TmpDelPay1Step temp1 \n" + 
					"	    INNER JOIN INV_COR IC ON (IC.DELIVERY_ID = temp1.DELIVERY_ID) AND (IC.PHARM_ID = %1$d) AND (IC.DOCUMENT_TYPE_ID = 5) \n" + 
					"	    INNER JOIN INV_COR_ITEM ICI ON (ICI.INV_COR_ID = IC.ID) and (ICI.PHARM_ID = %1$d) \n" + 
					"	    INNER JOIN DELIVERY_ITEM DI ON (DI.ID = ICI.DELIVERY_ITEM_ID) AND (DI.PHARM_ID = %1$d) \n" +  
					"	    INNER JOIN PARCEL P ON (P.ID = DI.PARCEL_ID) AND (P.PHARM_ID = %1$d) \n" + 
					"	    INNER JOIN ARTICLE A ON (A.ID = P.ARTICLE_ID) \n" + 
					"	    INNER JOIN MEASURE M  ON M.ID = DI.MEASURE_ID \n" + 
					"	    INNER JOIN MEASURE MA ON MA.ARTICLE_ID = A.ID AND MA.IS_ATOMIC = 'T' \n" + 
					"	    INNER JOIN MEASURE_NAME MN ON (MN.ID = M.MEASURE_NAME_ID) \n" + 
					"GROUP BY temp1.DELIVERY_ID;", 
					aCurrentPharmID), aConn);
			// Delivery corrections (document types 1 and 6). When QUANTITY is null, only the price
			// changed, so the value is OLD_QUANTITY_LEFT * DELTA_PRICE / FACTOR. Otherwise it is
			// QUANTITY times the rounded buy price, plus the summed deltas of correction items
			// with a lower ID on the same delivery item, plus this delta, all divided by FACTOR. For example, quantity 10,
			// buy price 5.00, earlier deltas 0.50, delta 0.20 and factor 1 give 57.00.
			DatabaseConnector.executeSQL(String.format("insert into TmpDelPayDelCor3Step \n" +
				"select \n" + 
				" tmp1.DELIVERY_ID, \n" + 
				" ( \n" + 
				" sum( \n" + 
				"    case \n" + 
				"    when ici.QUANTITY is null then \n" + 
				"      /*CAST(*/ici.OLD_QUANTITY_LEFT /*AS FLOAT)*/ * \n" + 
				"      ici.DELTA_PRICE / ma.FACTOR \n" + 
				"    else \n" + 
				"      /*CAST(*/ici.QUANTITY /*AS FLOAT)*/ *  ( \n" + 
				"      (round(di.BUY_PRICE, 2)  + \n" + 
				"      coalesce( \n" + 
				"	  (SELECT \n" + 
				"	    round(SUM(ICI1.DELTA_PRICE), 2) DELTA_PRICE \n" + 
				"	  FROM INV_COR_ITEM ICI1 \n" + 
				"	   INNER JOIN INV_COR IC1 ON (IC1.ID = ICI1.INV_COR_ID) AND (IC1.PHARM_ID = %1$d) \n" + 
				"      INNER JOIN DELIVERY_ITEM DI1 ON (DI1.ID = ICI1.DELIVERY_ITEM_ID) AND (DI1.PHARM_ID = %1$d) \n" + 
				"     WHERE NOT ICI1.DELTA_PRICE IS NULL \n" + 
				"       AND (ICI1.ID < ICI.ID) AND (ICI1.PHARM_ID = %1$d) AND (ICI1.DELIVERY_ITEM_ID = ICI.DELIVERY_ITEM_ID) \n" + 
				"      ) , 0) \n" + 
				"      ) \n" + 
				"      + ici.DELTA_PRICE) / ma.FACTOR \n" + 
				"  end \n" + 
				"  )) sum_cor_buy_price, \n" + 
				"%1$d as PHARM_ID \n" +
				"from TmpDelPay1Step tmp1 \n" + 
				"inner join inv_cor ic on (ic.DELIVERY_ID = tmp1.DELIVERY_ID) and (ic.pharm_id = %1$d) and (ic.DOCUMENT_TYPE_ID in (1, 6)) \n" + 
				"left outer join inv_cor_item ici on (ici.inv_cor_id = ic.id) and (ici.pharm_id = %1$d) \n" + 
				"left outer join delivery_item di on (di.id = ici.delivery_item_id) and (di.pharm_id = %1$d) \n" + 
				"inner join measure ma on (ma.article_id = di.articleid) and (ma.is_atomic = 'T') \n" + 
				"group by tmp1.DELIVERY_ID; \n", aCurrentPharmID), aConn);
		}
		
	}
	
	/**
	 * Joins the selected pharmacies' numeric IDs with ", " (for example "3, 7") for use inside an
	 * SQL IN list. The IDs come from Pharmacy objects, not from the request text. Returns an empty
	 * string when no pharmacy matched.
	 */
	public static String getPharmIDsSafeFilter(DeliveryPayments aDelPayments) {
		StringBuilder sb = new StringBuilder();
		
		ArrayList<Pharmacy> aPharms = getSelectedPharmacyList(aDelPayments.getPharmIDs());
		for (Pharmacy aPh : aPharms) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(aPh.getID());
		}
		return sb.toString();
	}
	

	
	/**
	 * Builds the temporary tables, then returns the report query without running it, so the caller
	 * must run it on aConn. NotPaid is total buy price minus delivery corrections minus (paid +
	 * consignment corrections). For example, total 100.00, corrections 10.00, paid 65.00 and
	 * consignment -20.00 give 100 − 10 − 45 = 45.00.
	 */
	public static String getPreparedDelsSQL(DeliveryPayments aDelPayments, Connection aConn) {
		genSpDelPaymentsTmpTable(aDelPayments, aConn, false);
		
		String aPharmFilter = getPharmIDsSafeFilter(aDelPayments);
		// An empty filter would produce "in ()". NULL is used in its place, and since "in (NULL)"
		// matches no row, the report comes back empty.
		if (aPharmFilter.isEmpty()) {
			aPharmFilter = "NULL";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("select \n" +
				"  t1.* , \n" +
				"  t1.Paid_no_corr + coalesce(t2.SumGivenBuyPrice, 0) as Paid_with_Cons, \n" +
				"  (t1.ATOTAL_BUY_PRICE - coalesce(t3.SumCorBuyPrice, 0) - \n" +
				"  (t1.Paid_no_corr + coalesce(t2.SumGivenBuyPrice, 0)) \n" +
				"  ) as NotPaid, \n" +
				"  coalesce(t2.SumGivenBuyPrice, 0) SumCorBuyPrice, \n" +
				"  ndpt.name PaymentTypeName, \n" + 
				"   d.remark del_remark, \n" +
				"  p.name as PharmacyName, \n" +
				"  t1.pharm_id as PharmInfID \n" +
				"from TmpDelPay1Step t1 \n" +
				"inner join Delivery d on (d.id = t1.delivery_id) and (d.pharm_id = t1.pharm_id) \n" +
				"left outer join TmpDelPayConsCor2Step t2 on (t2.DELIVERY_ID = t1.DELIVERY_ID) and (t2.pharm_id = t1.pharm_id) \n" +
				"left outer join TmpDelPayDelCor3Step t3 on (t3.DELIVERY_ID = t1.DELIVERY_ID) and (t3.pharm_id = t1.pharm_id) \n" +
				"left outer join n_del_payment_type ndpt on (ndpt.id = t1.del_payment_type_id) \n" + 
				" left outer join pharmacy p on (p.id = t1.pharm_id) \n" +
				"where (t1.pharm_id in (%1$s))", 
				aPharmFilter));
		
		return sb.toString();
	}
	
	/**
	 * Sums paid-with-consignment and NotPaid over all report rows, using the same formulas as
	 * getPreparedDelsSQL, and returns {paid, not paid}. It does not build the temporary tables
	 * itself, so a genSpDelPaymentsTmpTable call, for example through getPreparedDelsSQL, must
	 * come first on the same connection.
	 */
	public static double[] getAllDeliveriesTotalBuyPrice(DeliveryPayments aDelPayments, Connection aConn) {
		double[] aRes = {0D, 0D};
		
		String aPharmFilter = getPharmIDsSafeFilter(aDelPayments);
		if (aPharmFilter.isEmpty()) {
			aPharmFilter = "NULL";
		}
		ResultSet rs = DatabaseConnector.openSQL(String.format("select \n" +
				"  sum(t1.Paid_no_corr + coalesce(t2.SumGivenBuyPrice, 0)) as TotalPaidWithCons, \n" +
				"  sum((t1.ATOTAL_BUY_PRICE - coalesce(t3.SumCorBuyPrice, 0) - \n" +
				"  (t1.Paid_no_corr + coalesce(t2.SumGivenBuyPrice, 0)) \n" +
				"  )) as TotalNotPaid \n" +
				"from TmpDelPay1Step t1 \n" +
				"inner join Delivery d on (d.id = t1.delivery_id) and (d.pharm_id = t1.pharm_id) \n" +
				"left outer join TmpDelPayConsCor2Step t2 on (t2.DELIVERY_ID = t1.DELIVERY_ID) and (t2.pharm_id = t1.pharm_id) \n" +
				"left outer join TmpDelPayDelCor3Step t3 on (t3.DELIVERY_ID = t1.DELIVERY_ID) and (t3.pharm_id = t1.pharm_id) \n" +
				"left outer join n_del_payment_type ndpt on (ndpt.id = t1.del_payment_type_id) \n" + 
				" left outer join pharmacy p on (p.id = t1.pharm_id) \n" +
				"where (d.pharm_id in (%1$s)) ",
				aPharmFilter), aConn);
		try {
			// An aggregate without GROUP BY still returns one row. SUM over no rows is SQL NULL,
			// which getDouble reads as 0, so both totals end up 0.
			if (!rs.next()) {
				return aRes;
			}
			
			aRes[0] = rs.getDouble("TotalPaidWithCons");
			aRes[1] = rs.getDouble("TotalNotPaid");
		} catch (SQLException e) {
			// On a read error the exception is only printed, and whatever totals were already set
			// are returned.
			e.printStackTrace();
		} finally {
			DBUtils.closeResultSet(rs);
		}
		
		return aRes;
	}
	
	/**
	 * Връща общата сума на текущата доставка и неплатената част от нея
	 * @param aDelPayments
	 * @param aConn
	 * @return масив, който съдържа на първа позиция общата сума за доставката
	 * и на втора позиция колко от сумата все още не е платена по доставка
	 */
	public static double[] getDeliveryTotalBuyPrice(DeliveryPayments aDelPayments, Connection aConn) {
		double[] aRes = {0D, 0D};
		
		// Rebuilds the tables for the edited delivery only. A delivery that fails the step 1
		// filters (other supplier, payment date out of range or equal to the delivery date) yields
		// no row, and {0, 0} is returned.
		genSpDelPaymentsTmpTable(aDelPayments, aConn, true);
		
		ResultSet rs = DatabaseConnector.openSQL("select \n" +
				"t1.ATOTAL_BUY_PRICE, \n" +
				"  (t1.ATOTAL_BUY_PRICE - coalesce(t3.SumCorBuyPrice, 0) - \n" +
				"  (t1.Paid_no_corr + coalesce(t2.SumGivenBuyPrice, 0)) \n" +
				"  ) as NotPaid \n" +
				"from TmpDelPay1Step t1 \n" +
				"left outer join TmpDelPayConsCor2Step t2 on (t2.DELIVERY_ID = t1.DELIVERY_ID) and (t2.pharm_id = t1.pharm_id) \n" +
				"left outer join TmpDelPayDelCor3Step t3 on (t3.DELIVERY_ID = t1.DELIVERY_ID) and (t3.pharm_id = t1.pharm_id) \n" +
				String.format("where (t1.pharm_id = %1$d) ",
						aDelPayments.getEditPayment().getPharmID()), aConn);
		
		try {
			if (!rs.next()) {
				return aRes;
			}
			
			// Only the first row is read.
			aRes[0] = rs.getDouble("ATOTAL_BUY_PRICE");
			aRes[1] = rs.getDouble("NotPaid");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeResultSet(rs);
		}
		
		return aRes;
	}
	
	/**
	 * Returns, without running it, a query listing every payment of the edited delivery. It
	 * combines local rows and unreplicated central rows, marked with IS_CENTRAL_PAYMENT 0 or 1. A
	 * missing payment type falls back to the delivery's type, then to 2 or 1 by comparing dates.
	 * The inner join drops payments whose resolved type has no name row.
	 */
	public static String getDelPayDetailsSQL(DeliveryPayments aDelPayments) {
		String aSQL =         
			"select \n" +
			"  spr.*, \n" +
			"  ndpt.`NAME` payment_type_name \n" +
			"FROM \n" + 
			"( \n" +
			"SELECT \n" +
			"  P.ID, \n" +
			"  P.PAYMENT_DATE, \n" +
			"  P.AMOUNT, \n" +
			"  CASE \n" +
			"    WHEN P.PAYMENT_TYPE_ID IS NULL THEN \n" + 
			"      CASE \n" +
			"        WHEN D.DEL_PAYMENT_TYPE_ID IS NULL THEN \n" + 
			"          CASE WHEN D.PAYMENT_DATE > D.DEL_DATE THEN 2 ELSE 1 END \n" + 
			"        ELSE \n" + 
			"          D.DEL_PAYMENT_TYPE_ID \n" + 
			"      END \n" +
			"    ELSE \n" +
			"      P.PAYMENT_TYPE_ID \n" + 
			"  END PAYMENT_TYPE_ID, \n" +
			"  0 AS IS_CENTRAL_PAYMENT \n" +
			"FROM PAYMENT P \n" +
			"INNER JOIN DELIVERY D ON (D.ID = P.DELIVERY_ID) AND (D.ID = %2$d) AND (D.PHARM_ID = %1$d) \n" + 
			"\n" +
			"UNION ALL \n" +
			"\n" +
			"SELECT \n" +
			"  PC.ID, \n" + 
			"  PC.PAYMENT_DATE, \n" + 
			"  PC.AMOUNT, \n" + 
			"  CASE \n" +
			"    WHEN PC.PAYMENT_TYPE_ID IS NULL THEN \n" + 
			"      CASE \n" +
			"        WHEN D.DEL_PAYMENT_TYPE_ID IS NULL THEN \n" + 
			"          CASE WHEN D.PAYMENT_DATE > D.DEL_DATE THEN 2 ELSE 1 END \n" + 
			"        ELSE \n" + 
			"          D.DEL_PAYMENT_TYPE_ID \n" + 
			"      END \n" +
			"    ELSE \n" +
			"      PC.PAYMENT_TYPE_ID \n" + 
			"  END PAYMENT_TYPE_ID, \n" +
			"  1 AS IS_CENTRAL_PAYMENT \n" +
			"FROM PAYMENT_CENTRAL PC \n" + 
			"INNER JOIN DELIVERY D ON (D.ID = PC.DELIVERY_ID) AND (D.ID = %2$d) AND (D.PHARM_ID = %1$d) \n" +
			"WHERE PC.REPL_STATE = 0 \n" + 
			"ORDER BY 2 \n" +
			") spr \n" + 
			"inner join n_del_payment_type ndpt on (ndpt.id = spr.PAYMENT_TYPE_ID) \n";
		// The first argument fills %1$d (the pharmacy ID) and the second fills %2$d (the delivery
		// ID).
		return String.format(aSQL, aDelPayments.getEditPayment().getPharmID(), 
				aDelPayments.getDeliveryID());
	}
	
	/**
	 * Задава максималната стойност на сумата за една доставка
	 * Т.е. тя не може да е повече от цялата сума за нея, да я няма няколко пъти
	 * 
	 * @param aDelPayments
	 * @param aConn 
	 */
	public static void setDelPaymentsMaxAmount(DeliveryPayments aDelPayments, Connection aConn) {
		// Clamps negative totals, such as after overpayment or large corrections, to 0 before
		// storing them.
		double[] aDelAmounts = getDeliveryTotalBuyPrice(aDelPayments, aConn);
		if (aDelAmounts[0] < 0D) {
			aDelAmounts[0] = 0;
		}
		if (aDelAmounts[1] < 0D) {
			aDelAmounts[1] = 0;
		}
		aDelPayments.setDeliveryMaxAmount(aDelAmounts[0]);
		aDelPayments.setDeliveryNotPaidAmount(aDelAmounts[1]);
		DeliveryPayment aEditPayment = aDelPayments.getEditPayment();
		// A payment ID of -1 marks a new payment, which is capped at the unpaid remainder. An
		// existing payment may also reuse its own current amount: 45.00 unpaid plus its 20.00
		// gives a 65.00 cap.
		if (aEditPayment.getPaymentID() == -1) {
			aEditPayment.setMaxAmount(aDelPayments.getDeliveryNotPaidAmount());
		} else {
			aEditPayment.setMaxAmount(aDelPayments.getDeliveryNotPaidAmount() + aEditPayment.getPaymentAmount());
		}
	}
	
	/**
	 * Вмъква плащане в базата данни
	 * 
	 * @param aDelPayments
	 * @param aConn - връзка към базата данни
	 * @throws SQLException 
	 */
	public static void insertDeliveryPayment(DeliveryPayments aDelPayments, Connection aConn) 
			throws SQLException
	{
		// A new payment is always inserted into payment_central with a NULL local_id and
		// repl_state 0. That is the state step 1 of genSpDelPaymentsTmpTable sums as a central
		// payment.
		String aInsertSQL = "insert into payment_central (\n" +
			"delivery_id, payment_date, amount, \n" +
			"payment_type_id, pharm_id, local_id, action_request_id, \n" +
			" repl_state \n" +
			") values (\n" +
			":delivery_id, :payment_date, :amount, \n" +
			":payment_type_id, :pharm_id, :local_id, :action_request_id, \n" +
			":repl_state" +
			");";
		NamedParameterStatement nps = new NamedParameterStatement(aConn, aInsertSQL);
		nps.setInt("delivery_id", aDelPayments.getDeliveryID());
		nps.setInt("payment_type_id", aDelPayments.getEditPayment().getPaymentTypeID());
		// The insert stores date and time, while the updates below store only yyyy-MM-dd.
		nps.setString("payment_date", ObjectHTMLUtils.getFormattedDate(aDelPayments.getEditPayment().getPaymentDate(), "yyyy-MM-dd HH:mm:ss"));
		nps.setFloat("amount", (float)aDelPayments.getEditPayment().getPaymentAmount());
		nps.setInt("pharm_id", aDelPayments.getEditPayment().getPharmID());
		nps.setNull("local_id", Types.INTEGER);
		
		// The action request is registered before the insert, and its ID is stored on the new row.
		// Any exception from it propagates before anything is inserted.
		int aActionRequestId = ActionRequestController.registerCentralPaymentActReq(aDelPayments, aConn);
		
		nps.setInt("action_request_id", aActionRequestId);
		nps.setInt("repl_state", 0);
		nps.executeUpdate();
		nps.close();
	}
	
	/**
	 * Fills the five named parameters shared by both update statements. :id takes the central
	 * payment ID for payment_central and the local ID for payment.
	 */
	public static void setPaymentStatementParameters(DeliveryPayments aDelPayments, NamedParameterStatement nps,
			boolean aIsCentralStatement) throws SQLException {
		nps.setString("payment_date", ObjectHTMLUtils.getFormattedDate(aDelPayments.getEditPayment().getPaymentDate(), "yyyy-MM-dd"));
		nps.setFloat("amount", (float) aDelPayments.getEditPayment().getPaymentAmount());
		nps.setInt("payment_type_id", aDelPayments.getEditPayment().getPaymentTypeID());
		nps.setInt("id", (aIsCentralStatement) ? aDelPayments.getEditPayment().getPaymentID() : aDelPayments.getEditPayment().getLocalID());
		nps.setInt("pharm_id", aDelPayments.getEditPayment().getPharmID());
	}
	
	public static void updateCentralPayment(DeliveryPayments aDelPayments, Connection aConn) throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(aConn, 
				"update payment_central set \n" +
				"payment_date = :payment_date, \n" +
				"amount = :amount, \n" + 
				"payment_type_id = :payment_type_id \n" +
				" where (id = :id) and (pharm_id = :pharm_id);");
		setPaymentStatementParameters(aDelPayments, nps, true);
		
		nps.executeUpdate();
		nps.close();
	}
	
	public static void updateReplLocalPayment(DeliveryPayments aDelPayments, Connection aConn) throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(aConn, 
				"update payment set \n" +
				"payment_date = :payment_date, \n" +
				"amount = :amount, \n" + 
				"payment_type_id = :payment_type_id \n" +
				" where (id = :id) and (pharm_id = :pharm_id);");
		setPaymentStatementParameters(aDelPayments, nps, false);
		
		nps.executeUpdate();
		nps.close();
	}
	
	/**
	 * Обновява данните за плащане в базата данни и регистрира заявка за промяна на плащането
	 * @param aDelPayments
	 * @param aConn
	 * @throws SQLException 
	 */
	public static void updateDeliveryPayment(DeliveryPayments aDelPayments, Connection aConn) 
			throws SQLException
	{
		// Заявката се регистрира преди обновяването на таблиците за плащане
		ActionRequestController.registerCentralPaymentActReq(aDelPayments, aConn);
		// Only a central payment updates its payment_central row. The payment table row with the
		// stored local ID is updated either way.
		if (aDelPayments.getEditPayment().isCentralPayment()) {
			updateCentralPayment(aDelPayments, aConn);
		}
		
		updateReplLocalPayment(aDelPayments, aConn);
	}
	
	/**
	 * Записва информацията от редактираното плащане в базата данни:
	 * ново плащане се вмъква, а съществуващо се обновява
	 * 
	 * @param aDelPayments
	 * @param aConn
	 * @throws SQLException 
	 */
	public static void saveDeliveryPayment(DeliveryPayments aDelPayments, Connection aConn) 
		throws SQLException {
		// A payment action of 1 inserts, and any other value updates.
		if (aDelPayments.getEditPayment().getPaymentAction() == 1) {
			insertDeliveryPayment(aDelPayments, aConn);
		} else {
			updateDeliveryPayment(aDelPayments, aConn);
		}
	}
	
	/**
	 * <p>Зарежда данните на подаденото плащане от следващия ред на ResultSet</p>
	 * @param aDelPayment - плащането, което се зарежда
	 * @param rs - ResultSet
	 */
	public static void loadDelPaymentFromResultSet(DeliveryPayment aDelPayment, 
		ResultSet rs) throws SQLException {
		// Reads only the next row. When there is none, the payment object is left unchanged.
		if (!rs.next()) {
			return;
		}
		aDelPayment.setPaymentID(rs.getInt("id"));
		aDelPayment.setPaymentDate(rs.getDate("payment_date"));
		aDelPayment.setPaymentAmount(rs.getDouble("amount"));
		aDelPayment.setPaymentTypeID(rs.getInt("payment_type_id"));
		// The central flag must already be set, because only the central query selects local_id;
		// loadDeliveryPayment sets it first. SQL NULL in local_id becomes -1, and a local payment
		// uses its own ID as local ID.
		if (aDelPayment.isCentralPayment()) {
			String aLocalIDStr = rs.getString("local_id");
			if (aLocalIDStr == null) {
				aDelPayment.setLocalID(-1);
			} else {
				aDelPayment.setLocalID(Integer.parseInt(aLocalIDStr));
			}
		} else {
			aDelPayment.setLocalID(aDelPayment.getPaymentID());
		}
	}
	
	/**
	 * <p>Зарежда данните за текущото плащане от базата данни</p>
	 * @param aDelPayment - плащането, което се зарежда
	 * @param aPayID - ID на плащането в payment или payment_central
	 * @param aIsCentral - дали запитвания ID е централно или локално
	 * @param aConn 
	 */
	public static void loadDeliveryPayment(DeliveryPayment aDelPayment, int aPayID, boolean aIsCentral,
			Connection aConn) throws SQLException {
		// Set before the query because loadDelPaymentFromResultSet branches on it. aIsCentral
		// picks payment_central, with local_id, or payment. The pharmacy ID must already be on
		// aDelPayment.
		aDelPayment.setCentralPayment(aIsCentral);
		ResultSet rs = DatabaseConnector.openSQL("select \n" +
				String.format("id, payment_date, amount, payment_type_id%1$s \n", (aIsCentral) ? ", local_id" : "") +
				String.format("from payment%1$s \n", (aIsCentral) ? "_central" : "") + 
				String.format("where (id = %1$d) and (pharm_id = %2$d); ", 
						aPayID,
						aDelPayment.getPharmID()),
				aConn);
		try {
			loadDelPaymentFromResultSet(aDelPayment, rs);
		} finally {
			// The result set is closed even when loading throws.
			DBUtils.closeResultSet(rs);
		}
	}
	
	/**
	 * Returns -1 when the value read is null or cannot be parsed as an integer.
	 */
	public static int getCentralPaymentLocalId(DeliveryPayment aDelPayment, Connection aConn) {
		int aRes = -1;
		String aStr = DatabaseConnector.getSQLValue(String.format("select local_id from payment_central where (id = %1$d) and (pharm_id = %2$d);",
					aDelPayment.getPaymentID(), aDelPayment.getPharmID()), aConn);
		if (aStr == null) {
			aStr = "-1";
		}
		try {
			aRes = Integer.parseInt(aStr);
		} catch (Exception e) {
			aRes = -1;
		}
		return aRes;
	}
	
	public static void deleteCentralPayment(DeliveryPayments aDelPayments, Connection aConn) {
		// Deletes by the central payment ID and its pharmacy.
		DatabaseConnector.executeSQL(String.format("delete from payment_central where (id = %1$d) and (pharm_id = %2$d);", 
				aDelPayments.getEditPayment().getPaymentID(), aDelPayments.getEditPayment().getPharmID()),
				aConn);
	}
	
	public static void deleteReplLocalPayment(DeliveryPayments aDelPayments, Connection aConn) {
		// Deletes by the local ID, not the payment ID, so for a central payment it removes the
		// matching local row.
		DatabaseConnector.executeSQL(String.format("delete from payment where (id = %1$d) and (pharm_id = %2$d);", 
				aDelPayments.getEditPayment().getLocalID(), aDelPayments.getEditPayment().getPharmID()),
				aConn);
	}
	
	/**
	 * Изтрива плащане по доставка
	 * @param aDelPayments
	 * @param aConn
	 * @throws SQLException 
	 */
	public static void deleteDeliveryPayment(DeliveryPayments aDelPayments, Connection aConn) 
		throws SQLException {
		
		// Централно плащане без локално ID не се изтрива
		if ((aDelPayments.getEditPayment().isCentralPayment()) && 
				(aDelPayments.getEditPayment().getLocalID() == -1)) {
			return;
		}
		// Заявката се регистрира преди изтриването от таблиците за плащане
		ActionRequestController.registerCentralPaymentActReq(aDelPayments, aConn);
		
		// As in updateDeliveryPayment, the central row is removed only for central payments, while
		// the local row is removed in every case that passes the check above.
		if (aDelPayments.getEditPayment().isCentralPayment()) {
			deleteCentralPayment(aDelPayments, aConn);
		}
		
		deleteReplLocalPayment(aDelPayments, aConn);
	}
	
	/**
	 * Returns {document number, invoice number}. Both entries stay null when no delivery matches,
	 * and become empty strings when reading fails.
	 */
	public static String[] getDeliveryInfo(DeliveryPayments aDelPayments, Connection aConn) {
		String[] aRes = new String[2];
		ResultSet rs = DatabaseConnector.openSQL(String.format("select document_no, invoice_no from delivery where (id = %1$d) and (pharm_id = %2$d)",
				aDelPayments.getDeliveryID(), aDelPayments.getEditPayment().getPharmID()));
		try {
			if (rs.next()) {
				// The values pass through DBAdapter.checkString before being stored.
				aRes[0] = DBAdapter.checkString(rs.getString("document_no"));
				aRes[1] = DBAdapter.checkString(rs.getString("invoice_no"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			aRes[0] = "";
			aRes[1] = "";
		} finally {
			DBUtils.closeResultSet(rs);
		}
		return aRes;
	}
}
