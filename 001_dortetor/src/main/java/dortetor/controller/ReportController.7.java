package dortetor.controller;
import java.util.LinkedList;
import dortetor.businessobjects.FieldType;
import dortetor.businessobjects.Pharmacy;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.SortField;
import dortetor.businessobjects.SortType;

public class ReportController {
    /**
     * Appends to the report's own list without clearing it, so calling this twice leaves every
     * field listed twice. The same holds for the other load methods.
     */
    public static void loadRealByArticlesSortFields(Report aReport) {
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        
        // Article identity fields are general fields with ID 0 and sort ascending. Per-pharmacy
        // amounts sort descending, so the largest come first.
        aSortFields.add(new SortField("ArticleID", "Код на стока", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ArticleCyrName", "Наименование на стока", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ArticleNZOKCode", "НЗОК код", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        // Adds one block of eight fields per selected pharmacy, after the three article fields.
        // For example, 3 pharmacies give 3 + 24 = 27 fields. The blocks follow the order of the
        // selected list.
        for(Pharmacy aPh:getSelectedPharmacyList(aReport)) {
            // These field names repeat for every pharmacy. Only the pharmacy ID and the caption
            // suffix tell the blocks apart.
            aSortFields.add(new SortField("SoldQuantity", "Прод. количество - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SupplierValue", "Ст-ст по пок. цени - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValue", "Ст-ст общо - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueTicketPrinted", "Ст-ст с фиск. бон - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueNoTicketPrinted", "Ст-ст без фиск. бон - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("SaleValueReinbursation", "Отложено НЗОК - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("ProfitValue", "Печалба Лева - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
            aSortFields.add(new SortField("ProfitPercent", "Печалба % - " + aPh.getName(), FieldType.OBJECT_FIELD, aPh.getID(),SortType.DESC));
        }       
    }
    
    public static void loadDnevnikNaPokupkiteSortFields(Report aReport){
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        aSortFields.add(new SortField("OBJECT_NAME", "Обект", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("n_delivery_type_name", "Тип склад", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("TaxedTypeCaption", "Тип ф-ра", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("DELIVERY_DATE", "Дата на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("INVOICE_NO", "Фактура|Номер", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("INVOICE_DATE", "Фактура|Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("USER_NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_NAME", "Име на доставчик", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_TAX_NO", "Доставчик - Дан. номер", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("SUPPLIER_BULSTAT", "Доставчик - Булстат", FieldType.GENERAL_FIELD, 0,SortType.ASC));
                aSortFields.add(new SortField("SUPPLIER_VAT_ID", "Доставчик - Рег. номер по ДДС", FieldType.GENERAL_FIELD, 0,SortType.ASC));
                
        // From here on the fields are amounts and sort descending. The fields above are text,
        // dates and numbers and sort ascending.
        aSortFields.add(new SortField("SRABAT", "Дължим рабат", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SUPPLIER_PRICE", "Ст-ст ЦТЕ", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("TOTAL_BUY_PRICE", "Пок. ст-ст с ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("TOTAL_BUY_PRICE_NO_VAT", "Пок. ст-ст без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SALE_PRICE_NO_VAT", "Прод. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_SALE_PRICE", "Прод. цена с ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_BUY_PRICE", "Отстъпка по пок. цена", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_BUY_PRICE_NO_VAT", "Отстъпка по пок. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("SUM_RABAT_SALE_PRICE_NO_VAT", "Отстъпка по прод. цена без ДДС", FieldType.GENERAL_FIELD, 0,SortType.DESC));
    }
    
    public static void loadTransferTotalsSortFields(Report aReport){
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        // These sort keys are SQL expressions qualified by table aliases such as tc, ndt and auc.
        // They only resolve in a query that defines those aliases.
        aSortFields.add(new SortField("tc.TRANSFER_DATE", "Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ndt.NAME", "Тип", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("srcp.NAME", "Аптека - източник", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.SRC_DOCUMENT_NO", "Номер на протокол", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("destp.NAME", "Аптека - получател", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.DEST_DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        // The total with VAT is sorted as the sum of the net total and the VAT total.
        aSortFields.add(new SortField("(tc.TOTAL_BUY_PRICE_NO_VAT + tc.TOTAL_BUY_PRICE_VAT)", "Сума пок. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("tc.total_sale_price", "Сума прод. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("auc.NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.remark", "Забележка", FieldType.GENERAL_FIELD, 0,SortType.ASC));        
    }
    
    public static void loadTransferByArticlesSortFields(Report aReport){
        LinkedList<SortField> aSortFields = aReport.getSortFields();
        aSortFields.add(new SortField("tc.TRANSFER_DATE", "Дата", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("ndt.NAME", "Тип", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("srcp.NAME", "Аптека - източник", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.SRC_DOCUMENT_NO", "Номер на протокол", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("destp.NAME", "Аптека - получател", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("tc.DEST_DOCUMENT_NO", "Номер на доставка", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        aSortFields.add(new SortField("a.cyr_name", "Наименование", FieldType.GENERAL_FIELD, 0,SortType.ASC));
        // Quantity is sorted after dividing by ma.factor.
        aSortFields.add(new SortField("(tci.QUANTITY / ma.factor)", "Кол.", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("(tci.BUY_PRICE_NO_VAT + tci.BUY_PRICE_VAT)", "Ст-ст пок. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("tci.sale_price", "Ст-ст прод. (с ДДС)", FieldType.GENERAL_FIELD, 0,SortType.DESC));
        aSortFields.add(new SortField("auc.NAME", "Потребител", FieldType.GENERAL_FIELD, 0,SortType.ASC));
    }
    
    /**
     * Joins the values with commas and no spaces, e.g. {"3","7","12"} gives "3,7,12". An empty
     * array gives "" and a null array throws. The comma check reads the builder's length, not a
     * loop index.
     */
    public static String getMultiParamValues(String[] aParameterValues) {
        StringBuilder sb = new StringBuilder();
        String aStr;
        for(String aVal:aParameterValues) {
            aStr = aVal;
            if(sb.length() > 0) {
                sb.append(",");
            }
            // A null element is appended as the text "null".
            sb.append(aStr);
        }
        
        return sb.toString();
    }
    
    /**
     * Maps a delivery type ID to its display label. Any ID other than "0" to "3" gives "", and a
     * null ID throws on equals.
     */
    public static String getDeliveryTypeStr(String aDelTypeID) {
        String aRes = "";
        if(aDelTypeID.equals("0")) {
            aRes = "Всички";
        }else if(aDelTypeID.equals("1")) {
            aRes = "Своб. продажба";
        }else if(aDelTypeID.equals("2")) {
            aRes = "НЗОК";
        }else if(aDelTypeID.equals("3")) {
            aRes = "Консигнация";
        }
        return aRes;
    }
}
