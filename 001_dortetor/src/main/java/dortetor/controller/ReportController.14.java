package dortetor.controller;
import java.sql.ResultSet;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;

public class ReportController {
	
	
	
	/**
	 * Builds a per-pharmacy recapitulation table for each selected pharmacy and
	 * combines them into TotalTempRec (id, caption, Val/Perc per pharmacy,
	 * TotalValue, TotalPerc), which is returned ordered by id.
	 * */
	public static ResultSet getRecapitulaciaDataSet(Report aReport) {
		ResultSet rs = null;
		final String aDropTempTableIfExistsSQL =
			"DROP TEMPORARY TABLE IF EXISTS TEMPRec%1$s;";
		final String aCreateTempTableSQL =
			  "CREATE TEMPORARY TABLE TEMPRec%1$s( \n"
			+ "  `id` int not null, \n"
			+ "  `caption` Varchar(100), \n"
			+ "  `val` double precision, \n"
			+ "  `perc` double precision, \n"
			+ "   primary key(id)); \n";
		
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
			+ "  Sum(di.BUY_PRICE/(1 + (di.vat/100)) * si.GIVEN_QUANTITY / m.factor) SupplierValueNoVAT \n"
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
		final String aSelectTotalValue =
			"SELECT `val` FROM TEMPRec%1$s WHERE `id` = 4";
		final String aUpdatePercent =
			"UPDATE TEMPRec%1$s SET `perc` = 100 * `val` / %2$s;";
		final String aUpdatePercent100 =
			"UPDATE TEMPRec%1$s SET `perc` = 100;";
		
		ArrayList<Pharmacy> aSelPharmacy = getSelectedPharmacyList(aReport);
		String aStartDate = getParamStartDateSql(aReport, false);
		String aEndDate = getParamEndDateSql(aReport, false);
		for(Pharmacy ph : aSelPharmacy) {
			DatabaseConnector.executeSQL(String.format(aDropTempTableIfExistsSQL, ph.getID()+""), aReport.getConnection());
			DatabaseConnector.executeSQL(String.format(aCreateTempTableSQL, ph.getID()+""), aReport.getConnection());
			DatabaseConnector.executeSQL(String.format(aFillTempTableSQL, ph.getID()+"", ph.getID()+"", aStartDate, aEndDate), aReport.getConnection());
			String aTotalValue = DatabaseConnector.getSQLValue(String.format(aSelectTotalValue, ph.getID()+""), aReport.getConnection());
			if (aTotalValue == null)
				aTotalValue = "0";
			if (!aTotalValue.equals("0"))
				DatabaseConnector.executeSQL(String.format(aUpdatePercent, ph.getID()+"", aTotalValue), aReport.getConnection());
			else
				DatabaseConnector.executeSQL(String.format(aUpdatePercent100, ph.getID()+""), aReport.getConnection());
		}
		
		final String aDropTotalTempTableSQL =
			"DROP TEMPORARY TABLE IF EXISTS TotalTempRec;";
		final String aCreateTotalTempTableSQL =
			  "CREATE TEMPORARY TABLE TotalTempRec( \n"
			+ "  `id` int not null, \n"
			+ "  `caption` Varchar(100) \n"
			+ "   %1$s, \n"
			+ "  `TotalValue` double precision, \n"
			+ "  `TotalPerc` double precision, \n"
			+ "   primary key(id));";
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
			aTotalColumn += aTotalPlus + String.format(" coalesce(Sum(Val%1$s), 0) ", ph.getID());
			aTotalPlus = " + ";
			i++;
			aSelect += String.format(" FROM TempRec%1$s ", ph.getID()+"");
			if (AllSelects.equals(""))
				AllSelects = aSelect;
			else
				AllSelects += "\n" + "UNION ALL" + "\n" + aSelect;
		}
		DatabaseConnector.executeSQL(String.format(aCreateTotalTempTableSQL, aTableColumns), aReport.getConnection());
		DatabaseConnector.executeSQL(String.format(aFillTotalTempTableSQL, aInsertColumns, aColumns, aTotalColumn, AllSelects), aReport.getConnection());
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
}
