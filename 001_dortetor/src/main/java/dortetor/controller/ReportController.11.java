package dortetor.controller;
import java.util.ArrayList;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportParameter;
import dortetor.businessobjects.ReportType;

public class ReportController {

	public static void generateRealByArticlesSql(Report aReport, StringBuilder sb) {
		String[] aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
		if (aPharmacyIDs.length == 0) aPharmacyIDs = new String[]{"-1"};
		sb.append("select ");
		sb.append("\n");
		int aCount = 0;
		for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
			aCount++;
			sb.append("sp."+((ReportField) aReport.getGeneralFields().get(i)).getName()+(aCount > 0 & (i < aReport.getGeneralFieldsCount() - 1 || aReport.getObjectFields().size() > 0) ? ", " : "")+"\n");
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
					ReportField aObjField = (ReportField) aReport.getObjectFields().get(i);
					sb.append((aObjField.getGroupAggregateFuncStr().equals("") ? "" : aObjField.getGroupAggregateFuncStr()+"(")+"sp."+aObjField.getName()+ph.getID()+(aObjField.getGroupAggregateFuncStr().equals("") ? "" : ")")+" "+aObjField.getName()+ph.getID()+","+" \n");
				}
				sb.append(String.format("sum(sp.SaleValueNoVAT%1$d) SaleValueNoVAT%1$d, \n", ph.getID()));
				sb.append(String.format("sum(sp.SupplierValueNoVAT%1$d) SupplierValueNoVAT%1$d, \n", ph.getID()));
			}
		}
		// drop the trailing comma after the last select column
		if (sb.charAt(sb.length() - 3) == ',') sb.deleteCharAt(sb.length() - 3);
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
				sb.append("spr1."+((ReportField) aReport.getGeneralFields().get(i)).getName()+(aCount > 0 & (i < aReport.getGeneralFieldsCount() - 1 || aReport.getObjectFields().size() > 0) ? ", " : "")+"\n");
			}
			aObjCount = 0;
			for (Pharmacy ph : aPharmacyList) {
				aObjCount++;
				if ((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || ReportController.isPartOfAnArray(ph.getID(), aPharmacyIDs)) {
					for(int i = 0; i < aReport.getObjectFields().size(); i++) {
						aCount++;
						ReportField aObjField = (ReportField) aReport.getObjectFields().get(i);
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
			Object[] a = {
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
			sb.append(String.format(aReport.getSqlFromClause(), a)+"\n");
			sb.append(") spr1 \n");
			if (aReport.getGeneralFieldsCount() > 0) sb.append("group by ");
			for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
				sb.append("spr1."+((ReportField) aReport.getGeneralFields().get(i)).getName());
				sb.append((i < aReport.getGeneralFieldsCount() - 1 ? "," : "")+" \n");
			}
			aInnerCount ++;
		}
		sb.append(") sp \n");
		if (aReport.getGeneralFieldsCount() > 0) sb.append("group by ");
		for (int i = 0; i < aReport.getGeneralFieldsCount(); i++) {
			sb.append("sp."+((ReportField) aReport.getGeneralFields().get(i)).getName());
			sb.append((i < aReport.getGeneralFieldsCount() - 1 ? "," : "")+" \n");
		}
		if (aReport.getSortFields().size() > 0) sb.append(ReportController.getOrderBySql(aReport));
	}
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
		if (aReport.getSortFields().size() > 0) sb.append(getOrderBySql(aReport));
	}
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
		sb.append(ReportController.getArticleIdSqlFilter(aReport, "tci.article_id")+" \n");
		if (aReport.getSortFields().size() > 0) sb.append(getOrderBySql(aReport));
	}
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
		ArrayList<Pharmacy> aSelected = new ArrayList<>();
		for (Pharmacy ph : aPharmacyList) {
			if ((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || ReportController.isPartOfAnArray(ph.getID(), aPharmacyIDs)) aSelected.add(ph);
		}
		return aSelected;
	}
}
