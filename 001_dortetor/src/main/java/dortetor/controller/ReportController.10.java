package dortetor.controller;

import java.util.ArrayList;
import dortetor.businessobjects.FieldType;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.SortField;
import dortetor.businessobjects.SortType;

public class ReportController {

    /**
     * Генерация SQL запроса для отчёта "Наличие"
     */
    public static void generateAvailableQuantitiesSql(Report aReport, StringBuilder sb) {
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
        ArrayList<ReportField> aGrField = new ArrayList<>();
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
        
        sb.append(getTotalColsSQL(aReport));
      
        
        sb.append("from ");
        sb.append("( \n");
        
        // Внутрений union
        int aInnerCount = 0;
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
                sb.append(aReport.getGeneralFields().get(i).getGroupAggregateFuncStr()).append(" as ").append(aReport.getGeneralFields().get(i).getName()).append(((aCount > 0) & ((i < aReport.getGeneralFieldsCount() - 1) || (aReport.getObjectFields().size() > 0))) ? ", " : "").append("\n");
            }  
            aObjCount = 0;
            for(Pharmacy ph : aPharmacyList){aObjCount++;
                if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
                    for(int i = 0; i < aReport.getObjectFields().size(); i++){
                        aCount++;
                        aObjField = aReport.getObjectFields().get(i);
                        sb.append((ph.getID() == innerPh.getID() ? aObjField.getObjectAgreggateFuncStr() : aObjField.getDataTypeDefValue())).append(" as ").append(aObjField.getName()).append(ph.getID());

                        sb.append(", \n");
                    }
                }
            }
            if(sb.charAt(sb.length() - 3) == ','){
                sb.deleteCharAt(sb.length() - 3);
            }
            
            sb.append(" from ").append(aReport.getSqlFromClause()).append(" \n");

            sb.append("where (di.`PHARM_ID` = ").append(innerPh.getID()).append(") and (di.`QUANTITY_LEFT` > 0) \n");
            
             // Фильтр запроса
            String aWhereClauseFromParams = getInnerWhereClauseParamFilterStr(aReport);
            if(!aWhereClauseFromParams.equals("")){
                sb.append(" and ").append(aWhereClauseFromParams).append(" \n");
            }
            
            // Группировка по полям запроса
            if(aReport.getGeneralFieldsCount() > 0){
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
            sb.append(getOrderBySql(aReport));
        }
        // Конец сортировки
    }
    
    /**
     * Проверка что указанная подразделение входит в список выбранных подразделений
     */
    private static Boolean isPharmacySelected(Report aReport, int aPharmID){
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

        sb.append(getTotalColsSQL(aReport));
        
        // Внутренний from
        sb.append("from ");
        sb.append("( \n");
        
        // Внутренний union
        int aInnerCount = 0;
        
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
            for(Pharmacy ph : aPharmacyList){aObjCount++;
                if((aPharmacyIDs.length == 1 && aPharmacyIDs[0].equals("-1")) || isPartOfAnArray(ph.getID(), aPharmacyIDs)){
                    for(int i = 0; i < aReport.getObjectFields().size(); i++){
                        aCount++;
                        aObjField = aReport.getObjectFields().get(i);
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
            Object[] a = {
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

            sb.append(String.format(aReport.getSqlFromClause(), a)).append("\n");
 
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
            Object[] a = {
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

            sb.append(String.format(aReport.getSqlFromClause(), a)).append("\n");
 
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
  
}
