/*
 * Loads, validates and writes article records kept in ARTICLE, ARTICLE_NZOK and MEASURE, and
 * writes change requests into the NOM_UPDATE_ copies of those tables. Reads go through load or
 * lookup: both fill an Article from a joined row with loadFromResultSet and then append its
 * measures. The main write path is save. It normalises and checks the measures, checks that
 * barcodes and the NZOK code are unique, and then either writes straight to the central tables or
 * registers an action request and copies the article into the request tables. Both paths share the
 * statement templates, and String.format chooses the table prefix and the extra request columns.
 */
package dortetor.controller;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dortetor.IConstants;
import dortetor.businessobjects.Article;
import dortetor.businessobjects.ErrorState;
import dortetor.businessobjects.Measure;
import dortetor.businessobjects.STRING_CONTENT_TYPE;
import dortetor.data.DatabaseConnector;
import dortetor.data.NamedParameterStatement;
import dortetor.exception.ActionRequestException;
import dortetor.exception.NomenclatureEditException;
import dortetor.exception.NomenclatureLoadException;
import dortetor.exception.NomenclaturePositionDeleteException;
import dortetor.myutils.MyStringUtils;
import dortetor.myutils.ObjectHTMLUtils;

public class ArticleController {
    
    /**
     * Template for inserting one article row. %1$s is the table prefix: "NOM_UPDATE_" for a
     * request, empty for the central table. %2$s and %3$s add the extra columns and their matching
     * placeholders. A central insert lists no ID column, so the database assigns the ID and
     * insertData reads it back. A request insert supplies both ID and ACTION_REQUEST_ID. Every
     * :NAME placeholder here is bound by setGeneralStatementParams.
     */
    private static final String INSERT_ARTICLE_STMT = 
            "INSERT INTO `%1$sARTICLE` \n"+
            "(`GROUP_ID`, `PRODUCER_ID`, \n"+
            "`SALE_DEFAULT_MEASURE_ID`, `NAME`, `CYR_NAME`, \n"+
            "`GENERICA`, `ATC_CODE`, `ACTIVE_QUANTITY`, \n"+
            "`DESCRIPTION`, `VAT`, `MAX_OVERRATE`, \n"+
            "`BASE_PRICE`, `MIN_RESERVE`, `MIN_RESERVE_MEASURE_ID`, \n"+
            "`MAX_RESERVE`, `IS_DRUG`, `DRUG_TYPE_ID`, \n"+
            "`IS_MINISTRY_PRICE`, `IS_INVENTORISED`, \n"+
            "`BARCODE1`, `BARCODE2`, `PRINT_BARCODE`, \n"+
            "`SHELF_ID`, \n"+
            "`AUTO_DELIVERY_MEASURE_ID`, \n"+
            "`DEFAULT_DISCOUNT`, \n"+
            "`IS_SALABLE`, \n"+
            "`WITH_PRESCRIPTION_ONLY`, `DEFAULT_DIRECT_SALE_PRICE`, \n"+
            "`DEFAULT_NZOK_SALE_PRICE`, `IS_MEDICINE`, `DIRECT_SALE_MAX_PRICE` %2$s) VALUES \n"+
            "(:GROUP_ID, :PRODUCER_ID, \n"+
            " :SALE_DEFAULT_MEASURE_ID, :NAME, :CYR_NAME, \n"+
            " :GENERICA, :ATC_CODE, :ACTIVE_QUANTITY, \n"+
            " :DESCRIPTION, :VAT, :MAX_OVERRATE, \n"+
            " :BASE_PRICE, :MIN_RESERVE, :MIN_RESERVE_MEASURE_ID, \n"+
            " :MAX_RESERVE, :IS_DRUG, :DRUG_TYPE_ID, \n"+
            " :IS_MINISTRY_PRICE, :IS_INVENTORISED, \n"+
            " :BARCODE1, :BARCODE2, :PRINT_BARCODE, \n"+
            " :SHELF_ID, \n"+
            " :AUTO_DELIVERY_MEASURE_ID, \n"+
            " :DEFAULT_DISCOUNT, \n"+
            " :IS_SALABLE, \n"+
            " :WITH_PRESCRIPTION_ONLY, :DEFAULT_DIRECT_SALE_PRICE, \n"+
            " :DEFAULT_NZOK_SALE_PRICE, :IS_MEDICINE, :DIRECT_SALE_MAX_PRICE %3$s \n"+
            ");";
    
    /**
     * Update counterpart of INSERT_ARTICLE_STMT, always keyed on :ID. %1$s picks the central or
     * "NOM_UPDATE_" table. %2$s either adds an ACTION_REQUEST_ID assignment or adds nothing, using
     * the same positive-ID test that setGeneralStatementParams uses for binding.
     */
    private static final String UPDATE_ARTICLE_STMT = 
            "UPDATE %1$sARTICLE SET \n"+
            "`GROUP_ID` = :GROUP_ID, \n"+
            "`PRODUCER_ID` = :PRODUCER_ID, \n"+
            "`SALE_DEFAULT_MEASURE_ID` = :SALE_DEFAULT_MEASURE_ID, \n"+
            "`NAME` = :NAME, \n"+
            "`CYR_NAME` = :CYR_NAME, \n"+
            "`GENERICA` = :GENERICA, \n"+
            "`ATC_CODE` = :ATC_CODE, \n"+
            "`ACTIVE_QUANTITY` = :ACTIVE_QUANTITY, \n"+
            "`DESCRIPTION` = :DESCRIPTION, \n"+
            "`VAT` = :VAT, \n"+
            "`MAX_OVERRATE` = :MAX_OVERRATE, \n"+
            "`BASE_PRICE` = :BASE_PRICE, \n"+
            "`MIN_RESERVE` = :MIN_RESERVE, \n"+
            "`MIN_RESERVE_MEASURE_ID` = :MIN_RESERVE_MEASURE_ID, \n"+
            "`MAX_RESERVE` = :MAX_RESERVE, \n"+
            "`IS_DRUG` = :IS_DRUG, \n"+
            "`DRUG_TYPE_ID` = :DRUG_TYPE_ID, \n"+
            "`IS_MINISTRY_PRICE` = :IS_MINISTRY_PRICE, \n"+
            "`IS_INVENTORISED` = :IS_INVENTORISED, \n"+
            "`BARCODE1` = :BARCODE1, \n"+
            "`BARCODE2` = :BARCODE2, \n"+
            "`PRINT_BARCODE` = :PRINT_BARCODE, \n"+
            "`SHELF_ID` = :SHELF_ID, \n"+
            "`AUTO_DELIVERY_MEASURE_ID` = :AUTO_DELIVERY_MEASURE_ID, \n"+
            "`DEFAULT_DISCOUNT` = :DEFAULT_DISCOUNT, \n"+
            "`IS_SALABLE` = :IS_SALABLE, \n"+
            "`WITH_PRESCRIPTION_ONLY` = :WITH_PRESCRIPTION_ONLY, \n"+
            "`DEFAULT_DIRECT_SALE_PRICE` = :DEFAULT_DIRECT_SALE_PRICE, \n"+
            "`DEFAULT_NZOK_SALE_PRICE` = :DEFAULT_NZOK_SALE_PRICE, \n"+
            "`IS_MEDICINE` = :IS_MEDICINE, \n"+
            "`DIRECT_SALE_MAX_PRICE` = :DIRECT_SALE_MAX_PRICE %2$s \n"+
            "WHERE `ID` = :ID;";
    
    /**
     * Insert template for the NZOK row. ID is always listed because this row shares its ID with
     * the ARTICLE row, so the article row must get its ID first. %1$s is the table prefix, and
     * %2$s / %3$s add ACTION_REQUEST_ID and its placeholder for request rows.
     */
    private static final String INSERT_ARTICLE_NZOK_STMT    = 
            "INSERT INTO `%1$sARTICLE_NZOK` \n"+
            "(`ID`, `PRESCRIPTION_TYPE_ID`, `NZOK_CODE`, \n"+
            " `NZOK_GROUP`, `QUANTITY_PER_PACK`, `MAX_PRICE`, \n"+
            " `REINBURSEMENT`, `MAX_PRICE_OLD`, `REINBURSEMENT_OLD`, \n"+
            " `MIN_RESERVE_NZOK`, `MIN_RESERVE_NZOK_MEASURE_ID`, \n"+
            " `MAX_RESERVE_NZOK`, `IS_FREE`, `HAS_STICKER`, \n"+
            " `IS_DIVISIBLE`, `DAY_DOSE_ALLOWED`, `IS_ACTIVE`, \n"+
            " `NZOK_SHELF_ID`, `IS_STANDALONE`, `IS_CONTROLLED_DOSE`, \n"+
            " `MIN_AGE`, `MAX_AGE`, \n"+
            " `DEFAULT_DISCOUNT_NZOK`, `PRESCRIPTION_PERIOD`, \n"+
            " `PRODUCT_GROUP_ID`, `MEDICAL_ARTICLE_TYPE_ID`, `IS_FULLY_PAID` %2$s) VALUES \n"+
            "(:ID, :PRESCRIPTION_TYPE_ID, :NZOK_CODE, \n"+
            " :NZOK_GROUP, :QUANTITY_PER_PACK, :MAX_PRICE, \n"+
            " :REINBURSEMENT, :MAX_PRICE_OLD, :REINBURSEMENT_OLD, \n"+
            " :MIN_RESERVE_NZOK, :MIN_RESERVE_NZOK_MEASURE_ID, \n"+
            " :MAX_RESERVE_NZOK, :IS_FREE, :HAS_STICKER, \n"+
            " :IS_DIVISIBLE, :DAY_DOSE_ALLOWED, :IS_ACTIVE, \n"+
            " :NZOK_SHELF_ID, :IS_STANDALONE, :IS_CONTROLLED_DOSE, \n"+
            " :MIN_AGE, :MAX_AGE, \n"+
            "  :DEFAULT_DISCOUNT_NZOK, :PRESCRIPTION_PERIOD, \n"+
            " :PRODUCT_GROUP_ID, :MEDICAL_ARTICLE_TYPE_ID, :IS_FULLY_PAID %3$s);";
    
    /**
     * Update template for the NZOK row, keyed on :ID. It has the same %1$s prefix slot and the
     * same %2$s request-column slot as the other templates.
     */
    private static final String UPDATE_ARTICLE_NZOK_STMT    = 
            "UPDATE `%1$sARTICLE_NZOK` SET \n"+
            "`PRESCRIPTION_TYPE_ID` = :PRESCRIPTION_TYPE_ID, \n"+
            "`NZOK_CODE` = :NZOK_CODE, \n"+
            "`NZOK_GROUP` = :NZOK_GROUP, \n"+
            "`QUANTITY_PER_PACK` = :QUANTITY_PER_PACK, \n"+
            "`MAX_PRICE` = :MAX_PRICE, \n"+
            "`REINBURSEMENT` = :REINBURSEMENT, \n"+
            "`MAX_PRICE_OLD` = :MAX_PRICE_OLD, \n"+
            "`REINBURSEMENT_OLD` = :REINBURSEMENT_OLD, \n"+
            "`MIN_RESERVE_NZOK` = :MIN_RESERVE_NZOK, \n"+
            "`MIN_RESERVE_NZOK_MEASURE_ID` = :MIN_RESERVE_NZOK_MEASURE_ID, \n"+
            "`MAX_RESERVE_NZOK` = :MAX_RESERVE_NZOK, \n"+
            "`IS_FREE` = :IS_FREE, \n"+
            "`HAS_STICKER` = :HAS_STICKER, \n"+
            "`IS_DIVISIBLE` = :IS_DIVISIBLE, \n"+
            "`DAY_DOSE_ALLOWED` = :DAY_DOSE_ALLOWED, \n"+
            "`IS_ACTIVE` = :IS_ACTIVE, \n"+
            "`NZOK_SHELF_ID` = :NZOK_SHELF_ID, \n"+
            "`IS_STANDALONE` = :IS_STANDALONE, \n"+
            "`IS_CONTROLLED_DOSE` = :IS_CONTROLLED_DOSE, \n"+
            "`MIN_AGE` = :MIN_AGE, \n"+
            "`MAX_AGE` = :MAX_AGE, \n"+
            "`DEFAULT_DISCOUNT_NZOK` = :DEFAULT_DISCOUNT_NZOK, \n"+
            "`PRESCRIPTION_PERIOD` = :PRESCRIPTION_PERIOD, \n"+
            "`PRODUCT_GROUP_ID` = :PRODUCT_GROUP_ID, \n"+
            "`MEDICAL_ARTICLE_TYPE_ID` = :MEDICAL_ARTICLE_TYPE_ID, \n"+
            "`IS_FULLY_PAID` = :IS_FULLY_PAID %2$s \n"+
            "WHERE `ID` = :ID;";
    
