package dortetor.controller;
import java.util.ArrayList;
import java.util.LinkedList;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.FieldType;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;
import dortetor.businessobjects.SortField;
import dortetor.businessobjects.SortType;

public class ReportController {

    /**
     * Appends to the report's existing general field list without clearing it, so calling this
     * twice on one report duplicates every column. Entries keep the order they are added in.
     */
    public static void loadTransferTotalsGeneralFields(Report aReport)
    {
        ArrayList<ReportField>aGeneralFields=aReport.getGeneralFields();
        
        aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE, "Дата", "TransferDate", false, "", 0, "TransferDate","",30));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип", "DelTypeName", false, "", 0, "DelTypeName","",40));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - източник", "SrcPharmName", false, "", 0, "SrcPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Протокол No", "SrcDocumentNo", false, "", 0, "SrcDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - получател", "DestPharmName", false, "", 0, "DestPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Доставка No", "DestDocumentNo", false, "", 0, "DestDocumentNo","",50));
        // Only the two price totals carry a SUM footer; the text and number columns above and
        // below get none.
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Сума пок. (с ДДС)", "TotalBuyPrice", false, "", 0, "TotalBuyPrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Сума прод. (с ДДС)", "TotalSalePrice", false, "", 0, "TotalSalePrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Потребител", "UserName", false, "", 0, "UserName","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Забележка", "Remark", false, "", 0, "Remark","",300));
    }
    
    /**
     * Appends to the general field list without clearing it. Same leading six fields as the
     * transfer totals layout, then one entry per article line instead of a Remark field.
     */
    public static void loadTransferByArticlesGeneralFields(Report aReport)
    {
        ArrayList<ReportField>aGeneralFields=aReport.getGeneralFields();
        
        aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE, "Дата", "TransferDate", false, "", 0, "TransferDate","",30));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Тип", "DelTypeName", false, "", 0, "DelTypeName","",40));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - източник", "SrcPharmName", false, "", 0, "SrcPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Протокол No", "SrcDocumentNo", false, "", 0, "SrcDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Аптека - получател", "DestPharmName", false, "", 0, "DestPharmName","",350));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER, "Доставка No", "DestDocumentNo", false, "", 0, "DestDocumentNo","",50));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Наименование", "ArticleName", false, "", 0, "ArticleName","",350));
        // Quantity gets no footer, so only the two value columns below are summed.
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Кол.", "Quantity", false, "", 0, "Quantity","",20));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Ст-ст пок. (с ДДС)", "BuyPrice", false, "", 0, "BuyPrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT, "Ст-ст прод. (с ДДС)", "SalePrice", false, "", 0, "SalePrice","",100, new FooterField(FooterFunctionType.SUM,"", null)));
        aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING, "Потребител", "UserName", false, "", 0, "UserName","",50));
        
    }
    
// <editor-fold defaultstate="collapsed" desc="Сортировки ">
    
    public static void loadAvailableByArticlesSortFields(Report aReport)
    {
        // Appends to the report's sort list without clearing it. Order is general fields, then one
        // group per selected pharmacy, then totals. With two pharmacies that is 3 + 2 * 3 + 3 = 12
        // entries; with an empty list only the 6 general and total entries remain.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("NZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        // Each pass reuses the same field names, so an entry is told apart only by the pharmacy ID
        // passed in; the name is appended to the label so the choices differ on screen too.
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            // Per-pharmacy and total values default to DESC, largest first, while the general
            // fields above default to ASC.
            aSortFields.add(new SortField("QLeft", "Нал. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("BuyValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        aSortFields.add(new SortField("TotalQLeft", "Нал. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalBuyValue", "Ст-ст по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Ст-ст по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadAvailableByParcelsSortFields(Report aReport)
    {
        // Appends to the sort list like the by-articles variant, with parcel number and expiry
        // date added to the general fields. Two pharmacies give 5 + 2 * 3 + 3 = 14 entries.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("NZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ParcelNo", "Партида", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        // Expiry date is the only general field here that defaults to DESC.
        aSortFields.add(new SortField("ExpiryDate", "Срок на годност", FieldType.GENERAL_FIELD, 0, SortType.DESC));
        
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            aSortFields.add(new SortField("QLeft", "Нал. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("BuyValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        aSortFields.add(new SortField("TotalQLeft", "Нал. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalBuyValue", "Ст-ст по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Ст-ст по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadSaleStatByArticlesSortFields(Report aReport)
    {
        // Seven entries per selected pharmacy but only six totals: profit percent has no total
        // entry. Two pharmacies give 2 + 2 * 7 + 6 = 22 entries.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        // Same field names repeat for every pharmacy; the pharmacy ID is what separates them.
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {        
            aSortFields.add(new SortField("SoldQuantity", "Прод. количество - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoVAT", "Общо по прод. цени без ДДС - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Общо по прод. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SupplierValueNoVAT", "Общо по пок. цени без ДДС - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SupplierValue", "Общо по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Ст-ст печалба - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "% печалба - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
        
        aSortFields.add(new SortField("TotalSoldQuantity", "Общо прод. количество - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSupplierValueNoVat", "Общо по пок. цени без ДДС - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSupplierValue", "Общо по пок. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValueNoVAT", "Общо по прод. цени без ДДС - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalSaleValue", "Общо по прод. цени - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
        aSortFields.add(new SortField("TotalProfitValue", "Ст-ст печалба - Общо", FieldType.TOTAL_FIELD, 0, SortType.DESC));
    }
    
    public static void loadRealByDaysSortFields(Report aReport)
    {
        // Date ascending, then seven entries per selected pharmacy. No total entries are added
        // here, so with an empty pharmacy list the date is the only sort choice.
        LinkedList<SortField> aSortFields=aReport.getSortFields();
        
        aSortFields.add(new SortField("Sale_Date", "Дата", FieldType.GENERAL_FIELD, 0, SortType.ASC));
        
        for(Pharmacy aPh:getSelectedPharmacyList(aReport))
        {                     
            aSortFields.add(new SortField("SupplierValue", "Ст-ст по пок. цени - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст общо - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueTicketPrinted", "Ст-ст с фиск. бон - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoTicketPrinted", "Ст-ст без фиск. бон - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("SaleValueReinbursation", "Отложено  НЗОК - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Печалба Лева - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "Печалба % - "+aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(), SortType.DESC));
        }
    }
    
// </editor-fold>
}
