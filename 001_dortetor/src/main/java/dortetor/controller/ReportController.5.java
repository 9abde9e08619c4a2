package dortetor.controller;
import java.util.ArrayList;
import dortetor.businessobjects.DataObjectPropertyType;
import dortetor.businessobjects.FooterField;
import dortetor.businessobjects.FooterFunctionType;
import dortetor.businessobjects.Report;
import dortetor.businessobjects.ReportField;

/**
 * Static loaders, each appending one report's general field definitions to a Report. Every
 * ReportField here passes its column key twice, and in every call both copies are the same string.
 * Keep them in step when renaming a key.
 */
public class ReportController {
    /**
     * Private, so only code inside this class can call it, unlike the public loaders below.
     */
    private static void loadDnevnikNaPokupkiteGeneralFields(Report aReport)
    {
      // Nothing here clears the list or checks for a key already present, so calling a loader
      // twice on the same Report appends every field again. The list keeps the order of the adds.
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Обект","OBJECT_NAME",false,"",0,"OBJECT_NAME","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Тип","n_delivery_type_name",false,"",0,"n_delivery_type_name","",50));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Дан. ф-ра","TaxedTypeCaption",false,"",0,"TaxedTypeCaption","",10));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на доставка","DELIVERY_DATE",false,"",0,"DELIVERY_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на доставка","DOCUMENT_NO",false,"",0,"DOCUMENT_NO","",50));
	  // The '|' stays inside the caption string handed to ReportField. Several captions here share
	  // the part before it, such as "Фактура" and "Доставчик".
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Фактура|Номер","INVOICE_NO",false,"",0,"INVOICE_NO","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Фактура|Дата","INVOICE_DATE",false,"",0,"INVOICE_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Потребител","USER_NAME",false,"",0,"USER_NAME","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Име","SUPPLIER_NAME",false,"",0,"SUPPLIER_NAME","",150));
	  // From here down every column is FLOAT and carries a SUM footer. The text, date and integer
	  // columns above have no footer.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Дължим рабат","SRABAT",false,"",0,"SRABAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Ст-ст ЦТЕ","SUM_SUPPLIER_PRICE",false,"",0,"SUM_SUPPLIER_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Пок. ст-ст с ДДС","TOTAL_BUY_PRICE",false,"",0,"TOTAL_BUY_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Пок. ст-ст без ДДС","TOTAL_BUY_PRICE_NO_VAT",false,"",0,"TOTAL_BUY_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Прод. цена без ДДС","SUM_SALE_PRICE_NO_VAT",false,"",0,"SUM_SALE_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));	  
      aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Прод. цена с ДДС","SUM_SALE_PRICE",false,"",0,"SUM_SALE_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по пок. цена","SUM_RABAT_BUY_PRICE",false,"",0,"SUM_RABAT_BUY_PRICE","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по пок. цена без ДДС","SUM_RABAT_BUY_PRICE_NO_VAT",false,"",0,"SUM_RABAT_BUY_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Отстъпка по прод. цена без ДДС","SUM_RABAT_SALE_PRICE_NO_VAT",false,"",0,"SUM_RABAT_SALE_PRICE_NO_VAT","",100,new FooterField(FooterFunctionType.SUM,"",null)));
    }    
        
    public static void loadSupplierPaymentsGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Обект","OBJECT_NAME",false,"",0,"OBJECT_NAME","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на доставка","DOCUMENT_NO",false,"",0,"DOCUMENT_NO","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на доставка","DELIVERY_DATE",false,"",0,"DELIVERY_DATE","",35));
	  // The due date is a separate key from DELIVERY_DATE above. Both are DATE columns of width
	  // 35.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Падеж","DELIVERY_PAYMENT_DATE",false,"",0,"DELIVERY_PAYMENT_DATE","",35));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Фактура|Номер","INVOICE_NO",false,"",0,"INVOICE_NO","",150));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Фактура|Дата","INVOICE_DATE",false,"",0,"INVOICE_DATE","",35));
	  // This key is n_delivery_type, while the purchase journal uses n_delivery_type_name. Check
	  // the key before sharing code between the two lists.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Вид","n_delivery_type",false,"",0,"n_delivery_type","",50));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Доставчик|Код","SUPPLIER_ID",false,"",0,"SUPPLIER_ID","",50));
	  // The supplier name is 350 wide here but 150 in the purchase journal fields.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Име","SUPPLIER_NAME",false,"",0,"SUPPLIER_NAME","",350));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик|Стикер","SUPPLIER_STICKER",false,"",0,"SUPPLIER_STICKER","",10));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Сума на доставката","TOTAL_SUM",false,"",0,"TOTAL_SUM","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Платено","PAID",false,"",0,"PAID","",100,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За плащане","NOT_PAID",false,"",0,"NOT_PAID","",100,new FooterField(FooterFunctionType.SUM,"",null)));
    }      
    
    public static void loadRecapitulaciaGeneralFields(Report aReport)
    {
	  ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();
      aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Позиция","Caption",false,"",0,"Caption","",350));	  
      // Neither the sum nor the percentage column has a footer, so no total is requested for them.
      aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За всички обекти|Сума","TotalValue",false,"",0,"TotalValue","",100));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"За всички обекти|%","TotalPerc",false,"",0,"TotalPerc","",100));
	}
    
    public static void loadExpiryingAtriclesGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Партида","ParcelNo",false,"",0,"ParcelNo","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Срок на годност","ExpiryDate",false,"",0,"ExpiryDate","",40));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставчик","SupplierName",false,"",0,"SupplierName","",350));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));
	}  
	
	public static void loadDischargesStatsGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  // The name key here is ArticleCyrName, not the ArticleName used by the other article lists.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleCyrName",false,"",0,"ArticleCyrName","",350));					  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Кол. в опак.","MeasureFactor",false,"",0,"MeasureFactor","",30));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));
	}    
	
	public static void loadSaleInvoicesListGeneralGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Име на обект","ObjectName",false,"",0,"ObjectName","",150));	
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Номер на продажба","DocumentNo",false,"",0,"DocumentNo","",50));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Тип","SaleType",false,"",0,"SaleType","",40));	  
	  // SaleValue is the only column with a footer in this set, and its SUM footer sits on a
	  // column only 40 wide.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Стойност","SaleValue",false,"",0,"SaleValue","",40,new FooterField(FooterFunctionType.SUM,"",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Падеж","PaymentDate",false,"",0,"PaymentDate","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Ном. фактура","InvoiceNo",false,"",0,"InvoiceNo","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.DATE,"Дата на продажба","SaleDate",false,"",0,"SaleDate","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Плащане","PaymentType",false,"",0,"PaymentType","",40));	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Кор. към фактура","CorDocumentNo",false,"",0,"CorDocumentNo","",40));	
    }   
	
	public static void loadPriceListGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Код","ArticleID",false,"",0,"ArticleID","",30));	  
	  // The COUNT footer sits on the STRING name column, with the label "Брой позиции: " (number
	  // of items), so it counts rows rather than adding values.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350,new FooterField(FooterFunctionType.COUNT,"Брой позиции: ",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"НЗОК код","ArticleNZOKCode",false,"",0,"ArticleNZOKCode","",30));	 	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.INTEGER,"Кол. в опак.","MeasureFactor",false,"",0,"MeasureFactor","",30));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));		  	  	  		  
	}
 
	public static void loadOrderPreviewGeneralFields(Report aReport)
    {
      ArrayList<ReportField> aGeneralFields        = aReport.getGeneralFields();				  		
	  // This list opens with the NZOK code and has no ArticleID column, unlike the price list
	  // above.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"НЗОК код","ArticleNZOKCode",false,"",0,"ArticleNZOKCode","",30));	 	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Наименование","ArticleName",false,"",0,"ArticleName","",350,new FooterField(FooterFunctionType.COUNT,"Брой позиции: ",null)));
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Мярка","MeasureName",false,"",0,"MeasureName","",40));		  	  	  		  	  	  	  	  	  
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Нал. кол.","QuantityLeft",false,"",0,"QuantityLeft","",30));		  	  	  		  	  	  		
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.FLOAT,"Заявено кол.","QuantityOrdered",false,"",0,"QuantityOrdered","",30));		  	  	  		  	  	  		
	  // The delivered quantity is typed STRING, unlike the two FLOAT quantity columns before it.
	  aGeneralFields.add(new ReportField(DataObjectPropertyType.STRING,"Доставено кол.","QuantityDelStr",false,"",0,"QuantityDelStr","",30));		  	  	  		  	  	  		
	  
	}
 
    
    

}