    /**
     * Points the three default measure columns of a central ARTICLE row at one measure ID. There
     * is no table prefix, so it always targets the central table.
     * updateArticleDefMeasuresToPackMeasure runs it after new measures have received their IDs.
     */
    public static final String UPDATE_ARTICLE_DEFAULT_MEASURES_STMT    = 
            "UPDATE ARTICLE SET \n"+
            "`SALE_DEFAULT_MEASURE_ID` = :SALE_DEFAULT_MEASURE_ID, \n"+
            "`MIN_RESERVE_MEASURE_ID` = :MIN_RESERVE_MEASURE_ID, \n"+
            "`AUTO_DELIVERY_MEASURE_ID` = :AUTO_DELIVERY_MEASURE_ID \n"+
            "WHERE `ID` = :ID; "; 
    
    /**
     * NZOK counterpart of UPDATE_ARTICLE_DEFAULT_MEASURES_STMT. It sets only the NZOK minimum
     * reserve measure of the central ARTICLE_NZOK row.
     */
    public static final String UPDATE_ARTICLE_NZOK_DEFAULT_MEASURES_STMT    = 
            "UPDATE ARTICLE_NZOK SET \n"+
            "`MIN_RESERVE_NZOK_MEASURE_ID` = :MIN_RESERVE_NZOK_MEASURE_ID \n"+
            "WHERE `ID` = :ID; "; 
    
    
    //imena na nomenklaturni parametri
    ///////////////////////////////////////////
    public static final String[] ARTICLE_EN_PARAM_NAMES = new String[] {"CyrName", "Name", "Generica", "ActiveQuantity", "ATCCode", "GroupID", "ProducerID",
        "SaleDefaultMeasureID", "ShelfID", "IsMinistryPriceParam", "MaxOverrate",
        "HasVatParam", "MinReserve", "MaxReserve", "MinReserveMeasureID",
        "DefaultDiscount", "PrintBarcodeParam", "Barcode1", "Barcode2",
        "AutoDeliveryMeasureID", "DrugTypeID", "IsMedicineParam",
        "WithPrescrOnlyParam", "DirectSaleMaxPrice", "IsSalableParam", 
        "NZOKCode", "NZOKGroup", "PrescrTypeID", "QuantityPerPack", "MaxPrice", 
        "Reimbursement", "DayDoseAllowed", "MinReserveNZOK", "MaxReserveNZOK",
        "MinReserveNZOKMeasureID", "MinAge", "MaxAge", "IsDivisibleParam",
        "HasStickerParam", "IsFreeParam", "IsActiveParam", "IsStandaloneParam",
        "Description", "DefaultDirectSalePrice", "DefaultNZOKSalePrice",
        "DefaultDiscountNZOK", "PrescriptionPeriod", "ProductGroupID",
        "MedicalArticleTypeID", "IsFullyPaidParam"
    };
   
    /**
     * Display labels parallel to ARTICLE_EN_PARAM_NAMES: the label at index i belongs to the
     * parameter name at index i. Both arrays must keep the same length and order, or
     * getTranslatedParamName returns the wrong label.
     */
    public static final String[] ARTICLE_BG_PARAM_NAMES = new String[] {"Наименование (кир.)", "Наименование (лат.)",
        "Генерика", "Активно вещество",
        "АТЦ код", "Група", "Производител",
        "Мярка за своб. продажби", "Рафт своб. продажби", "Ценообразуване по МЗ",
        "Макс Т.Н.", "Облага се с ДДС",
        "Мин. резерв", "Макс. резерв", "Мярка за мин./макс. резерв",
        "ТО в своб. продажби", "Печатай баркод",
        "Баркод 1", "Баркод 2",
        "Мярка за автоматично завеждане", "Опиат",
        "Стоката е лекарство", "Изписва се само с лекарско предписание",
        "Макс. цена в своб. продажби", "Активна стока",
        "НЗОК код", "Група НЗОК",
        "Тип рецепта", "QuantityPerPack",
        "Макс. цена", "Реумбирсация",
        "Дневна доза", "Мин. резерв НЗОК",
        "Макс. резерв НЗОК", "Мярка за мин./макс. резерв НЗОК",
        "Мин. възраст", "Макс. възраст",
        "Лекарството е делимо", "Лекарството има стикер",
        "Заплаща се на доставчик от ЦУ на НЗОК", "Активна по НЗОК",
        "Изписва се самостоятелно", "Описание",
        "Цена по подразбиране за своб. продажби", "Цена по подразбиране за НЗОК",
        "ТО в рецепти НЗОК", "Период на предписване",
        "Група продукти", "Медицинско изделие",
        "Заплаща се напълно от НЗОК"
    };
    /**
     * Loads data from a result set into the instance of Article
     * @param aArticle
     * @throws SQLException 
     */
    private static void loadFromResultSet(Article aArticle, ResultSet aResultSet) throws SQLException {
        // The cursor must already be on a row of article left-joined with article_nzok. Where a
        // column name such as id appears twice, JDBC returns the first matching column, which is
        // the article's. The int and double getters return 0 for SQL NULL, so a missing ID or
        // amount loads as 0 instead of failing.
        aArticle.setID(aResultSet.getInt("id"));
        aArticle.setGroupID(aResultSet.getInt("group_id"));
        aArticle.setProducerID(aResultSet.getInt("producer_id"));
        aArticle.setSaleDefaultMeasureID(aResultSet.getInt("sale_default_measure_id"));
        aArticle.setShelfID(aResultSet.getInt("shelf_id"));
        aArticle.setName(DBAdapter.checkString(aResultSet.getString("name")));
        aArticle.setCyrName(DBAdapter.checkString(aResultSet.getString("cyr_name")));
        aArticle.setGenerica(DBAdapter.checkString(aResultSet.getString("generica")));
        aArticle.setATCCode(DBAdapter.checkString(aResultSet.getString("atc_code")));
        aArticle.setActiveQuantity(DBAdapter.checkString(aResultSet.getString("active_quantity")));
        aArticle.setDescription(DBAdapter.checkString(aResultSet.getString("description")));
        aArticle.setVAT(aResultSet.getDouble("vat"));
        aArticle.setMaxOverrate(aResultSet.getDouble("max_overrate"));
        aArticle.setBasePrice(DBAdapter.checkBigDecimal(aResultSet.getBigDecimal("base_price")));
        aArticle.setMinReserve(aResultSet.getInt("min_reserve"));
        aArticle.setMaxReserve(aResultSet.getInt("max_reserve"));
        aArticle.setMinReserveMeasureID(aResultSet.getInt("min_reserve_measure_id"));
        // Flag columns are read as text and turned into booleans through DBAdapter.checkString and
        // DBAdapter.boolValue. The NZOK flags further down go straight to boolValue.
        aArticle.setDrug(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_drug"))));
        aArticle.setDrugTypeID(aResultSet.getInt("drug_type_id"));
        aArticle.setMinistryPrice(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_ministry_price"))));
        aArticle.setInventorised(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_inventorised"))));
        aArticle.setBarcode1(DBAdapter.checkString(aResultSet.getString("barcode1")));
        aArticle.setBarcode2(DBAdapter.checkString(aResultSet.getString("barcode2")));
        aArticle.setPrintBarcode(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("print_barcode"))));
        aArticle.setAutoDeliveryMeasureID(aResultSet.getInt("auto_delivery_measure_id"));
        aArticle.setDefaultDiscount(aResultSet.getDouble("default_discount"));
        // last_delivery_item_sale_price and direct_sale_marge are only read. Neither the insert
        // templates nor the update templates in this class write them.
        aArticle.setLastDeliveryItemSalePrice(DBAdapter.checkBigDecimal(aResultSet.getBigDecimal("last_delivery_item_sale_price")));
        aArticle.setSalable(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_salable"))));
        aArticle.setDirectSaleMarge(aResultSet.getDouble("direct_sale_marge"));
        aArticle.setWithPrescriptionOnly(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("with_prescription_only"))));
        aArticle.setDefaultDirectSalePrice(DBAdapter.checkBigDecimal(aResultSet.getBigDecimal("default_direct_sale_price")));
        aArticle.setDefaultNZOKSalePrice(DBAdapter.checkBigDecimal(aResultSet.getBigDecimal("default_nzok_sale_price"))); 
        aArticle.setMedicine(DBAdapter.boolValue(DBAdapter.checkString(aResultSet.getString("is_medicine"))));
        aArticle.setDirectSaleMaxPrice(DBAdapter.checkBigDecimal(aResultSet.getBigDecimal("direct_sale_max_price")));
        
        // The NZOK fields are filled only when nzok_code is not NULL. With the left join, that
        // happens only when a matching article_nzok row with a code exists. Otherwise those fields
        // on aArticle are left as they were.
        String aNZOKCode;
        aNZOKCode = aResultSet.getString("nzok_code");
        if (aNZOKCode != null) { //ako e nzok artikul
            aArticle.setNZOKCode(aNZOKCode);
            aArticle.setPrescriptionTypeID(aResultSet.getInt("prescription_type_id"));
            aArticle.setNZOKGroup(aResultSet.getInt("nzok_group"));
            aArticle.setQuantityPerPack(aResultSet.getInt("quantity_per_pack"));
            // These BigDecimal amounts are stored exactly as JDBC returns them, so SQL NULL stays
            // null. The general block above, by contrast, passes its amounts through
            // DBAdapter.checkBigDecimal.
            aArticle.setMaxPrice(aResultSet.getBigDecimal("max_price"));
            aArticle.setReimbursement(aResultSet.getBigDecimal("reinbursement"));
            aArticle.setMaxPriceOld(aResultSet.getBigDecimal("max_price_old"));
            aArticle.setReimbursementOld(aResultSet.getBigDecimal("reinbursement_old"));
            aArticle.setMinReserveNZOK(aResultSet.getInt("min_reserve_nzok"));
            aArticle.setMaxReserveNZOK(aResultSet.getInt("max_reserve_nzok"));
            aArticle.setMinReserveNZOKMeasureID(aResultSet.getInt("min_reserve_nzok_measure_id"));
            aArticle.setNZOKShelfID(aResultSet.getInt("nzok_shelf_id"));
            aArticle.setFree(DBAdapter.boolValue(aResultSet.getString("is_free")));
            aArticle.setHasSticker(DBAdapter.boolValue(aResultSet.getString("has_sticker")));
            aArticle.setDivisible(DBAdapter.boolValue(aResultSet.getString("is_divisible")));
            aArticle.setDayDoseAllowed(aResultSet.getDouble("day_dose_allowed"));
            aArticle.setActive(DBAdapter.boolValue(aResultSet.getString("is_active")));
            aArticle.setStandalone(DBAdapter.boolValue(aResultSet.getString("is_standalone")));
            aArticle.setControlledDose(DBAdapter.boolValue(aResultSet.getString("is_controlled_dose")));
            aArticle.setMinAge(aResultSet.getDouble("min_age"));
            aArticle.setMaxAge(aResultSet.getDouble("max_age"));
            aArticle.setDefaultDiscountNZOK(aResultSet.getDouble("default_discount_nzok"));
            aArticle.setPrescriptionPeriod(aResultSet.getInt("prescription_period"));
            aArticle.setProductGroupID(aResultSet.getInt("product_group_id"));
            aArticle.setMedicalArticleTypeID(aResultSet.getInt("medical_article_type_id"));
            aArticle.setFullyPaid(DBAdapter.boolValue(aResultSet.getString("is_fully_paid")));
        }
    }
    
