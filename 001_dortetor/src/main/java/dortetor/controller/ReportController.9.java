package dortetor.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.ReportFieldCacheData;
import dortetor.businessobjects.ReportParameter;
import dortetor.businessobjects.ReportType;

public class ReportController {  
    /**
     * Stops at the first match. A non-numeric element throws NumberFormatException.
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
     * Linear match by ID; an empty list gives false.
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
     * Returns null for null, blank, non-numeric or out-of-long-range input. Otherwise returns only
     * an optional minus sign and digits, so " 007 " becomes "7".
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
     * All or nothing: one bad element makes the whole result null. For example, "3, 05" gives
     * "3,5" but "3,x" gives null. Empty input splits to one empty element and also gives null.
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
     * Returns the plain decimal form, so " 1e2 " becomes "100". Returns null for null or
     * unparsable input.
     */
    private static String toNumber(String aStr){
        if(aStr == null) return null;
        try{
            return new BigDecimal(aStr.trim()).toPlainString();
        }catch(NumberFormatException e){
            return null;
        }
    }
    
    public static ArrayList<Pharmacy> getSelectedPharmacyList(Report aReport){
        String[] aPharmacyIDs = null;
        //a missing pharmacy param falls back to the only pharmacy with ID = -1
        try{
            aPharmacyIDs = aReport.findParamByName("PharmacyIDs").getParamData().split(",");
        }catch(Exception e){
            aPharmacyIDs = new String[] {"-1"};
        }
        // A value made only of commas splits to an empty array (",,".split(",") gives length 0),
        // so this guard is needed on top of the catch. An empty string still gives one empty
        // element.
        if(aPharmacyIDs.length == 0) aPharmacyIDs = new String[] {"-1"};
        ArrayList<Pharmacy> aSelectedPharmacyList = getSelectedPharmacyList(PharmacyController.getPharmacyList(),
                aPharmacyIDs);
        return aSelectedPharmacyList;
    }
    
    /**
     * Same as the "PharmacyIDs" overload, but reads the given parameter.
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
     * Rebuilds the display fields in place, so repeated calls do not duplicate them. General
     * fields come first, then one copy of every object field per selected pharmacy. Pharmacies
     * follow the order of PharmacyController's list, not the parameter order.
     */
    public static void populateDisplayFields(
            Report aReport)  
    {
        ArrayList<ReportField> aFields = aReport.getDisplayFields();
        aFields.clear();
        aFields.addAll(aReport.getGeneralFields());
        
        ArrayList<ReportField> aObjectFields = aReport.getObjectFields();
        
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
                FooterField aFooterField = null;
                if(aObjectField.hasFooterField()){
                    // A new footer per pharmacy keeps caches separate. Only the cached field names
                    // are carried over.
                    aFooterField = new FooterField(
                        aObjectField.getFooterField().getFunctionType(),
                        aObjectField.getFooterField().getLabel(),
                        null
                    );
                    if(aObjectField.getFooterField().getFieldCache().size() > 0){
                        for(ReportFieldCacheData rfcd : aObjectField.getFooterField().getFieldCache())
                            aFooterField.getFieldCache().add(new ReportFieldCacheData(
                                rfcd.getFieldName()));
                        if(aFooterField.getFieldCache() != null)
                            aFooterField.prepareObjectFieldCache(ph.getID());
                    }
                }
                // The name gets the pharmacy ID appended, so "Qnt" for pharmacy 12 becomes
                // "Qnt12".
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
     * Builds conditions only for the two available-quantity report types and returns "" for all
     * others. Parts are joined by AND with no leading AND. ArticleID, GroupIDs, ProducerID and
     * DeliveryTypeID must exist as parameters, since each is dereferenced directly.
     */
    public static String getInnerWhereClauseParamFilterStr(Report aReport){
        String aRes = "";
        if(aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES
        || aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS){
            String aArticleID = toInteger(aReport.findParamByName("ArticleID").getParamData());
            if (aArticleID != null && !aArticleID.equals("") && !aArticleID.equals("0")) {
                aRes += " (a.`ID` = " + aArticleID + ") ";
            }            
            String aGroupIDs = toIntegerList(aReport.findParamByName("GroupIDs").getParamData());
            if(aGroupIDs != null && !aGroupIDs.equals("") && !aGroupIDs.equals("-1")){
                aRes += (aRes.length() != 0 ? " AND " : "");                
                aRes += " (a.`GROUP_ID` IN (" + aGroupIDs+ ")) ";
            }      
            // Only a single positive integer filters here. A list such as "3,4" fails parseInt and
            // is dropped, unlike getParamProducerIDsSqlFilter.
            String aProducerID = aReport.findParamByName("ProducerID").getParamData();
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
            // 0 or blank means no filter. Type 1 widens to IN (1, 3).
            String aDeliveryTypeID = toInteger(aReport.findParamByName("DeliveryTypeID").getParamData());
            if (aDeliveryTypeID != null && !aDeliveryTypeID.equals("") && !aDeliveryTypeID.equals("0")) {
                aRes += (aRes.length() != 0 ? " AND " : "");                
                aRes += " (d.`DEL_TYPE_ID` IN (" 
                    + ((aDeliveryTypeID.equals("1"))?"1, 3":aDeliveryTypeID) + ")) ";
            }
        }        
        return aRes;
    } 
    
    /**
     * QntUnder compares quantity divided by the unit factor, and 0 disables it. The two report
     * types are exclusive, so the parts never need joining.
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
     * contains() matches a substring, so any entry holding -1 clears the whole list. The empty
     * string then converts to null, so no filter is emitted.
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
     * 0 and -1 both mean no filter. Type 1 widens to IN (1, 3), as in
     * getInnerWhereClauseParamFilterStr.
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
     * Unlike the other filters, this one starts with " AND ", so it must be appended after an
     * existing condition. Both 0 and -1 mean no filter.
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
     * Only -1 means no filter here. A 0 still yields a condition.
     */
    public static String getParamSupplierIDSqlFilter(Report aReport, String aFieldName){
        String aRes = "";
        String aSupplierID = toInteger(aReport.findParamByName("SupplierID").getParamData());
        if(aSupplierID != null && !aSupplierID.equals("") && !aSupplierID.equals("-1")){                
            aRes += " ("+aFieldName+" = (" + aSupplierID + ")) ";
        }
        return aRes;
    }
        
    /**
     * Without a time, the start date becomes the beginning of its day. With isDateTime set but no
     * StartTime parameter, the date is returned with no time part.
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
     * Without a time, the end date covers its whole day up to 23:59:59.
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
     * Date only: no time part is ever appended.
     */
    public static String getParamFieldDateSql(Report aReport, String aParamName){
        String aRes = "";
        String aStrDate = aReport.findParamByName(aParamName).getParamData();
        if(aStrDate != null)
            aRes = DBAdapter.convertParamDateToSqlFormattedDate(aStrDate);
        return aRes;
    }
        
    /**
     * AppUserID is expected as "userId,pharmacyId". The condition applies only when the pharmacy
     * part equals aPharmID, so "15,3" with aPharmID 3 gives " and (s.`user_id` = 15) ". The
     * leading "and" means it is appended to an existing clause.
     */
    public static String getUserIdSqlFilter(Report aReport, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] a = aUserIDParam.split(",");
        if((a.length == 2) && (a[1].trim().equals(aPharmID+"")) && toInteger(a[0]) != null){
            aRes += " and (s.`user_id` = " + toInteger(a[0]) + ") ";
        }
        return aRes;
    }
	