    /**
     * Appends one Measure to the article's list for each remaining row of aResultSet; load and
     * lookup supply the rows ordered by factor. Each measure takes its article ID from aArticle,
     * so aArticle.getID() must already be set. The list is appended to, not replaced, and both
     * callers call aArticle.reset() before loading.
     */
    private static void loadMeasuresFromResultSet(Article aArticle, ResultSet aResultSet) throws SQLException {
        while (aResultSet.next()) {
            Measure aMeasure = new Measure();
            
            aMeasure.setID(aResultSet.getInt("id"));
            aMeasure.setMeasureNameID(aResultSet.getInt("measure_name_id"));
            aMeasure.setArticleID(aArticle.getID());
            aMeasure.setFactor(aResultSet.getInt("factor"));
            aMeasure.setAtomic(DBAdapter.boolValue(aResultSet.getString("is_atomic")));
            
            aArticle.getMeasures().add(aMeasure);
        }
        
        // The measures flag is cleared because the list now matches the database. Without this,
        // the next save would treat freshly loaded measures as edited.
        aArticle.setMeasuresModified(false);
    }
    
    /**
     * zarejda danni za stoka s id-to aID
     * @param aArticle
     * @param aID
     * @param aConn
     * @throws NomenclatureLoadException 
     */
    public static void load(Article aArticle, int aID, Connection aConn) throws NomenclatureLoadException {
        // The article is reset before the query. If the ID has no row, the article stays in that
        // reset state; load does not report the missing row and simply returns.
        aArticle.reset();
        try {
            ResultSet aResultSet;
            //zarejdame danni za artikula
            aResultSet = DatabaseConnector.openSQL( 
                    "select * from `article` a left outer join `article_nzok` an on (a.id = an.id)"+
                    "where a.id = "+Integer.toString(aID), 
                    aConn);
            
            // No row for aID: return before loading measures and without touching the modified
            // flags.
            if (!aResultSet.next()) {
                aResultSet.close();
                return;
            }
            
            loadFromResultSet(aArticle, aResultSet);
            aResultSet.close();
            //zarejdame merkite za artikula
            aResultSet = DatabaseConnector.openSQL( 
                "select * from `measure` where article_id = "+Integer.toString(aID)+" order by factor; ", 
                aConn);
            
            // Measures come from a second query by article ID, ordered by factor ascending, after
            // the article row has been loaded.
            loadMeasuresFromResultSet(aArticle, aResultSet);
            aResultSet.close();
            
            // Both flags are cleared after loading so that a freshly loaded article counts as
            // unchanged; save returns early when neither the article flag nor the measures flag is
            // set.
            aArticle.setModified(false);
            aArticle.setGlobalPropertiesModified(false);
            
            
        } catch (Exception e) {
            // Every failure, from SQL or elsewhere, becomes a NomenclatureLoadException that
            // carries only the original message text.
            throw new NomenclatureLoadException(e.getMessage());
        }
    }
    
    /**
     * Binds every placeholder shared by INSERT_ARTICLE_STMT and UPDATE_ARTICLE_STMT. aSetID must
     * match whether the formatted statement contains :ID. It is true for all updates and for
     * request inserts, and false for central inserts, where the database assigns the ID. Numeric
     * amounts are bound as strings by concatenation, so a VAT of 20.0 is sent as "20.0". Booleans
     * are sent as the single character returned by DBAdapter.boolChar.
     */
    private static void setGeneralStatementParams(
            Article aArticle,
            NamedParameterStatement nps,
            boolean aSetID,
            int aActionRequestID) throws SQLException 
    {
        if (aSetID) nps.setInt("ID", aArticle.getID());
        nps.setInt("GROUP_ID", aArticle.getGroupID());
        nps.setInt("PRODUCER_ID", aArticle.getProducerID());
        nps.setInt("SALE_DEFAULT_MEASURE_ID", aArticle.getSaleDefaultMeasureID());
        nps.setString("NAME", aArticle.getName());
        nps.setString("CYR_NAME", aArticle.getCyrName());
        nps.setString("GENERICA", aArticle.getGenerica());
        nps.setString("ATC_CODE", aArticle.getATCCode());
        nps.setString("ACTIVE_QUANTITY", aArticle.getActiveQuantity());
        nps.setString("DESCRIPTION", aArticle.getDescription());
        nps.setString("VAT", aArticle.getVAT()+"");
        nps.setString("MAX_OVERRATE", aArticle.getMaxOverrate()+"");
        nps.setString("BASE_PRICE", aArticle.getBasePrice()+"");
        nps.setInt("MIN_RESERVE", aArticle.getMinReserve());
        nps.setInt("MIN_RESERVE_MEASURE_ID", aArticle.getMinReserveMeasureID());
        nps.setInt("MAX_RESERVE", aArticle.getMaxReserve());
        nps.setString("IS_DRUG", Character.toString(DBAdapter.boolChar(aArticle.isDrug())));
        nps.setInt("DRUG_TYPE_ID", aArticle.getDrugTypeID());
        nps.setString("IS_MINISTRY_PRICE", Character.toString(DBAdapter.boolChar(aArticle.isMinistryPrice()))); 
        nps.setString("IS_INVENTORISED", Character.toString(DBAdapter.boolChar(aArticle.isInventorised()))); 
        nps.setString("BARCODE1", aArticle.getBarcode1());
        nps.setString("BARCODE2", aArticle.getBarcode2());
        nps.setString("PRINT_BARCODE", Character.toString(DBAdapter.boolChar(aArticle.isPrintBarcode())));
        nps.setInt("SHELF_ID", aArticle.getShelfID());
        nps.setInt("AUTO_DELIVERY_MEASURE_ID", aArticle.getAutoDeliveryMeasureID());
        nps.setString("DEFAULT_DISCOUNT", aArticle.getDefaultDiscount()+"");
        nps.setString("IS_SALABLE", Character.toString(DBAdapter.boolChar(aArticle.isSalable()))); 
        nps.setString("WITH_PRESCRIPTION_ONLY", Character.toString(DBAdapter.boolChar(aArticle.isWithPrescriptionOnly())));
        nps.setString("DEFAULT_DIRECT_SALE_PRICE", aArticle.getDefaultDirectSalePrice()+"");
        nps.setString("DEFAULT_NZOK_SALE_PRICE", aArticle.getDefaultNZOKSalePrice()+"");        
        nps.setString("IS_SALABLE", Character.toString(DBAdapter.boolChar(aArticle.isSalable()))); 
        nps.setString("IS_MEDICINE", Character.toString(DBAdapter.boolChar(aArticle.isMedicine())));
        nps.setString("DIRECT_SALE_MAX_PRICE", aArticle.getDirectSaleMaxPrice()+"");
        
        // ACTION_REQUEST_ID is bound under the same positive-ID test the callers use to add that
        // placeholder to the statement text, so bindings and text stay in step.
        if (aActionRequestID > 0) 
            nps.setInt("ACTION_REQUEST_ID", aActionRequestID);
    }
    
    /**
     * Binds the placeholders of both NZOK templates. ID is always bound because both templates use
     * :ID. ACTION_REQUEST_ID is bound only for a positive request ID, which matches the formatted
     * text.
     */
    private static void setNZOKStatementParams(
            Article aArticle,
            NamedParameterStatement nps,
            int aActionRequestID) throws SQLException 
    {
        nps.setInt("ID", aArticle.getID());
        nps.setInt("PRESCRIPTION_TYPE_ID", aArticle.getPrescriptionTypeID());
        nps.setString("NZOK_CODE", aArticle.getNZOKCode());
        nps.setInt("NZOK_GROUP", aArticle.getNZOKGroup());
        nps.setInt("QUANTITY_PER_PACK", aArticle.getQuantityPerPack());
        nps.setString("MAX_PRICE", aArticle.getMaxPrice() + "");
        nps.setString("REINBURSEMENT", aArticle.getReimbursement() + "");
        nps.setString("MAX_PRICE_OLD", aArticle.getMaxPriceOld() + "");
        nps.setString("REINBURSEMENT_OLD", aArticle.getReimbursementOld() + "");
        nps.setInt("MIN_RESERVE_NZOK", aArticle.getMinReserveNZOK());
        nps.setInt("MIN_RESERVE_NZOK_MEASURE_ID", aArticle.getMinReserveNZOKMeasureID());
        nps.setInt("MAX_RESERVE_NZOK", aArticle.getMaxReserveNZOK());
        nps.setString("IS_FREE", Character.toString(DBAdapter.boolChar(aArticle.isFree())));
        nps.setString("HAS_STICKER", Character.toString(DBAdapter.boolChar(aArticle.isHasSticker())));
        nps.setString("IS_DIVISIBLE", Character.toString(DBAdapter.boolChar(aArticle.isDivisible())));
        nps.setString("DAY_DOSE_ALLOWED", aArticle.getDayDoseAllowed() + "");
        nps.setString("IS_ACTIVE", Character.toString(DBAdapter.boolChar(aArticle.isActive())));
        nps.setInt("NZOK_SHELF_ID", aArticle.getNZOKShelfID());
        nps.setString("IS_STANDALONE", Character.toString(DBAdapter.boolChar(aArticle.isStandalone())));
        nps.setString("IS_CONTROLLED_DOSE", Character.toString(DBAdapter.boolChar(aArticle.isControlledDose())));
        nps.setString("MIN_AGE", aArticle.getMinAge() + "");
        nps.setString("MAX_AGE", aArticle.getMaxAge() + "");
        nps.setString("DEFAULT_DISCOUNT_NZOK", aArticle.getDefaultDiscountNZOK() + "");
        nps.setInt("PRESCRIPTION_PERIOD", aArticle.getPrescriptionPeriod());
        nps.setInt("PRODUCT_GROUP_ID", aArticle.getProductGroupID());
        nps.setInt("MEDICAL_ARTICLE_TYPE_ID", aArticle.getMedicalArticleTypeID());
        nps.setString("IS_FULLY_PAID", Character.toString(DBAdapter.boolChar(aArticle.isFullyPaid())));
        
        if (aActionRequestID > 0) 
            nps.setInt("ACTION_REQUEST_ID", aActionRequestID);
    }
    
    /**
     * Zapisva reda za stoka v ARTICLE ili NOM_UPDATE_ARTICLE
     * @param aArticle
     * @param aConn
     * @return 
     */
    private static ErrorState insertData(Article aArticle, Connection aConn, int aActionRequestID) {
        // Inserts the general row and returns the outcome as an ErrorState instead of throwing;
        // callers hand it to checkErrorState. For a central insert (request ID 0 or less), the new
        // ID is read back with DatabaseConnector.getLastID and stored on the article. The NZOK
        // insert and the measures depend on that ID. For a request, the article's existing ID is
        // written explicitly, so nothing is read back.
        NamedParameterStatement nps;
        ErrorState es = new ErrorState();
        
        try {
            nps = new NamedParameterStatement(aConn, String.format(INSERT_ARTICLE_STMT,
                    aActionRequestID > 0 ? "NOM_UPDATE_" : "",
                    aActionRequestID > 0 ? ", ID, ACTION_REQUEST_ID " : "",
                    aActionRequestID > 0 ? ", :ID, :ACTION_REQUEST_ID " : ""
            ));
            
            setGeneralStatementParams(aArticle, nps, aActionRequestID > 0, aActionRequestID);
            
            nps.executeUpdate();
            
            // The generated ID is fetched right after this insert, before any other statement runs
            // on aConn.
            if (aActionRequestID <= 0)
                aArticle.setID(DatabaseConnector.getLastID(aConn));
            nps.close();
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }
    
    /**
     * Updates the general row in either the central or the request table. ID is always bound
     * because the WHERE clause needs it, and any failure is captured in the returned ErrorState.
     */
    private static ErrorState updateData(Article aArticle, Connection aConn, int aActionRequestID) {
        NamedParameterStatement nps;
        ErrorState es = new ErrorState();
        
        try {
            nps = new NamedParameterStatement(aConn, String.format(
                    UPDATE_ARTICLE_STMT,
                    aActionRequestID > 0 ? "NOM_UPDATE_" : "",
                    aActionRequestID > 0 ? ", ACTION_REQUEST_ID = :ACTION_REQUEST_ID" : ""
            ));
            
            setGeneralStatementParams(aArticle, nps, true, aActionRequestID);
            
            nps.executeUpdate();
            nps.close();
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }
    
    /**
     * Zapisva reda za stoka v ARTICLE_NZOK ili NOM_UPDATE_ARTICLE_NZOK
     * @param aArticle
     * @param aConn
     * @return 
     */
    public static ErrorState insertNZOKData(Article aArticle, Connection aConn, int aActionRequestID) {
        // Inserts the NZOK row using the article's current ID, so that ID must already be set by
        // an earlier general insert or load. Errors come back in the ErrorState instead of being
        // thrown.
        NamedParameterStatement nps;
        ErrorState es = new ErrorState();
        
        try {
            nps = new NamedParameterStatement(aConn, String.format(
                    INSERT_ARTICLE_NZOK_STMT,
                    aActionRequestID > 0 ? "NOM_UPDATE_" : "",
                    aActionRequestID > 0 ? ", ACTION_REQUEST_ID" :"",
                    aActionRequestID > 0 ? ", :ACTION_REQUEST_ID" : ""
            ));
            
            setNZOKStatementParams(aArticle, nps, aActionRequestID);
            nps.executeUpdate();
            nps.close();
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }
    
    /**
     * Updates the NZOK row keyed by the article ID, using the same error capture as the other
     * writers.
     */
    private static ErrorState updateNZOKData(Article aArticle, Connection aConn, int aActionRequestID) {
        NamedParameterStatement nps;
        ErrorState es = new ErrorState();
        
        try {
            nps = new NamedParameterStatement(aConn,String.format(
                    UPDATE_ARTICLE_NZOK_STMT,
                    aActionRequestID > 0 ? "NOM_UPDATE_" : "",
                    aActionRequestID > 0 ? ", ACTION_REQUEST_ID = :ACTION_REQUEST_ID " : ""
            ));
            setNZOKStatementParams(aArticle, nps, aActionRequestID);
            
            nps.executeUpdate();
            nps.close();
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }
    
    /**
     * Removes the central article_nzok row for an article. A false result from executeSQL is
     * turned into an exception inside the try, so the failure reaches the caller only through the
     * returned ErrorState, as with the other writers.
     */
    private static ErrorState deletePrevNZOKData(int aArticleID, Connection aConn) {
        ErrorState es = new ErrorState();
        
        try {
            if (!DatabaseConnector.executeSQL("delete from article_nzok where id = "+aArticleID, aConn)) {
                throw new NomenclaturePositionDeleteException(String.format("Грешка при изтриване на данни за НЗОК към стока %d.", aArticleID));
            }
        } catch (Exception e) {
            es.fillData(e);
        }
        return es;
    }
    
    /**
     * Turns the ErrorState results of the writers into exceptions: any non-zero error code stops
     * the caller's sequence with a NomenclatureEditException built from that state.
     */
    public static void checkErrorState(ErrorState es) throws NomenclatureEditException {
        if (es.getErrorCode() != 0) 
            throw new NomenclatureEditException(es);
    }
    
    /**
     * Reports whether a central article_nzok row exists for the ID by fetching its id. Any
     * non-null, non-empty value counts as present; no row gives false.
     */
    public static boolean getHasPrevNZOKData(int aArticleID, Connection aConn) {
        boolean aRes = false;
        
        String aCheckStr = DatabaseConnector.getSQLValue(
                "select id from article_nzok where id = "+aArticleID, 
                aConn);
        
        if ((aCheckStr!=null) && (!(aCheckStr).equals(""))) aRes = true;
        
        return aRes;
    }
    
    /**
     * Writes the general row first and the NZOK row second. The order matters because a central
     * insert learns its ID only inside insertData, and insertNZOKData then uses it. A failure in
     * the first step throws before the second step runs.
     */
    private static void insertArticle(Article aArticle, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
        checkErrorState(
            insertData(aArticle, aConn, aActionRequestID)
        );
        
        if (aArticle.isNZOKArticle())
        checkErrorState(
            insertNZOKData(aArticle, aConn, aActionRequestID)
        );
    }
    
    /**
     * Updates the general row, then checks the central article_nzok table, whatever
     * aActionRequestID is, to decide how to handle the NZOK row. With a positive request ID, an
     * NZOK article gets its request-table NZOK row updated or inserted, and an article that is no
     * longer NZOK has its central article_nzok row deleted. With 0, an NZOK article gets its
     * central NZOK row updated or inserted, and nothing is deleted.
     */
    private static void updateArticle(Article aArticle, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
        checkErrorState(
            updateData(aArticle, aConn, aActionRequestID)
        );
        boolean aHasPrevNZOKData = getHasPrevNZOKData(aArticle.getID(), aConn);
        
        if (aActionRequestID > 0) {
            if (aArticle.isNZOKArticle()) {
                if (aHasPrevNZOKData) 
                    checkErrorState(
                            updateNZOKData(aArticle, aConn, aActionRequestID)
                    );
                else 
                    checkErrorState(
                            insertNZOKData(aArticle, aConn, aActionRequestID)
                    );
            }
            else {
                if (aHasPrevNZOKData) 
                    checkErrorState(deletePrevNZOKData(aArticle.getID(), aConn));
            }
        }
        else {
            if (aArticle.isNZOKArticle()) {
                if (aHasPrevNZOKData) 
                    checkErrorState(
                            updateNZOKData(aArticle, aConn, aActionRequestID)
                    );
                else 
                    checkErrorState(
                            insertNZOKData(aArticle, aConn, aActionRequestID)
                    );
            }
        }
    }
    
    /**
     * Deletes the NZOK row before the general row. An ID of 0 or less skips both statements. Each
     * failure throws with DatabaseConnector.getLastErrorMessage.
     */
    private static void deleteArticle(Article aArticle, Connection aConn) throws NomenclatureEditException {
        if (aArticle.getID() > 0) {
            if (!DatabaseConnector.executeSQL("delete from article_nzok where id = "+aArticle.getID(), aConn)) {
                throw new NomenclatureEditException(DatabaseConnector.getLastErrorMessage());
            }
            if (!DatabaseConnector.executeSQL("delete from article where id = "+aArticle.getID(), aConn)) {
                throw new NomenclatureEditException(DatabaseConnector.getLastErrorMessage());
            }
        }
    }
    
    /**
     * getPrevState
     * @param aArticle
     * @param aConn
     * @return Article
     * @throws NomenclatureLoadException 
     */
    public static Article getPrevState(Article aArticle, Connection aConn) throws NomenclatureLoadException {
        // Returns a separate Article holding the state before the edit. A stored article is
        // reloaded from the database by ID. A new article has nothing to reload, so the result is
        // filled from aArticle through assign.
        Article aArtPrevState = new Article();
        if (!aArticle.isNew()) load(aArtPrevState, aArticle.getID(), aConn);
            else aArtPrevState.assign(aArticle);
        return aArtPrevState;
    }
    
    
    /**
     * запис на мерките на стоката към каталог MEASURE
     * @param aArticle
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void saveNewMeasures(Article aArticle, Connection aConn) throws NomenclatureEditException {
        // Inserts every measure into the central measure table, one statement each, and stores
        // each generated ID back on its Measure; updateArticleDefMeasuresToPackMeasure later needs
        // the pack measure's ID. Each row uses the measure's own article ID, so
        // assignMeasuresArticleID must run first, as saveToCentralNom does. A failure stops the
        // loop, and measures inserted before it are not removed here.
        try {
            String aInsertSQL = 
                "insert into measure (article_id, measure_name_id, factor, is_atomic) values \n"+
                "(:article_id, :measure_name_id, :factor, :is_atomic);";

            for (Measure m : aArticle.getMeasures()) {
                NamedParameterStatement nps = new NamedParameterStatement(aConn, aInsertSQL);

                nps.setInt("article_id", m.getArticleID());
                nps.setInt("measure_name_id", m.getMeasureNameID());
                nps.setInt("factor", m.getFactor());
                nps.setString("is_atomic", Character.toString(DBAdapter.boolChar(m.isAtomic())));

                nps.executeUpdate();
                m.setID(DatabaseConnector.getLastID(aConn));
                nps.close();
            }
        }
        catch (Exception e) {
            throw new NomenclatureEditException(
                    "Грешка при създаването на мерки за стоката!\n" + e.getMessage());
        }
    }
    
    /**
     * Inserts a measure row with article_id 0 and returns its generated ID.
     * saveMeasuresChangeRequest uses this to give a measure that has no ID yet a database ID,
     * which it records as temp_id.
     */
    public static int getNewTempMeasureID(Measure m, Connection aConn) throws SQLException {
        int aRes = 0;
        String aInsertMeasureSQL = "insert into `measure` \n"+
            "(`article_id`, `measure_name_id`, `factor`, `is_atomic`) values \n"+
            "(:article_id, :measure_name_id, :factor, :is_atomic); ";
        
        NamedParameterStatement nps;
        nps = new NamedParameterStatement(aConn, aInsertMeasureSQL);
        nps.setInt("article_id", 0);
        nps.setInt("measure_name_id", m.getMeasureNameID());
        nps.setInt("factor", m.getFactor());
        nps.setString("is_atomic", Character.toString(DBAdapter.boolChar(m.isAtomic())));

        nps.executeUpdate();
        aRes = DatabaseConnector.getLastID(aConn);
        nps.close();
        return aRes;
    }
    
    /**
     * запис на промените в мерките на стоката съм каталог NOM_UPDATE_MEASURE
     * @param aArticle
     * @param aActionRequestID
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void saveMeasuresChangeRequest(Article aArticle, int aActionRequestID, Connection aConn) throws NomenclatureEditException {
        // Writes one nom_update_measure row per measure under the given request. A stored measure
        // keeps its ID and gets temp_id 0. A new measure (ID 0) first gets a row in the central
        // measure table, and that row's ID becomes its temp_id. For example, measures with IDs 15
        // and 0 give request rows with temp_id 0 and with the new row's ID. Any failure is
        // rethrown with a prefixed message.
        String aMeasureChangeRequestInsertSQL = 
            "insert into `nom_update_measure` \n"+
            "(`action_request_id`, `id`, `article_id`, `measure_name_id`, `factor`, `is_atomic`, `temp_id`) values \n"+
            "(:action_request_id, :id, :article_id, :measure_name_id, :factor, :is_atomic, :temp_id);";
        try {
            for (Measure m : aArticle.getMeasures()) {
                NamedParameterStatement nps = new NamedParameterStatement(aConn, aMeasureChangeRequestInsertSQL);
                
                nps.setInt("action_request_id", aActionRequestID);
                nps.setInt("id", m.getID());
                nps.setInt("article_id", m.getArticleID());
                nps.setInt("measure_name_id", m.getMeasureNameID());
                nps.setInt("factor", m.getFactor());
                nps.setString("is_atomic", Character.toString(DBAdapter.boolChar(m.isAtomic())));
                
                int aTempMeasureID = 0;
                // New measures are recognised only by ID 0. The extra measure insert runs on the
                // same connection before this request row is executed.
                if (m.getID() == 0)
                    aTempMeasureID = getNewTempMeasureID(m, aConn);
                
                nps.setInt("temp_id", aTempMeasureID);
                nps.executeUpdate();
                nps.close();
            }
        }
        catch (Exception e) {
            throw new NomenclatureEditException(
                "Грешка при запис на заявка за промяна на мерки!\n" + e.getMessage());   
        }
    }
    
    /**
     * Returns the first measure whose factor is exactly 1, or null when none has that factor. The
     * break means an earlier factor-1 measure wins, although checkUniqueMeasureFactor rejects
     * duplicate factors before saving.
     */
    public static Measure findArticlePackMeasure(Article aArticle) {
        Measure aRes = null;
        for (Measure m: aArticle.getMeasures()) {
            if (m.getFactor() == 1) {
                aRes = m;
                break;
            }
        }
        return aRes;
    }
    
    //Obnovqvame default merkite na novozaveden artikul kum opakovkata mu
    public static void updateArticleDefMeasuresToPackMeasure(Article aArticle, Connection aConn) throws NomenclatureEditException {
        // Points the sale, minimum reserve and auto delivery measure columns of a newly stored
        // article at its factor-1 measure; for an NZOK article it also sets the NZOK minimum
        // reserve measure. It needs the measure IDs generated by saveNewMeasures, which
        // saveMeasures calls just before it. With no factor-1 measure it throws before any update.
        // Only SQLException is caught: its stack trace is printed and a generic message is thrown.
        Measure aPackMeasure = findArticlePackMeasure(aArticle);
        if (aPackMeasure == null) throw new NomenclatureEditException("Не е открита мярка опаковка за новосъздадената стока!");
        
        try {
            NamedParameterStatement nps = new NamedParameterStatement(aConn, 
                    UPDATE_ARTICLE_DEFAULT_MEASURES_STMT
            );
            
            nps.setInt("SALE_DEFAULT_MEASURE_ID", aPackMeasure.getID());
            nps.setInt("MIN_RESERVE_MEASURE_ID", aPackMeasure.getID());
            nps.setInt("MIN_RESERVE_MEASURE_ID", aPackMeasure.getID());
            nps.setInt("AUTO_DELIVERY_MEASURE_ID", aPackMeasure.getID());
            nps.setInt("ID", aArticle.getID());
            
            nps.executeUpdate();
            nps.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new NomenclatureEditException(
                "Грешка при актуализирането на мерки по подразбиране за стоката!"                
            );
        }
        
        // The NZOK update runs only after the general update has succeeded, so the general row is
        // already repointed if this step fails.
        if (aArticle.isNZOKArticle()) {
            try {
                NamedParameterStatement nps1 = new NamedParameterStatement(aConn, 
                    UPDATE_ARTICLE_NZOK_DEFAULT_MEASURES_STMT
                );
            
                nps1.setInt("MIN_RESERVE_NZOK_MEASURE_ID", aPackMeasure.getID());
                nps1.setInt("ID", aArticle.getID());
            
                nps1.executeUpdate();
                nps1.close();
            } catch (SQLException e) {
                e.printStackTrace();
                throw new NomenclatureEditException(
                    "Грешка при актуализирането на мерки по подразбиране за НЗОК на стоката!"                
                );
            }
        }
    }
    
    /**
     * Writes measures only when the measures flag is set. A request ID of 0 stores them centrally
     * and then repoints the default measures. Any other value, negative included, records them as
     * a change request instead.
     */
    public static void saveMeasures(Article aArticle, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
        if (!aArticle.isMeasuresModified()) return;
        
        if (aActionRequestID == 0) {
            saveNewMeasures(aArticle, aConn) /*zapis na merkite v katalog*/;
            updateArticleDefMeasuresToPackMeasure(aArticle, aConn);
        }
        else saveMeasuresChangeRequest(aArticle, aActionRequestID, aConn) /*zapis v obmen kataloza*/;
    }
    
    /**
     * Inserts or updates one measure under its own ID. The existence lookup chooses the insert (1)
     * when no row has that ID, and the update (2) otherwise. Both statements use the same five
     * placeholders, so one set of bindings serves either. Unlike saveNewMeasures, the insert keeps
     * the measure's existing ID instead of letting the database assign one.
     */
    public static void insertUpdateMeasure(Measure aMeasure, Connection aConn) throws SQLException {
        String aInsertMeasureSQL = "insert into `measure` \n"+
            "(`id`, `article_id`, `measure_name_id`, `factor`, `is_atomic`) values \n"+
            "(:id, :article_id, :measure_name_id, :factor, :is_atomic); ";

        String aUpdateMeasureSQL = 
            "update measure set `article_id` = :article_id, \n"+
            "`measure_name_id` = :measure_name_id, `factor` = :factor, \n"+
            "`is_atomic` = :is_atomic where `id` = :id;"; 
        
        int aInsertOrUpdate = 
            (DBAdapter.checkString(DatabaseConnector.getSQLValue("select `id` from `measure` where `id` = "+aMeasure.getID()+";", aConn)).equals(""))?1:2;
        
        NamedParameterStatement nps=null;
        nps = new NamedParameterStatement(aConn, aInsertOrUpdate == 1 ? aInsertMeasureSQL : aUpdateMeasureSQL);
        nps.setInt("id", aMeasure.getID());
        nps.setInt("article_id", aMeasure.getArticleID());
        nps.setInt("measure_name_id", aMeasure.getMeasureNameID());
        nps.setInt("factor", aMeasure.getFactor());
        nps.setString("is_atomic", Character.toString(DBAdapter.boolChar(aMeasure.isAtomic())));

        nps.executeUpdate();
        nps.close();
    }
    
    /**
     * Vazvrashta merkite na artikula v predishno sastoyanie
     * @param aArticle
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void rollbackMeasures(Article aArticle, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
        // Makes the measure table match the article's measure list. First, rows of this article
        // whose IDs are not in the list are deleted. Then each listed measure is inserted or
        // updated under its own ID. For example, with rows 5, 6 and 7 in the table and measures 5
        // and 6 on the article, row 7 is deleted and 5 and 6 are rewritten. The NOT IN list is
        // inserted exactly as getMeasureIDs returns it.
        try {
            String aDeleteNewMeasuresSQL = 
                String.format("delete from measure where (`article_id` = %1$d) and (`id` not in (%2$s));", 
                    aArticle.getID(), aArticle.getMeasureIDs());
            if (!DatabaseConnector.executeSQL(aDeleteNewMeasuresSQL, aConn))
                throw new NomenclatureEditException(DatabaseConnector.getLastErrorMessage());
            
            for (Measure m : aArticle.getMeasures()) insertUpdateMeasure(m, aConn);
        }
        catch (Exception e) {
            throw new NomenclatureEditException(
                "Грешка при възвръщане на предишно състояние \n"+  
                "на мерни единици за стока. \n" + e.getMessage());
        }
    }
    
    /**
     * zapisva danni v nomenklaturata
     * @param aArticle
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void saveToCentralNom(Article aArticle, Connection aConn) throws NomenclatureEditException {
        // Writes straight to the central tables. For a new article, the general and NZOK rows are
        // inserted and the generated ID is copied onto the measures. The measures flag is then
        // forced on so saveMeasures does not skip them, and saveMeasures also repoints the default
        // measures. For an existing article, only the general and NZOK rows are updated; measures
        // are not written on this branch.
        checkMeasures(aArticle, aConn);
        if (aArticle.isNew()) {
            insertArticle(aArticle, aConn, 0);
            aArticle.assignMeasuresArticleID();
            aArticle.setMeasuresModified(true);
            saveMeasures(aArticle, aConn, 0);
        }
        else updateArticle(aArticle, aConn, 0);
    }
    
    /**
     * zapisva danni v kataloga za obmen 
     * @param aArticle
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void saveToUpdateRequestDataTables(Article aArticle, Connection aConn, int aActionRequestID) throws NomenclatureEditException {
        // Copies the article into the NOM_UPDATE_ tables under aActionRequestID and records its
        // measures as a change request. insertArticle binds the article's current ID, so a new
        // article must already be stored centrally, as save ensures. Measures are written only
        // when the measures flag is set.
        insertArticle(aArticle, aConn, aActionRequestID);
        saveMeasures(aArticle, aConn, aActionRequestID);
    }
    
    
    
    /**
     * Проверява баркодовете доколко са единствени в CURRENT_NOM
     * @param aBarcode
     * @param aArticleID
     * @param aConn
     * @return
     * @throws NomenclatureEditException 
     */
    public static boolean checkArticleBarcode(String aBarcode, int aArticleID, Connection aConn) throws NomenclatureEditException {
        // Returns true when no central ARTICLE row other than aArticleID holds aBarcode in either
        // barcode column; an empty barcode is always accepted. An ID of -1 or less drops the
        // self-exclusion, so every row counts. Example: with "12345678" stored only on article 42,
        // the check for ID 42 counts 0 and returns true, while the check for ID 43 counts 1 and
        // returns false. aBarcode must not be null.
        boolean aRes = false;

        if (aBarcode.equals("")) return true;

        String aSQL = String.format(
	    "SELECT COUNT(*) TOTAL_COUNT FROM ARTICLE WHERE ((BARCODE1 = :BARCODE1) OR (BARCODE2 = :BARCODE2)) %1$s",
	    aArticleID > -1 ? " AND (ID != :ID) " : ""
	);

        try {
            NamedParameterStatement nps = new NamedParameterStatement(aConn, aSQL);
            nps.setString("BARCODE1", aBarcode);
            nps.setString("BARCODE2", aBarcode);

            if (aArticleID > -1) 
	        nps.setInt("ID", aArticleID);

            // The inner finally closes the statement even when the query or the read fails, before
            // the SQLException reaches the outer handler.
            try {
                ResultSet rs = nps.executeQuery();
                rs.next();
                aRes = rs.getInt("TOTAL_COUNT") == 0;
                rs.close();
            } finally {
                nps.close();
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
            throw new NomenclatureEditException("Грешка при проверка за използване на баркод!");
        }
        return aRes;
    }
    
    /**
     * Same uniqueness test for the NZOK code in central ARTICLE_NZOK, skipping aArticleID when it
     * is above -1; it returns true when the count is 0. There is no empty-string shortcut here;
     * setProperty checks for an empty code before calling it.
     */
    public static boolean checkArticleNZOKCode(String aNZOKCode, int aArticleID, Connection aConn) throws NomenclatureEditException {
        boolean aRes = false;

        String aSQL = String.format(
	    "SELECT COUNT(*) TOTAL_COUNT FROM ARTICLE_NZOK WHERE (NZOK_CODE = :NZOK_CODE) %1$s",
	    aArticleID > -1 ? " AND (ID != :ID) " : ""
	);

        try {
            NamedParameterStatement nps = new NamedParameterStatement(aConn, aSQL);
            nps.setString("NZOK_CODE", aNZOKCode);

            if (aArticleID > -1) 
	        nps.setInt("ID", aArticleID);

            ResultSet rs = nps.executeQuery();
            rs.next();
            aRes = rs.getInt("TOTAL_COUNT") == 0;
            rs.close();
            nps.close();
            
        } catch (SQLException e) {
            e.printStackTrace();
            throw new NomenclatureEditException("Грешка при проверка за използване на НЗОК код!");
        }
        return aRes;
    }

    /**
     * Проверява баркодовете доколко са единствени САМО В ЗАЯВКИТЕ
     * @param aBarcode
     * @param aArticleID
     * @param aConn
     * @return
     * @throws NomenclatureEditException 
     */
    public static boolean checkArticleBarcodeActReqPending(String aBarcode, int aArticleID, Connection aConn) throws NomenclatureEditException {
        // Checks the barcode only against rows in nom_update_article whose request is unprocessed
        // (IS_PROCESSED = 'F') and has NOM_ID 1, skipping request rows that carry aArticleID. An
        // empty barcode returns true. A barcode waiting in another article's open request
        // therefore counts as taken even though the central table does not hold it yet.
        boolean aRes = false;

        if (aBarcode.equals("")) return true;

        String aSQL = String.format(
            "select \n"+
            "  count(*) TOTAL_COUNT \n"+
            "from action_request ar \n"+
            "inner join nom_update_article nua on (nua.ACTION_REQUEST_ID = ar.id) \n"+
            "where \n"+
            "  (ar.IS_PROCESSED = 'F') and \n"+
            "  (ar.NOM_ID = 1) and \n"+
            "  ((nua.BARCODE1 = :BARCODE1) OR (nua.BARCODE2 = :BARCODE2)) %1$s ",
	    aArticleID > -1 ? " AND (nua.ID != :ID) " : ""
	);

        try {
            NamedParameterStatement nps = new NamedParameterStatement(aConn, aSQL);
            nps.setString("BARCODE1", aBarcode);
            nps.setString("BARCODE2", aBarcode);

            if (aArticleID > -1) 
	        nps.setInt("ID", aArticleID);

            ResultSet rs = nps.executeQuery();
            rs.next();
            aRes = rs.getInt("TOTAL_COUNT") == 0;
            rs.close();
            nps.close();
            
        } catch (SQLException e) {
            e.printStackTrace();
            throw new NomenclatureEditException("Грешка при проверка за използване на баркод!");
        }
        return aRes;
    }
    
    /**
     * NZOK code counterpart of checkArticleBarcodeActReqPending. It looks in
     * nom_update_article_nzok rows of unprocessed requests and has no empty-code shortcut.
     */
    public static boolean checkArticleNZOKCodeActReqPending(String aNZOKCode, int aArticleID, Connection aConn) throws NomenclatureEditException {
        boolean aRes = false;

        String aSQL = String.format(
            "select \n"+
            "  count(*) TOTAL_COUNT \n"+
            "from action_request ar \n"+
            "inner join nom_update_article_nzok nua on (nua.ACTION_REQUEST_ID = ar.id) \n"+
            "where \n"+
            "  (ar.IS_PROCESSED = 'F') and \n"+
            "  (ar.NOM_ID = 1) and \n"+
            "  (nua.NZOK_CODE = :NZOK_CODE) \n %1$s ",
	    aArticleID > -1 ? " AND (nua.ID != :ID) " : ""
	);

        try {
            NamedParameterStatement nps = new NamedParameterStatement(aConn, aSQL);
            nps.setString("NZOK_CODE", aNZOKCode);

            if (aArticleID > -1) 
	        nps.setInt("ID", aArticleID);

            ResultSet rs = nps.executeQuery();
            rs.next();
            aRes = rs.getInt("TOTAL_COUNT") == 0;
            rs.close();
            nps.close();
            
        } catch (SQLException e) {
            e.printStackTrace();
            throw new NomenclatureEditException("Грешка при проверка за използване на НЗОК код!");
        }
        return aRes;
    }

    
    /**
     * Проверява атрибутите на стоката. Пример: дали с неповторими баркодове ...
     * @param aArticle
     * @param aConn
     * @throws NomenclatureEditException 
     */
    public static void checkArticleAttributes(Article aArticle, Connection aConn) throws NomenclatureEditException {
        //barkod 1 da e monopolen barkod
        if (!checkArticleBarcode(aArticle.getBarcode1(), aArticle.getID(), aConn))
            throw new NomenclatureEditException(
                "Въведеният баркод 1 вече се използва в друга позиция от номенклатурата!"
            );

        //barkod 2 da e monopolen barkod
        if (!checkArticleBarcode(aArticle.getBarcode2(), aArticle.getID(), aConn))
            throw new NomenclatureEditException(
                "Въведеният баркод 2 вече се използва в друга позиция от номенклатурата!"
            );
        
        // The NZOK code is upper-cased on the article itself before the check, so the article
        // changes even if a later check throws. The checks run in a fixed order: central barcodes,
        // central NZOK code, pending barcodes, pending NZOK code. The first conflict throws with
        // its own message.
        if (aArticle.isNZOKArticle()) {
            aArticle.setNZOKCode(aArticle.getNZOKCode().toUpperCase());
            if (!checkArticleNZOKCode(aArticle.getNZOKCode(), aArticle.getID(), aConn)) 
                throw new NomenclatureEditException(
                    "Въведеният код по НЗОК вече се използва в друга позиция от номенклатурата!"
                );
        }
        
        //barkod 1 da e monopolen barkod v zaqvkite
        if (!checkArticleBarcodeActReqPending(aArticle.getBarcode1(), aArticle.getID(), aConn))
            throw new NomenclatureEditException(
                "Въведеният баркод 1 вече се използва в заявка за промяна на позиция от номенклатурата!"
            );

        //barkod 2 da e monopolen barkod v zaqvkite
        if (!checkArticleBarcodeActReqPending(aArticle.getBarcode2(), aArticle.getID(), aConn))
            throw new NomenclatureEditException(
                "Въведеният баркод 2 вече се използва в заявка за промяна на позиция от номенклатурата!"
            );        
        
        // Only NZOK articles are checked against NZOK codes in pending requests, again using the
        // upper-cased code.
        if (aArticle.isNZOKArticle()) {
            aArticle.setNZOKCode(aArticle.getNZOKCode().toUpperCase());
            if (!checkArticleNZOKCodeActReqPending(aArticle.getNZOKCode(), aArticle.getID(), aConn)) 
                throw new NomenclatureEditException(
                    "Въведеният код по НЗОК вече се използва в заявка за промяна на позиция от номенклатурата!"
                );
        }
    }
    
    /**
     * Entry point for saving an edited article. It returns at once when neither the article nor
     * its measures are modified. Otherwise it checks and normalises the measures, checks
     * uniqueness, and picks INSERT for a new article or UPDATE otherwise. Global-property changes,
     * which include any measure change, go through an action request. Other changes are written
     * straight to the central tables. Every failure in the write block surfaces as a
     * NomenclatureEditException carrying only the original message.
     */
    public static void save(Article aArticle, int aAppUserId, Connection aConn) throws NomenclatureEditException {
        //prosto se varshti
        if (!aArticle.isModified() & !aArticle.isMeasuresModified()) {
            return;
        }
        // checkMeasures can add a default measure through addMeasure, which sets the measures
        // flag, so the test below must come after it. A new article with no measures therefore
        // also takes the request route.
        checkMeasures(aArticle, aConn);
        // A measure change is treated as a global change, which forces the request path below.
        if (aArticle.isMeasuresModified()) {
            aArticle.setGlobalPropertiesModified(true);
        }
        
        checkArticleAttributes(aArticle, aConn);
        
        // aActionRequestId stays 0 unless a request is registered below.
        int aActionID = aArticle.isNew() ? IConstants.ACTION_REQUEST_INSERT : IConstants.ACTION_REQUEST_UPDATE;
        int aActionRequestId = 0;
        
        try {
            if (aArticle.isGlobalPropertiesModified()) {
                // A new article is first written centrally so that it has an ID. The request
                // registered next refers to that ID, and saveToUpdateRequestDataTables copies the
                // same ID into the request tables. An update with global changes does not touch
                // the central tables here.
                if (aActionID == IConstants.ACTION_REQUEST_INSERT) {
                    saveToCentralNom(aArticle, aConn);
                }
                // The last argument is true for an update whose measures changed, and false for an
                // insert or for an update without measure changes.
                aActionRequestId =
                ActionRequestController.registerArticleActionRequest(
                    aActionID,
                    aArticle.getID(),
                    aAppUserId,
                    aConn,
                    (aArticle.isMeasuresModified() && (aActionID == IConstants.ACTION_REQUEST_UPDATE)) | (aActionID == IConstants.ACTION_REQUEST_DELETE)
                );
                saveToUpdateRequestDataTables(aArticle, aConn, aActionRequestId);
            }
            else {
                // Changes limited to non-global properties are saved directly: an existing
                // article's central rows are updated, and a new article is inserted.
                saveToCentralNom(aArticle, aConn);
            }
        } catch (Exception e) {
            throw new NomenclatureEditException(e.getMessage());
        }
    }

    /**
     * Rejects two measures with the same factor. Each factor is appended in brackets to a string,
     * and each later factor is searched for in that string. The brackets keep values apart: with
     * factors 10 then 1, the text is "[10]" and "[1]" is not found in it. A second factor 10 would
     * find "[10]" and throw.
     */
    private static void checkUniqueMeasureFactor(Article aArticle) throws NomenclatureEditException {
        StringBuilder sb = new StringBuilder();
        for (Measure m : aArticle.getMeasures()) {
            String aFactorStr = String.format("[%1$d]", m.getFactor());
            if (sb.toString().contains(aFactorStr)) {
                throw new NomenclatureEditException(
                    "Съществуват две мерки с едно и също кол. в опаковка!"
                );
            }
            else sb.append(aFactorStr);
        }
    }
    
    /**
     * Uses the same bracketed-string check on measure name IDs, so no two measures may share a
     * measure name.
     */
    private static void checkUniqueMeasureName(Article aArticle) throws NomenclatureEditException {
        StringBuilder sb = new StringBuilder();
        for (Measure m : aArticle.getMeasures()) {
            String aMeasureNameStr = String.format("[%1$d]", m.getMeasureNameID());
            if (sb.toString().contains(aMeasureNameStr)) {
                throw new NomenclatureEditException(
                    "Съществуват две мерки с едно и също име!"
                );
            }
            else sb.append(aMeasureNameStr);
        }
    }
    
    /**
     * The measure returned by aArticle.findPackMeasure must exist; the message asks for a measure
     * with quantity 1. checkMeasures runs this after checkAtomicMeasure, so a measure added there
     * is included.
     */
    private static void checkHasPackMeasure(Article aArticle) throws NomenclatureEditException {
        if (aArticle.findPackMeasure() == null) {
            throw new NomenclatureEditException(
                "Не е указана мярка с количество 1!"
            );
        }
    }
    
    /**
     * Zadava atomichnata merkata
     * @param aArticle
     * @param aConn 
     */
    private static void checkAtomicMeasure(Article aArticle, Connection aConn) {
        // Marks one measure as atomic: all flags are cleared, then the measure with the largest
        // factor is set. With factors 1, 10 and 100, the 100 measure becomes atomic. On a tie the
        // earlier measure wins, because only a strictly larger factor replaces it. An empty list
        // gets one new atomic measure named by MeasureNameController.getDefaultMeasureNameID,
        // added through addMeasure, which also sets the measures flag.
        Measure aAtomicMeasure = null;
        for (Measure m : aArticle.getMeasures()) {
            m.setAtomic(false);
            if ((aAtomicMeasure == null) || (m.getFactor() > aAtomicMeasure.getFactor()))
                aAtomicMeasure = m;
        }

        if (aAtomicMeasure != null) aAtomicMeasure.setAtomic(true);
        else addMeasure(aArticle, new Measure(aArticle.getID(), 1, 0, true, MeasureNameController.getDefaultMeasureNameID(aConn)));
    }
    
    /**
     * Proverka za validnost na merkite
     * @param aArticle
     * @throws NomenclatureEditException 
     */
    private static void checkMeasures(Article aArticle, Connection aConn) throws NomenclatureEditException {
        // The uniqueness checks run on the list as given, before checkAtomicMeasure may add a
        // measure. The pack check runs last so it sees any added measure. checkAtomicMeasure
        // rewrites the atomic flags in place even if the final check then throws.
        checkUniqueMeasureName(aArticle);
        checkUniqueMeasureFactor(aArticle);
        
        checkAtomicMeasure(aArticle, aConn);
        checkHasPackMeasure(aArticle);
    }
    
    /**
     * Search for param by name function
     * @param aName
     * @return index of param, -1 if not found
     */
    public static int getParamNameIndex(String aName) {
    	// Linear, case-sensitive search through ARTICLE_EN_PARAM_NAMES in which the first match
    	// wins and -1 means no match. aName must not be null.
    	int aRes = -1;
    	for (int i = 0; i < ARTICLE_EN_PARAM_NAMES.length; i++) {
    		if (aName.equals(ARTICLE_EN_PARAM_NAMES[i])) {
    			aRes = i;
    			break;
    		}
    	}
    	return aRes;
    }
    
    /**
     * Returns translated param name
     * @param aName
     * @return translated param name
     */
    public static String getTranslatedParamName(String aName) {
    	// Falls back to the given name when no index is found. For example,
    	// "IsControlledDoseParam" is handled by setProperty but is not in the name arrays, so it
    	// is returned unchanged.
    	String aRes = aName;
    	int aParamIndex = getParamNameIndex(aName);
    	if (aParamIndex > -1) aRes = ARTICLE_BG_PARAM_NAMES[aParamIndex];
    	return aRes;
    }
    
    /**
     * Applies one named field edit from a string value. It returns an empty string on success, or
     * "label : message" when a check throws. If the name contains "Article", its first seven
     * characters are dropped, so "ArticleBarcode1" becomes "Barcode1". An unknown name changes
     * nothing and still returns an empty string. Flag parameters become true only for the exact
     * value "1".
     */
    public static String setProperty(Article aArticle, String aName, String aValue, Connection aConn) {
    	String aRes = "";
    	
    	if (aName.indexOf("Article") > -1) aName = aName.substring(7);
    	
    	try {
    		// Each ObjectHTMLUtils check runs before its setter, so a rejected value throws to the
    		// catch below and the field keeps its old value. HasVatParam sets VAT to 0 for "0" and
    		// to 20 for any other value.
    		if (aName.equals("CyrName")) aArticle.setCyrName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
    		else
    		if (aName.equals("Name")) aArticle.setName(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
    		else
    		if (aName.equals("Generica")) aArticle.setGenerica(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
    		else
    		if (aName.equals("ActiveQuantity")) aArticle.setActiveQuantity(ObjectHTMLUtils.checkStringSp(aValue, -1, 50));
    		else
    		if (aName.equals("ATCCode")) aArticle.setATCCode(ObjectHTMLUtils.checkStringSp(aValue, -1, 100));
    		else
    		if (aName.equals("GroupID")) aArticle.setGroupID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("ProducerID")) aArticle.setProducerID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("SaleDefaultMeasureID")) aArticle.setSaleDefaultMeasureID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("ShelfID")) aArticle.setShelfID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("IsMinistryPriceParam")) aArticle.setMinistryPrice(aValue.equals("1"));
    		else
    		if (aName.equals("MaxOverrate")) aArticle.setMaxOverrate(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("HasVatParam")) aArticle.setVAT(aValue.equals("0")?0f:20f);
    		else
    		if (aName.equals("MinReserve")) aArticle.setMinReserve(ObjectHTMLUtils.checkInt(aValue, 0, -1));
    		else
    		if (aName.equals("MaxReserve")) aArticle.setMaxReserve(ObjectHTMLUtils.checkInt(aValue, 0, -1));
    		else
    		if (aName.equals("MinReserveMeasureID")) aArticle.setMinReserveMeasureID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("DefaultDiscount")) aArticle.setDefaultDiscount(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("PrintBarcodeParam")) aArticle.setPrintBarcode(aValue.equals("1"));
    		else
    		if (aName.equals("Barcode1")) {
    			// Uniqueness against central ARTICLE is checked before the setter, so a
    			// conflicting barcode is reported and never stored on the article. Pending
    			// requests are not checked here; that happens in checkArticleAttributes at save
    			// time.
    			String aBarcode = ObjectHTMLUtils.checkStringSp(aValue, -1, 20);
    			if (!checkArticleBarcode(aBarcode, aArticle.getID(), aConn)) {
    				throw new Exception(String.format("Заложеният баркод 1 вече се използва при друга позиция! (%1$s)", aBarcode));
    			}
    			aArticle.setBarcode1(aBarcode);
    		}
    		else
    		if (aName.equals("Barcode2")) {
    			String aBarcode = ObjectHTMLUtils.checkStringSp(aValue, -1, 20);
    			if (!checkArticleBarcode(aBarcode, aArticle.getID(), aConn)) {
    				throw new Exception(String.format("Заложеният баркод 2 вече се използва при друга позиция! (%1$s)", aBarcode));
    			}
    			aArticle.setBarcode2(aBarcode);
    		}
    		else
    		if (aName.equals("AutoDeliveryMeasureID")) aArticle.setAutoDeliveryMeasureID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("DrugTypeID")) aArticle.setDrugTypeID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("IsMedicineParam")) aArticle.setMedicine(aValue.equals("1"));
    		else
    		if (aName.equals("WithPrescrOnlyParam")) aArticle.setWithPrescriptionOnly(aValue.equals("1"));
    		else
    		if (aName.equals("DirectSaleMaxPrice")) aArticle.setDirectSaleMaxPrice(ObjectHTMLUtils.checkBigDecimal(aValue, 0f, -1f));
    		else
    		if (aName.equals("IsSalableParam")) aArticle.setSalable(aValue.equals("1"));
    		else
    		if (aName.equals("NZOKCode")) {
    			// An empty NZOK code skips the uniqueness query and is stored as empty; a
    			// non-empty code must not belong to another central NZOK row. The code is not
    			// upper-cased here; checkArticleAttributes does that when saving.
    			String aNZOKCode = ObjectHTMLUtils.checkStringSp(aValue, -1, 5);
    			if ((!aNZOKCode.equals("")) && (!checkArticleNZOKCode(aNZOKCode, aArticle.getID(), aConn))) {
    				throw new Exception(String.format("Заложеният НЗОК код вече се използва от друга позиция! (%1$s)", aNZOKCode));
    			}
    			aArticle.setNZOKCode(aNZOKCode);
    		}
    		else
    		if (aName.equals("NZOKGroup")) aArticle.setNZOKGroup(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("PrescrTypeID")) aArticle.setPrescriptionTypeID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("QuantityPerPack")) aArticle.setQuantityPerPack(ObjectHTMLUtils.checkInt(aValue, 1, -1));
    		else
    		if (aName.equals("MaxPrice")) aArticle.setMaxPrice(ObjectHTMLUtils.checkBigDecimal(aValue, 0f, -1f));
    		else
    		if (aName.equals("Reimbursement")) aArticle.setReimbursement(ObjectHTMLUtils.checkBigDecimal(aValue, 0f, -1f));
    		else
    		if (aName.equals("DayDoseAllowed")) aArticle.setDayDoseAllowed(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("MinReserveNZOK")) aArticle.setMinReserveNZOK(ObjectHTMLUtils.checkInt(aValue, 0, -1));
    		else
    		if (aName.equals("MaxReserveNZOK")) aArticle.setMaxReserveNZOK(ObjectHTMLUtils.checkInt(aValue, 0, -1));
    		else
    		if (aName.equals("MinReserveNZOKMeasureID")) aArticle.setMinReserveNZOKMeasureID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("MinAge")) aArticle.setMinAge(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("MaxAge")) aArticle.setMaxAge(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("IsDivisibleParam")) aArticle.setDivisible(aValue.equals("1"));
    		else
    		if (aName.equals("HasStickerParam")) aArticle.setHasSticker(aValue.equals("1"));
    		else
    		if (aName.equals("IsFreeParam")) aArticle.setFree(aValue.equals("1"));
    		else
    		if (aName.equals("IsActiveParam")) aArticle.setActive(aValue.equals("1"));
    		else
    		if (aName.equals("IsStandaloneParam")) aArticle.setStandalone(aValue.equals("1"));
    		else
    		if (aName.equals("IsControlledDoseParam")) aArticle.setControlledDose(aValue.equals("1"));
    		else
    		if (aName.equals("Description")) aArticle.setDescription(ObjectHTMLUtils.checkStringSp(aValue, -1, 2000));
    		else
    		if (aName.equals("DefaultDirectSalePrice")) aArticle.setDefaultDirectSalePrice(ObjectHTMLUtils.checkBigDecimal(aValue, 0f, -1f));
    		else
    		if (aName.equals("DefaultNZOKSalePrice")) aArticle.setDefaultNZOKSalePrice(ObjectHTMLUtils.checkBigDecimal(aValue, 0f, -1f));
    		else
    		if (aName.equals("DefaultDiscountNZOK")) aArticle.setDefaultDiscountNZOK(ObjectHTMLUtils.checkFloat(aValue, 0f, -1f));
    		else
    		if (aName.equals("PrescriptionPeriod")) aArticle.setPrescriptionPeriod(ObjectHTMLUtils.checkInt(aValue, 0, -1));
    		else
    		if (aName.equals("ProductGroupID")) aArticle.setProductGroupID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("MedicalArticleTypeID")) aArticle.setMedicalArticleTypeID(ObjectHTMLUtils.checkInt(aValue, -1, -1));
    		else
    		if (aName.equals("IsFullyPaidParam")) aArticle.setFullyPaid(aValue.equals("1"));
    	}
    	catch (Exception e) {
    		// The label comes from getTranslatedParamName applied to the shortened name, so an
    		// error shows the display label whenever one exists.
    		aRes = String.format("%1$s : %2$s", getTranslatedParamName(aName), e.getMessage());
    	}
    	return aRes;
    }
    
    /**
     * Returns the cyr_name column for the ID exactly as DatabaseConnector.getSQLValue returns it.
     * delete uses it to name the article in its error message.
     */
    public static String getArticleCyrName(int aArticleID, Connection aConn) {
        return DatabaseConnector.getSQLValue("select cyr_name from article where id = "+aArticleID, aConn);
    }
    
    /**
     * Deletes no rows directly. When ActionRequestController.checkDeleteRequest returns false, it
     * throws an ActionRequestException saying the deletion is already requested. Otherwise it
     * registers a DELETE action request for the article.
     */
    public static void delete(int aArticleID, int aAppUserId, Connection aConn) throws ActionRequestException {
        if (!ActionRequestController.checkDeleteRequest(IConstants.ARTICLE_NOM_ID, aArticleID, aConn)) {
            throw new ActionRequestException(
                "Грешка при заявка за промяна на номенклатура:\n" + 
                String.format("Изтриването на позицията %1$s \n"+
                              "от номенклатура на %2$s вече е заявено!",
                              getArticleCyrName(aArticleID, aConn),
                              "Стоки")
            );
        }
        ActionRequestController.registerArticleActionRequest(IConstants.ACTION_REQUEST_DELETE, aArticleID, aAppUserId, aConn, true);
    }
    
    /**
     * Removing a measure sets the measures flag so that save and saveMeasures do not skip the
     * list. List.remove finds the measure through Measure's equals.
     */
    public static void deleteMeasure(Article aArticle, Measure aMeasure) {
    	aArticle.getMeasures().remove(aMeasure);
        aArticle.setMeasuresModified(true);
    }
    
    /**
     * Adds the measure without any check; duplicate factors or names are caught later by
     * checkMeasures when saving.
     */
    public static void addMeasure(Article aArticle, Measure aMeasure) {
        aArticle.getMeasures().add(aMeasure);
        aArticle.setMeasuresModified(true);
    }
    
    /**
     * Търси мярка, чието наименование започва с "ОПАК"
     * или "БР"
     * @param aConn
     * @return 
     */
    public static int findOpakOrBrMeasureNameID(Connection aConn) {
        // Returns the ID of a measure name whose upper-cased name starts with "ОПАК" or "БР",
        // taking the first row in descending name order. Returns -1 when nothing matches or the
        // query fails.
        int aRes = -1;
        
        ResultSet rs = 
        	DatabaseConnector.openSQL(
        			"select \n"+
        			"  mn.`ID` \n"+
        			"from measure_name mn \n"+
        			"where (upper(mn.`NAME`) like 'ОПАК%') or \n"+
        			"      (upper(mn.`NAME`) like 'БР%') \n"+
        			"order by mn.`NAME` desc ", 
        			aConn);
        try {
        	if (rs.next()) {
        		aRes = rs.getInt("ID");
        	}
        	rs.close();
        } catch (SQLException e) {
			e.printStackTrace();
		}
        
        return aRes;
    }
    
    /**
     * Това е първото ID от measure_name, което бихме могли да подложим
     * като ID на мярката на артикула
     * @param aConn
     */
    public static int getFirstMeasureNameID(Connection aConn) {
    	// Returns the smallest measure_name ID, or -1 when the table is empty or the query fails.
    	// addDefaultMeasure uses it when findOpakOrBrMeasureNameID finds nothing.
    	int aRes = -1;
    	
    	ResultSet rs = 
            	DatabaseConnector.openSQL(
            			"select \n"+
            			"  mn.`ID` \n"+
            			"from measure_name mn \n"+
            			"order by mn.`ID` asc \n"+
            			"limit 0, 1", 
            			aConn);
            try {
            	if (rs.next()) {
            		aRes = rs.getInt("ID");
            	}
            } catch (SQLException e) {
    			e.printStackTrace();
    		}

            return aRes;
    }
    
    /**
     * Добавя стандартна мярка
     * @param aConn
     */
    public static void addDefaultMeasure(Article aArticle, Connection aConn) {
        // Appends one atomic measure built from the article's ID, the value 1, aNewMeasureID and
        // the chosen name ID, and sets the measures flag so the measure is saved. If both lookups
        // return -1, the measure gets name ID -1.
        int aMeasureNameID = findOpakOrBrMeasureNameID(aConn);
        if (aMeasureNameID == -1) aMeasureNameID = getFirstMeasureNameID(aConn);
        int aNewMeasureID = 1;
        
        aArticle.getMeasures().add(new Measure(
        	aArticle.getID(),
        	1,
        	aNewMeasureID,
        	true,
        	aMeasureNameID
        ));
        
        aArticle.setMeasuresModified(true);
    }
    
    /**
     * Returns the measure names in the same order as the article's measures, running one query per
     * measure. An unknown name ID contributes whatever getSQLValue returns when there is no row.
     */
    public static ArrayList<String> getMeasureNames(Article aArticle, Connection aConn) {
    	ArrayList<String> aMeasureNames = new ArrayList<String>(); 
    	for (Measure m : aArticle.getMeasures()) {
    		aMeasureNames.add(
    				DatabaseConnector.getSQLValue(
    						"select name from measure_name where id = "+m.getMeasureNameID()+";", 
    						aConn));
    	}
    	return aMeasureNames;
    }
    
    /**
     * Works out the atomic measure from the factors instead of reading the atomic flag: the
     * largest positive factor wins, and a tie goes to the earlier measure. Returns null when there
     * are no measures or no factor is above 0.
     */
    public static Measure findAtomicMeasure(Article aArticle, Connection aConn) {
    	Measure aRes = null;
    	int aMaxFactor = 0;
    	
    	for (Measure m : aArticle.getMeasures()) {
    		if (m.getFactor() > aMaxFactor) {
    			aMaxFactor = m.getFactor();
    			aRes = m;
    		}
    	}
    	
    	return aRes;
    }
    
    /**
     * Returns an empty string when there is no atomic measure, and otherwise the short_name of
     * that measure's name.
     */
    public static String findAtomicMeasureShortName(Article aArticle, Connection aConn) {
    	String aRes = "";
    	Measure aAtomicMeasure = findAtomicMeasure(aArticle, aConn);
    	if (aAtomicMeasure != null) {
    		aRes = DatabaseConnector.getSQLValue("select short_name from measure_name where id = "+aAtomicMeasure.getMeasureNameID(), aConn);
    	}
    	return aRes;
    }
    
    /**
     * Finds one salable article by free text and loads it, with its measures, into aArticle;
     * returns true only when a row is found. The kind of text decides the search. Letters match
     * NAME or CYR_NAME upper-cased. Digits match a barcode when longer than five characters, and
     * the ID otherwise. Mixed text is tried as a dash-prefixed barcode or as a five-character NZOK
     * code. Blank text, or text that fits none of these shapes, returns false without querying.
     */
    public static boolean lookup(
    		Article aArticle, 
    		String aText, 
    		boolean aNZOKOnly, 
    		boolean aCheckIsActive,
    		Connection aConn) throws SQLException 
    {
        boolean aRes = false;
        aText = aText.trim();
        if (aText.equals("")) return aRes;
        
        STRING_CONTENT_TYPE aStrType = MyStringUtils.getStringType(aText);
        String aWhereClause = "";
        String aValue1 = null;
        String aValue2 = null;
        
        switch (aStrType) {
            case ALPHA :   {
                aWhereClause = "(UPPER(A.NAME)=:LOOKUP_VALUE1) OR (UPPER(A.CYR_NAME)=:LOOKUP_VALUE2)";
                aValue1 = aText.toUpperCase();
                aValue2 = aText.toUpperCase();
                break;
            }
            case NUMERIC : {
                // Example: "12345" is looked up as article ID 12345, while "1234567" is looked up
                // as a barcode in either barcode column.
                if (aText.length() > 5) {
                    aWhereClause = "((A.BARCODE1=:LOOKUP_VALUE1) OR (A.BARCODE2=:LOOKUP_VALUE2))";
                    aValue1 = aText;
                    aValue2 = aText;
                }
                else {
                    aWhereClause = "A.ID=:LOOKUP_VALUE1";
                    aValue1 = aText;
                }
                break;
            }
                
            case ALPHA_NUMERIC : {
                // A leading '-' followed only by digits is treated as a barcode and searched with
                // the dash kept, e.g. "-123456". Both operands of & are evaluated; charAt(0)
                // exists because the trimmed text is not empty.
                if ((aText.charAt(0) == '-') & 
                    (MyStringUtils.getStringType(aText.substring(1)) == STRING_CONTENT_TYPE.NUMERIC)) {
                    aWhereClause = "((A.BARCODE1=:LOOKUP_VALUE1) OR (A.BARCODE2=:LOOKUP_VALUE2))" ;
                    aValue1 = aText;
                    aValue2 = aText;
                }
                else
                if (
                    (aText.length() == 5) &&
                    (MyStringUtils.getStringType(aText.substring(2,4)) == STRING_CONTENT_TYPE.NUMERIC)
                ) {
                    // Reached for five-character text whose third and fourth characters are
                    // digits, e.g. "AB12C", which is matched upper-cased against the NZOK code.
                    // Only articles with an ARTICLE_NZOK row can match.
                    aWhereClause = "UPPER(AN.NZOK_CODE)=:LOOKUP_VALUE1";
                    aValue1 = aText.toUpperCase();
                }
            }    
        }
        
        // Any other content type, or mixed text matching neither pattern, leaves the clause empty
        // and returns false. ALPHA_NUMERIC is the last case, so leaving the switch needs no break.
        if (aWhereClause.equals("")) return aRes;

        // Only salable articles are returned. aNZOKOnly switches to an inner join, which drops
        // articles without an NZOK row. aCheckIsActive admits articles with no NZOK row or with an
        // active one. If several rows match, only the first is loaded.
        aWhereClause = "(" + aWhereClause + ") AND A.IS_SALABLE = 'T' ";
        String aSQL = 
            "SELECT A.*, AN.*, AI.ADDITIONAL_INFO, AI.SHOW_INFO_DIRECT_SALE, \n"+
            "       AI.SHOW_INFO_SALE_NZOK FROM ARTICLE A \n"+
            (aNZOKOnly?"INNER JOIN ":"LEFT OUTER JOIN ")+"\n"+
            "ARTICLE_NZOK AN ON (AN.ID = A.ID) \n"+
            "LEFT OUTER JOIN ARTICLE_INFO AI ON (A.ID = AI.ID) \n" + 
            "WHERE "+aWhereClause+
            (aCheckIsActive?"AND ((AN.ID IS NULL) OR (AN.IS_ACTIVE = 'T')) \n":"");
        
        NamedParameterStatement nps = new NamedParameterStatement(aConn, aSQL);
        if (aValue1 != null) nps.setString("LOOKUP_VALUE1", aValue1);
        if (aValue2 != null) nps.setString("LOOKUP_VALUE2", aValue2);
        ResultSet aResultSet = nps.executeQuery();
        if (!aResultSet.next()) {
            aResultSet.close();
            nps.close();
            return aRes;
        }

        ResultSet aResultSet1;
        // The reset happens only after a match is found, so a failed lookup leaves aArticle as it
        // was.
        aArticle.reset();
        //zarejdame danni za artikula
        loadFromResultSet(aArticle, aResultSet);
        aResultSet.close();
        //zarejdame merkite za artikula
        aResultSet1 = DatabaseConnector.openSQL( 
                "select * from `measure` where article_id = "+Integer.toString(aArticle.getID())+" order by factor; ", 
                aConn);

        loadMeasuresFromResultSet(aArticle, aResultSet1);
        aResultSet1.close();
        nps.close();

        // The flags are cleared after the measures are loaded so that the found article counts as
        // unchanged for save.
        aArticle.setModified(false);
        aArticle.setGlobalPropertiesModified(false);
        
        aRes = true;
      
        return aRes;
    }

    /**
     * Returns {supplier unit price, sale price} from the article's newest central delivery item,
     * where newest means highest item ID, counting only items that have a delivery. A delivery
     * type of 3 matches types 1 and 3; any other value matches that type only. Both values stay 0
     * when nothing matches or the read fails.
     */
    public static double[] getLastPrices(int aArticleID, int aDelTypeID, Connection aConn) {
    	double aRes[] = new double[2];
    	String aSQL = 
            "SELECT SUPPLIER_UNIT_PRICE, SALE_PRICE \n"+
            "FROM DELIVERY_ITEM_CENTRAL \n" +
            "INNER JOIN PARCEL ON PARCEL_ID = PARCEL.ID \n" +
            "LEFT OUTER JOIN DELIVERY_CENTRAL ON DELIVERY_ID = DELIVERY_CENTRAL.ID \n" +
            "WHERE (ARTICLE_ID = %1$d) %2$s \n" +
            "AND NOT (DELIVERY_CENTRAL.ID IS NULL) \n"+
            "ORDER BY DELIVERY_ITEM_CENTRAL.ID DESC";
        
    	ResultSet rs = 
    			DatabaseConnector.openSQL(
    					String.format(aSQL,
    					aArticleID,
    					(aDelTypeID != 3) ? 
    					String.format(" AND (DEL_TYPE_ID = %1$d) ", aDelTypeID) :
    					" AND (DEL_TYPE_ID IN (1, 3)) ")
    					, aConn
    			);
    	
    	try {
			if (rs.next()) {
				aRes[0] = rs.getDouble("SUPPLIER_UNIT_PRICE");
				aRes[1] = rs.getDouble("SALE_PRICE");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return aRes;
    	
    }
    
    /**
     * Returns the article's default direct and NZOK sale prices, in that order. Both are zero when
     * the article is missing or the read fails, and a NULL price also reads as 0. The query uses
     * the one-argument openSQL, so aConn is not passed to it.
     */
    public static double[] getDefaultSalePrices(int aArticleID, Connection aConn) {
    	double aRes[] = new double[2];
    	ResultSet rs = 
    	DatabaseConnector.openSQL(
    	"SELECT A.`DEFAULT_DIRECT_SALE_PRICE`, A.`DEFAULT_NZOK_SALE_PRICE` \n"+
    	"FROM ARTICLE A WHERE A.`ID` = "+aArticleID
    	);
    	try {
			if (rs.next()) {
				aRes[0] = rs.getDouble("DEFAULT_DIRECT_SALE_PRICE");
				aRes[1] = rs.getDouble("DEFAULT_NZOK_SALE_PRICE");
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	
    	return aRes;
    }
    
    /**
     * Returns the open result set of numbered parcels for the article with PHARM_ID 0, soonest
     * expiry first; the caller reads it and closes it.
     */
    public static ResultSet getParcelsResultSet(int aArticleID, Connection aConn) {
    	return DatabaseConnector.openSQL(
    			String.format(
    					"SELECT ID, PARCEL_NO FROM PARCEL \n"+
    					"WHERE (ARTICLE_ID = %1$d) AND (PHARM_ID = 0) AND (PARCEL_NO IS NOT NULL) \n"+
    					" ORDER BY EXPIRY_DATE", aArticleID), 
    					aConn
    			);
    }
   
    /**
     * Returns {parcel number, expiry as "MM.yy"} for a parcel with PHARM_ID 0. Both stay empty for
     * an ID below 0 or a missing parcel, and the date stays empty if formatting throws.
     */
    public static String[] getParcelInfo(int aParcelID, Connection aConn) {
    	String aRes[] = new String[2];
    	aRes[0] = "";
    	aRes[1] = "";
    	
    	if (aParcelID > -1) {
    		ResultSet rs = DatabaseConnector.openSQL(
    				String.format(
    					"select parcel_no, expiry_date from parcel where (id = %1$d) and (pharm_id = 0);",
    					aParcelID),
    				aConn
    		);
    		try {
				if (rs.next()) {
					aRes[0] = rs.getString("parcel_no");
					try {
						aRes[1] = ObjectHTMLUtils.getFormattedDate(rs.getDate("expiry_date"), "MM.yy");
					}
					catch (Exception e) {
						aRes[1] = "";
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    	
		return aRes;
    }
         
    /**
     * Reverse lookup: returns {parcel ID as text, expiry as "MM.yy"}, or "-1" and an empty date
     * when nothing matches. An empty parcel number searches for a NULL parcel_no instead of
     * binding a parameter, because an SQL equality with NULL matches nothing. Only the first
     * matching row is used.
     */
    public static String[] getParcelInfoByParcelNo(String aParcelNo, Connection aConn) {
    	String aRes[] = new String[2];
    	aRes[0] = "-1";
    	aRes[1] = "";
    	
	
    	try {
    		NamedParameterStatement nps = new NamedParameterStatement(aConn,
			String.format(
			    "select id, expiry_date from parcel where (%1$s) and (pharm_id = 0);",
			    aParcelNo.equals("")?"parcel_no is null":"parcel_no = :parcel_no"
			)
    		);
    		
    		if (!aParcelNo.equals("")) nps.setString("parcel_no", aParcelNo);
    		
    		ResultSet rs = nps.executeQuery();
    		if (rs.next()) {
    			aRes[0] = rs.getInt("id")+"";
		        try {
			    aRes[1] = ObjectHTMLUtils.getFormattedDate(rs.getDate("expiry_date"), "MM.yy");
    			}
			catch (Exception e) {
			    aRes[1] = "";
			}
    		}
    		rs.close();
    		nps.close();
			
    	}
    	catch (SQLException e) {
    	    e.printStackTrace();
    	}
		return aRes;
        }
    
    /**
     * Resolves a measure ID to its measure name through a join with measure_name, passing the
     * result through DBAdapter.checkString.
     */
    public static String getMeasureName(int aMeasureID, Connection aConn) {
    	return 
    	DBAdapter.checkString(
    			DatabaseConnector.getSQLValue(
    					String.format(
   		"select \n"+
    		"  mn.`NAME` \n"+
    		"from measure m \n"+
    		"inner join measure_name mn on (mn.`ID` = m.`MEASURE_NAME_ID`) \n"+
    		"where m.`ID` = %1$d", aMeasureID),
    		aConn
    		)
    	);
    }
    	
}