	/**
	 * Same rule as getUserIdSqlFilter, using the si alias.
	 */
	public static String getUserIdForSaleCorSqlFilter(Report aReport, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] a = aUserIDParam.split(",");
        if((a.length == 2) && (a[1].trim().equals(aPharmID+"")) && toInteger(a[0]) != null){
            aRes += " and (si.`user_id` = " + toInteger(a[0]) + ") ";
        }
        return aRes;
    }
        
    /**
     * Same rule as getUserIdSqlFilter, with the caller's alias.
     */
    public static String getUserIdSqlFilterPrefix(Report aReport, String aPrefix, int aPharmID){
        String aRes = "";
        String aUserIDParam = aReport.findParamByName("AppUserID").getParamData();
        String[] a = aUserIDParam.split(",");
        if((a.length == 2) && (a[1].trim().equals(aPharmID+"")) && toInteger(a[0]) != null){
            aRes += " and (" + aPrefix + ".`user_id` = " + toInteger(a[0]) + ") ";
        }
        return aRes;
    }
        
    /**
     * Reads the DeliveryTypeID parameter as the sale type. Only 0 disables it, and 1 is not
     * widened here.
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
     * Any integer, including 0, yields a condition. Non-integer text yields "". For example,
     * "a.ID" and "42" give " and (a.ID = 42) ".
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
     * Emits default-valued placeholder columns for every selected pharmacy except the one at
     * aCurrentObjectIndex, a 1-based position in aSelPharmacyList and not a pharmacy ID. Each
     * alias is the field name plus the pharmacy ID. The result starts with ", \n" once and is
     * empty when only the current pharmacy is selected.
     */
    public static String getObjectFieldsOfOtherObjects(int aCurrentObjectIndex, Report aReport, ArrayList<Pharmacy> aSelPharmacyList){
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i <= aSelPharmacyList.size(); i++){
            if(i == aCurrentObjectIndex) continue;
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
     * Each total is the sum of the per-pharmacy columns. The trailing " + " (3 characters) is cut
     * by substring. IDs 2 and 5 give ", \n (sum(sp.QLeft2) + sum(sp.QLeft5)) as TotalQLeft, \n".
     * The block opens with ", \n" to follow the preceding select list, and its last column has no
     * trailing comma.
     */
    public static String getTotalColsSQL(Report aReport){
        StringBuilder sb = new StringBuilder();
        getSelectedPharmacyList(aReport).size();
        if (aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_ARTICLES
        || aReport.getReportType() == ReportType.AVAILABLE_QUANTITIES_BY_PARCELS) {
            String aTempStr = ", \n (";
            for(Pharmacy ph : getSelectedPharmacyList(aReport))
                aTempStr += "sum(sp.QLeft"+ph.getID()+")" + " + ";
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
    
}
