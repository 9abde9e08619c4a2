/*
 * Fills a GeneralOptions object in two stages over the connection it already holds. load selects
 * the company_data row with pharm_id 0 and hands it to loadFromResultSet, which copies each column
 * into the matching setter. load then calls loadEnvVars, which reads named settings through
 * AxpCentralEnvVariables, each with a fallback default. The order is required: loadEnvVars uses
 * the company bank fields set from the row as defaults for the NZOK bank fields. The string
 * constants are the setting names read in loadEnvVars, and the numeric constants are their
 * defaults or selectable codes.
 */
package dortetor.controller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import dortetor.businessobjects.AxpCentralEnvVariables;
import dortetor.businessobjects.GeneralOptions;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.ObjectHTMLUtils;

/**
 * Holds only static members and no instance state, so every method works solely on the
 * GeneralOptions passed in and the connection that object returns from getConn.
 */
public class GeneralOptionsController
{

    /**
     * Each cAxp2 string is the exact name passed to an AxpCentralEnvVariables getter in
     * loadEnvVars. Changing a value changes which stored setting is read, and the matching default
     * then applies until a setting exists under the new name.
     */
    public static final String cAxp2AdditionalPriceToDeliverySalePriceDirectSale = "AdditionalPriceToDeliverySalePriceDirectSale";
    public static final String cAxp2AdditionalPriceToDeliverySalePriceNZOK = "AdditionalPriceToDeliverySalePriceNZOK";
    public static final String cAxp2UseSalePriceSourceForFreeHandDelivery = "UseSalePriceSourceForFreeHandDelivery";
    public static final String cAxp2UseSalePriceSourceForNZOKHandDelivery = "UseSalePriceSourceForNZOKHandDelivery";
    public static final String cAxp2AutoRegistrationOrderAddress = "AutoRegistrationOrderAddress";
    /**
     * Passed as the default argument to getStringVarValue for AutoRegistrationOrderAddress.
     */
    public static final String cAxp2AutoRegistrationOrderAddressDefaultValue = "203.0.113.10";
    public static final String cAxp2TCPExpiredPaymentsCheckServerReadTimeOut = "TCPExpiredPaymentsCheckServerReadTimeOut";
    public static final String cAxp2TCPExpiredPaymentsReportReadTimeOut = "TCPExpiredPaymentsReportReadTimeOut";
    public static final String cAxp2TCPExpiredPaymentsConnectTimeOut = "TCPExpiredPaymentsConnectTimeOut";
    public static final String cAxp2AllowNZOKPosDiscountForSUPriceVatVarName = "AllowNZOKPosDiscountForSUPriceVat";
    public static final String cAxp2AllowNZOKPosDiscountMarVarName = "AllowNZOKPosDiscountMar";
    public static final String cAxp2NZOKInvoiceNoFormatedVarName = "NZOKInvoiceNoFormated";
    public static final String cAxp2MakeInventoryAutoBackupVarName = "MakeInventoryAutoBackup";
    public static final String cAxp2NZOKReportIsUnitSalePriceWithDiscVarName = "NZOKReportIsUnitSalePriceWithDisc";
    public static final String cAxp2LimitSalePriceToSupplierPriceInDirectSale = "LimitSalePriceToSupplierPriceInDirectSale";
    public static final String cAxp2UseSalesDisplayPeriodRestrictedUser = "UseSalesDisplayPeriodRestrictedUser";
    /**
     * Held as a string rather than a boolean, and converted through DBAdapter.boolValue in
     * loadEnvVars before use as the default. Any replacement value must be in a form that method
     * accepts.
     */
    public static final String cAxp2UseSalesDisplayPeriodRestrictedUserDefaultValue = "F";
    public static final String cAxp2SalesDisplayPeriodRestrictedUser = "SalesDisplayPeriodRestrictedUser";
    public static final String cAxp2ResetDrugSaleDocNoCounterEveryYear = "ResetDrugSaleDocNoCounterEveryYear";
    public static final String cAxp2PatientProtocolDefaultPeriodInDays = "PatientProtocolDefaultPeriodInDays";
    public static final String cAxp2AllowNegativeDiscountInSaleDeliveries = "AllowNegativeDiscountInSaleDeliveries";
    public static final String cAxp2NZOKPrescriptionPeriod5APartAVarName = "NZOKPrescriptionPeriod5APartA";
    public static final String cAxp2NZOKPrescriptionPeriod5APartBVarName = "NZOKPrescriptionPeriod5APartB";
    public static final String cAxp2NZOKPrescriptionPeriod5APartCVarName = "NZOKPrescriptionPeriod5APartC";
    public static final String cAxp2DrugPrescriptionPeriodVarName = "DrugPrescriptionPeriod";
    public static final String cAxp2NZOKPrescriptionPeriodVarName = "NZOKPrescriptionPeriod";

    /**
     * Used as the default for the setting named by cAxp2NZOKPrescriptionPeriodVarName, not for any
     * 5A part. The 5A parts A, B and C default to 15, 45 and 75.
     */
    public static final int cAxp2NZOKPrescriptionPeriod5Default = 15;
    public static final int cAxp2NZOKPrescriptionPeriod5APartADefault = 15;
    public static final int cAxp2NZOKPrescriptionPeriod5APartBDefault = 45;
    public static final int cAxp2NZOKPrescriptionPeriod5APartCDefault = 75;
    public static final int cAxp2DrugPrescriptionPeriodDefault = 7;
    /**
     * Unlike most other setting names, this stored name itself begins with the Axp2 prefix.
     */
    public static final String cAxp2NZOKBonusFixedAmountVarName = "Axp2NZOKBonusFixedAmount";
    /**
     * Declared as a float but passed to getDoubleVarValue, so the default is widened to 1.0.
     */
    public static final float cAxp2NZOKBonusFixedAmountDefault = 1F;
    public static final String cAxp2NZOKLastUpdateDrugs = "NZOKLastUpdateDrugs";
    public static final String cAxp2NZOKLastUpdateDrugDisease = "NZOKLastUpdateDrugDisease";
    public static final String cAxp2NZOKLastUpdateDisease = "NZOKLastUpdateDisease";
    public static final String cAxp2NZOKVoidPeriodStart = "NZOKVoidPeriodStart";
    public static final String cAxp2NZOKVoidPeriodEnd = "NZOKVoidPeriodEnd";
    public static final String cAxp2NZOKVoidNOIDate = "NZOKVoidNOIDate";
    public static final String cAxp2NZOKLastUpdateDrugPrescription = "NZOKLastUpdateDrugPrescription";
    public static final String cAxp2NZOKLastUpdateDrugAge = "NZOKLastUpdateDrugAge";
    public static final String cAxp2NZOKLastUpdateStickers = "NZOKLastUpdateStickers";
    public static final String cAxp2UseNZOKReimbVatSumCalcType2 = "UseNZOKReimbVatSumCalcType2";
    public static final String cAxp2NZOKInactiveAfterPrescriptionDate = "NZOKInactiveAfterPrescriptionDate";
    public static final String cAxp2NZOKUseFinOt4et1And4EqualValues = "NZOKUseFinOt4et1And4EqualValues";
    public static final String cAxp2NZOKIncludeFullyPaidToXMLGrandTotal = "NZOKIncludeFullyPaidToXMLGrandTotal";
    public static final String cAxp2AllowToSaveDoctorWithNonExistingSpecialtyID = "AllowToSaveDoctorWithNonExistingSpecialtyID";
    public static final String cAxp2IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt = "IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt";
    public static final String cAxp2PrescriptionCalcUnitSalePriceSource = "PrescriptionCalcUnitSalePriceSource";
    /**
     * These codes, 0 to 3, are the possible values of PrescriptionCalcUnitSalePriceSource.
     * loadEnvVars defaults the setting to 2, the last-available-delivery-item code.
     */
    public static final int cPrescriptionCalcUnitSalePriceSourceStickers = 0;
    public static final int cPrescriptionCalcUnitSalePriceSourceUseLastDeliveryItemSalePrice = 1;
    public static final int cPrescriptionCalcUnitSalePriceSourceUseLastAvailableDeliveryItemSalePrice = 2;
    public static final int cPrescriptionCalcUnitSalePriceSourceUseFirstAvailableDeliveryItemSalePrice = 3;
    public static final String cAxp2UpdateArticleLatNameFromNZOKActualizationString = "UpdateArticleLatNameFromNZOKActualizationString";
    public static final String cAxp2UpdateArticleCyrNameFromNZOKActualizationString = "UpdateArticleCyrNameFromNZOKActualizationString";
    public static final String cAxp2NZOKIgnoreZeroItemPeriod = "NZOKIgnoreZeroItemPeriod";
    public static final String cAxp2ADParcelDateCheckPeriod = "ADParcelDateCheckPeriod";
    /**
     * Default of 180 for ADParcelDateCheckPeriod when that setting is not found.
     */
    public static final int cAxp2ADParcelDateCheckPeriodDefValue = 180;
    public static final String cAxp2NZOKInactiveDrugDiseaseAfterPrescrDate = "NZOKInactiveDrugDiseaseAfterPrescrDate";


    /**
     * Expects rs to be already positioned on a row, which load ensures by calling rs.next first.
     * Every column named here must exist in the result set, or the getter throws SQLException
     * partway through and leaves the object partly filled. Under standard JDBC, getInt, getLong
     * and getDouble return 0 for an SQL NULL, so a NULL numeric column becomes zero rather than an
     * error.
     */
    public static void loadFromResultSet(GeneralOptions aGenOptions, ResultSet rs) throws SQLException
    {

        // The four general overrate percentages, for groups A to D, come from separate columns.
        // The NZOK group values below follow the same pattern.
        aGenOptions.setOverrateGroupA(rs.getDouble("OVERRATE_GROUP_A"));
        aGenOptions.setOverrateGroupB(rs.getDouble("OVERRATE_GROUP_B"));
        aGenOptions.setOverrateGroupC(rs.getDouble("OVERRATE_GROUP_C"));
        aGenOptions.setOverrateGroupD(rs.getDouble("OVERRATE_GROUP_D"));

        aGenOptions.setOverrateNZOKGroupA(rs.getDouble("OVERRATE_NZOK_GROUP_A"));
        aGenOptions.setOverrateNZOKGroupB(rs.getDouble("OVERRATE_NZOK_GROUP_B"));
        aGenOptions.setOverrateNZOKGroupC(rs.getDouble("OVERRATE_NZOK_GROUP_C"));
        aGenOptions.setOverrateNZOKGroupD(rs.getDouble("OVERRATE_NZOK_GROUP_D"));

        // SALE_PRICE_CALC_TYPE is stored as an integer code and copied unchanged. Its meaning is
        // decided by the code that reads getSalePriceCalcType.
        aGenOptions.setSalePriceCalcType(rs.getInt("SALE_PRICE_CALC_TYPE"));
        aGenOptions.setSaleStandardDiscount(rs.getDouble("SALE_STANDARD_DISCOUNT"));

        //AD
        aGenOptions.setADPriceSource(rs.getInt("AD_PRICE_SOURCE"));
        // Separate price-source codes are kept for ordinary AD prices and for NZOK AD prices.
        aGenOptions.setADNZOKPriceSource(rs.getInt("AD_NZOK_PRICE_SOURCE"));

        aGenOptions.setProfitMethod(rs.getInt("PROFIT_METHOD"));

        // Text columns pass through DBAdapter.checkString before being stored, so the setters
        // receive that method's result rather than the raw getString value, which can be null.
        aGenOptions.setAutomaticOrderAddress(DBAdapter.checkString(rs.getString("AUTOMATIC_ORDER_ADDRESS")));
        aGenOptions.setAutomaticOrderPassword(DBAdapter.checkString(rs.getString("AUTOMATIC_ORDER_PASS")));

        aGenOptions.setInventoryInfo(DBAdapter.checkString(rs.getString("INVENTORY_INFO")));

        // Boolean flags are stored as text columns. Each one first passes through checkString and
        // then through DBAdapter.boolValue to become a boolean.
        aGenOptions.setRequirePrintTicket(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("PRINT_TICKET_REQUIRED"))));

        aGenOptions.setPrescriptionQntDistributeType(rs.getInt("PRESCR_QNT_DISTRIBUTE_TYPE"));
        aGenOptions.setPrescriptionPriceFromDeliveries(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("PRESCR_DEF_PRICE_FROM_DELS"))));
        aGenOptions.setPrescriptionStandardDiscount(rs.getDouble("PRESCR_STANDARD_DISCOUNT"));
        // NZOK_NEXT_EXPORT_NO is read as an int. The invoice counter further down uses getLong
        // instead.
        aGenOptions.setNZOKNextExportNo(rs.getInt("NZOK_NEXT_EXPORT_NO"));

        aGenOptions.setIncludeDiscountsInNZOKReport(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("NZOK_INCL_DISCOUNT_IN_REPORT"))));
        aGenOptions.setNZOKReportType(rs.getInt("NZOK_REPORT_TYPE"));
        aGenOptions.setSaleDiscountMethod(rs.getInt("SALE_DISCOUNT_METHOD"));

        // The network code comes from the COMPANY_BARCODE column, not from a column named after
        // it.
        aGenOptions.setNetworkCode(rs.getInt("COMPANY_BARCODE"));

        // Gift promotions keep a configured count and a running counter for both sales and
        // prescriptions, plus the date read below.
        aGenOptions.setGiftPromotionSaleCount(rs.getInt("GIFT_PROMOTION_SALE_COUNT"));
        aGenOptions.setGiftPromotionPrescriptionCount(rs.getInt("GIFT_PROMOTION_PRESCR_COUNT"));
        aGenOptions.setGiftPromotionSaleCounter(rs.getInt("GIFT_PROMOTION_SALE_COUNTER"));
        aGenOptions.setGiftPromotionPrescriptionCounter(rs.getInt("GIFT_PROMOTION_PRESCR_COUNTER"));
        // getDate returns a java.sql.Date, or null when the column is NULL. Unlike the text
        // columns, it is not passed through any check.
        aGenOptions.setGiftPromotionLastDate(rs.getDate("GIFT_PROMOTION_LAST_DATE"));

        aGenOptions.setIssueInvoicesFromProgram(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("ISSUE_INVOICES_FROM_PROGRAM"))));
        // NEXT_INVOICE_NO is read as a long. The flag cleared at the end of this method is reset
        // whenever this value is loaded.
        aGenOptions.setNextInvoiceNo(rs.getLong("NEXT_INVOICE_NO"));

        aGenOptions.setCheckDailyDoseInNZOKPrescriptions(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("CHECK_DAILY_DOSE"))));

        // The four version parts are read separately as major, minor, release and build.
        aGenOptions.setVersionMajor(rs.getInt("VER_MAJOR"));
        aGenOptions.setVersionMinor(rs.getInt("VER_MINOR"));
        aGenOptions.setVersionRelease(rs.getInt("VER_RELEASE"));
        aGenOptions.setVersionBuild(rs.getInt("VER_BUILD"));

        // From here on, company and pharmacy identity, tax and bank details are copied as checked
        // strings. Only IS_TAX_REGISTERED is converted to a boolean.
        aGenOptions.setPharmacyName(DBAdapter.checkString(rs.getString("PHARMACY_NAME")));
        aGenOptions.setPharmacyAddress(DBAdapter.checkString(rs.getString("PHARMACY_ADDRESS")));
        aGenOptions.setCompanyManagerName(DBAdapter.checkString(rs.getString("MANAGER_NAME")));
        aGenOptions.setCompanyName(DBAdapter.checkString(rs.getString("NAME")));
        aGenOptions.setCompanyAddress(DBAdapter.checkString(rs.getString("ADDRESS")));
        aGenOptions.setCompanyEmailAccount(DBAdapter.checkString(rs.getString("EMAIL_ACCOUNT")));
        aGenOptions.setCompanyPhone(DBAdapter.checkString(rs.getString("TEL")));
        aGenOptions.setCompanyMOL(DBAdapter.checkString(rs.getString("MOL")));
        aGenOptions.setCompanyManagerEGN(DBAdapter.checkString(rs.getString("MANAGER_EGN")));
        aGenOptions.setPharmacyNo(DBAdapter.checkString(rs.getString("PHARMACY_NO")));
        aGenOptions.setCompanyIsTaxRegistered(DBAdapter.boolValue(DBAdapter.checkString(rs.getString("IS_TAX_REGISTERED"))));
        aGenOptions.setCompanyTaxNo(DBAdapter.checkString(rs.getString("TAX_NO")));
        aGenOptions.setCompanyLicence(DBAdapter.checkString(rs.getString("LICENCE")));
        aGenOptions.setCompanyLicenceDrugs(DBAdapter.checkString(rs.getString("LICENCE_DRUGS")));
        aGenOptions.setCompanyBulstat(DBAdapter.checkString(rs.getString("BULSTAT")));
        aGenOptions.setCompanyBankName(DBAdapter.checkString(rs.getString("BANK_NAME")));
        aGenOptions.setCompanyBankMunicipality(DBAdapter.checkString(rs.getString("BANK_MUNICIPALITY")));
        aGenOptions.setCompanyBankBranch(DBAdapter.checkString(rs.getString("BANK_BRANCH")));
        // The plain bank fields set in this block are read back in loadEnvVars as defaults for the
        // NZOK bank name, branch, IBAN bank code and IBAN account.
        aGenOptions.setCompanyBankCode(DBAdapter.checkString(rs.getString("BANK_CODE")));
        aGenOptions.setCompanyBankAccount(DBAdapter.checkString(rs.getString("BANK_ACCOUNT")));
        aGenOptions.setCompanyVATCode(DBAdapter.checkString(rs.getString("VAT_CODE")));
        aGenOptions.setCompanyVATAccount(DBAdapter.checkString(rs.getString("VAT_ACCOUNT")));
        aGenOptions.setCompanyIBANBankCode(DBAdapter.checkString(rs.getString("IBAN_BANK_CODE")));
        aGenOptions.setCompanyIBANBankAccount(DBAdapter.checkString(rs.getString("IBAN_BANK_ACCOUNT")));
        aGenOptions.setCompanyIBANVatAccount(DBAdapter.checkString(rs.getString("IBAN_VAT_ACCOUNT")));
        aGenOptions.setCompanyVatID(DBAdapter.checkString(rs.getString("VAT_ID")));

        // Clears the must-update flag after every load, so a freshly loaded object never reports a
        // pending invoice-number update, whatever state it held before.
        aGenOptions.setMustUpdateNextInvoiceNo(false);
    }

    /**
     * Evaluated once when the class is initialised, from ObjectHTMLUtils.getNullDate. It serves as
     * the default for NZOKInactiveDrugDiseaseAfterPrescrDate.
     */
    public static final Date cNewNZOKDrugDiseaseFutureCheckDate = ObjectHTMLUtils.getNullDate();
    public static final String cAxp2CompanyNZOKBankName = "CompanyNZOKBankName";
    public static final String cAxp2CompanyNZOKBankBranch = "CompanyNZOKBankBranch";
    public static final String cAxp2CompanyNZOKIBANBankCode = "CompanyNZOKIBANBankCode";
    public static final String cAxp2CompanyNZOKIBANBankAccount = "CompanyNZOKIBANBankAccount";
    public static final String cAxp2DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest = "DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest";
    public static final String cAxp2DefaultDispenserUIN = "DefaultDispenserUIN";
    public static final String cAxp2LetDefaultInvFoundQuantityBeZero = "LetDefaultInvFoundQuantityBeZero";
    public static final String cAxp2AutoRecalcNZOKNextReportNo = "AutoRecalcNZOKNextReportNo";
    public static final String cAxp2NZOKReportNoGenStartDate = "NZOKReportNoGenStartDate";
    /**
     * Also evaluated once at class initialisation. It is the default for both
     * NZOKInactiveAfterPrescriptionDate and NZOKReportNoGenStartDate.
     */
    public static final Date cNewNZOKReportStartDate = ObjectHTMLUtils.getNullDate();
    /**
     * The stored name read through this constant is LimitSalePriceToADelItemSalePrice, which has
     * no NZOK in it.
     */
    public static final String cAxp2LimitNZOKSalePriceToADelItemSalePrice = "LimitSalePriceToADelItemSalePrice";

    /**
     * Creates a reader on the options' own connection and fills each setting with a typed getter,
     * the setting name and a default. Must run after loadFromResultSet, because the four NZOK bank
     * settings use company bank values already on aGenOptions as their defaults.
     */
    private static void loadEnvVars(GeneralOptions aGenOptions)
    {
        AxpCentralEnvVariables aEnvVars = new AxpCentralEnvVariables(aGenOptions.getConn());

        aGenOptions.setAdditionalPriceToDeliverySalePriceDirectSale(aEnvVars.getDoubleVarValue(cAxp2AdditionalPriceToDeliverySalePriceDirectSale, 0D));
        aGenOptions.setAdditionalPriceToDeliverySalePriceNZOK(aEnvVars.getDoubleVarValue(cAxp2AdditionalPriceToDeliverySalePriceNZOK, 0D));
        aGenOptions.setUseSalePriceSourceForFreeHandDelivery(aEnvVars.getBoolVarValue(cAxp2UseSalePriceSourceForFreeHandDelivery, false));
        aGenOptions.setUseSalePriceSourceForNZOKHandDelivery(aEnvVars.getBoolVarValue(cAxp2UseSalePriceSourceForNZOKHandDelivery, false));
        aGenOptions.setAutoRegistrationOrderAddress(aEnvVars.getStringVarValue(cAxp2AutoRegistrationOrderAddress, cAxp2AutoRegistrationOrderAddressDefaultValue));
        // Timeout defaults are computed as 10 * 1000 = 10000 for the check-server read and 60 *
        // 1000 = 60000 for the report read. The connect timeout on the line after also defaults to
        // 10000.
        aGenOptions.setTCPExpiredPaymentsCheckServerReadTimeOut(aEnvVars.getIntVarValue(cAxp2TCPExpiredPaymentsCheckServerReadTimeOut, 10 * 1000));
        aGenOptions.setTCPExpiredPaymentsReportReadTimeOut(aEnvVars.getIntVarValue(cAxp2TCPExpiredPaymentsReportReadTimeOut, 60 * 1000));
        aGenOptions.setTCPExpiredPaymentsConnectTimeOut(aEnvVars.getIntVarValue(cAxp2TCPExpiredPaymentsConnectTimeOut, 10 * 1000));
        aGenOptions.setAllowNZOKPosDiscountForSUPriceVat(aEnvVars.getBoolVarValue(cAxp2AllowNZOKPosDiscountForSUPriceVatVarName, false));
        aGenOptions.setAllowNZOKPosDiscountMarType(aEnvVars.getBoolVarValue(cAxp2AllowNZOKPosDiscountMarVarName, false));
        aGenOptions.setNZOKInvoiceNoFormatted(aEnvVars.getBoolVarValue(cAxp2NZOKInvoiceNoFormatedVarName, false));
        // MakeInventoryAutoBackup defaults to true, while most boolean settings here default to
        // false.
        aGenOptions.setMakeInventoryAutoBackup(aEnvVars.getBoolVarValue(cAxp2MakeInventoryAutoBackupVarName, true));
        aGenOptions.setNZOKReportIsUnitSalePriceWithDiscount(aEnvVars.getBoolVarValue(cAxp2NZOKReportIsUnitSalePriceWithDiscVarName, false));
        aGenOptions.setLimitSalePriceToSupplierPriceInDirectSale(aEnvVars.getBoolVarValue(cAxp2LimitSalePriceToSupplierPriceInDirectSale, false));

        // The default is DBAdapter.boolValue applied to the constant "F", not a literal boolean.
        aGenOptions.setUseSalesDisplayPeriodRestrictedUser(aEnvVars.getBoolVarValue(cAxp2UseSalesDisplayPeriodRestrictedUser, DBAdapter.boolValue(cAxp2UseSalesDisplayPeriodRestrictedUserDefaultValue)));
        // SalesDisplayPeriodRestrictedUser is read as a double, with a default of 2.0.
        aGenOptions.setSalesDisplayPeriodRestrictedUser(aEnvVars.getDoubleVarValue(cAxp2SalesDisplayPeriodRestrictedUser, 2D));

        aGenOptions.setResetDrugSaleDocNoCounterEveryYear(aEnvVars.getBoolVarValue(cAxp2ResetDrugSaleDocNoCounterEveryYear, false));
        // A default of 0 days applies when PatientProtocolDefaultPeriodInDays is not set.
        aGenOptions.setPatientProtocolDefaultPeriodInDays(aEnvVars.getIntVarValue(cAxp2PatientProtocolDefaultPeriodInDays, 0));
        aGenOptions.setAllowNegativeDiscountInSaleDeliveries(aEnvVars.getBoolVarValue(cAxp2AllowNegativeDiscountInSaleDeliveries, false));
        // NZOKPrescriptionPeriod falls back to cAxp2NZOKPrescriptionPeriod5Default, which is 15.
        // That equals the part A default but comes from a separate constant.
        aGenOptions.setNZOKPrescriptionPeriod(aEnvVars.getIntVarValue(cAxp2NZOKPrescriptionPeriodVarName, cAxp2NZOKPrescriptionPeriod5Default));
        aGenOptions.setNZOKPrescriptionPeriod5APartA(aEnvVars.getIntVarValue(cAxp2NZOKPrescriptionPeriod5APartAVarName, cAxp2NZOKPrescriptionPeriod5APartADefault));
        aGenOptions.setNZOKPrescriptionPeriod5APartB(aEnvVars.getIntVarValue(cAxp2NZOKPrescriptionPeriod5APartBVarName, cAxp2NZOKPrescriptionPeriod5APartBDefault));
        aGenOptions.setNZOKPrescriptionPeriod5APartC(aEnvVars.getIntVarValue(cAxp2NZOKPrescriptionPeriod5APartCVarName, cAxp2NZOKPrescriptionPeriod5APartCDefault));
        // DrugPrescriptionPeriod defaults to 7.
        aGenOptions.setDrugPrescriptionPeriod(aEnvVars.getIntVarValue(cAxp2DrugPrescriptionPeriodVarName, cAxp2DrugPrescriptionPeriodDefault));
        // The float constant 1F is widened, so the setting defaults to 1.0.
        aGenOptions.setNZOKBonusFixedAmount(aEnvVars.getDoubleVarValue(cAxp2NZOKBonusFixedAmountVarName, cAxp2NZOKBonusFixedAmountDefault));
        // Each last-update and void-period date calls getNullDate afresh for its default, instead
        // of using one of the static Date constants.
        aGenOptions.setNZOKLastUpdateDrugs(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateDrugs, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKLastUpdateDrugDisease(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateDrugDisease, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKLastUpdateDisease(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateDisease, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKVoidPeriodStart(aEnvVars.getDateVarValue(cAxp2NZOKVoidPeriodStart, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKVoidPeriodEnd(aEnvVars.getDateVarValue(cAxp2NZOKVoidPeriodEnd, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKVoidNOIDate(aEnvVars.getDateVarValue(cAxp2NZOKVoidNOIDate, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKLastUpdateDrugPrescription(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateDrugPrescription, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKLastUpdateDrugAge(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateDrugAge, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setNZOKLastUpdateStickers(aEnvVars.getDateVarValue(cAxp2NZOKLastUpdateStickers, ObjectHTMLUtils.getNullDate()));
        aGenOptions.setUseNZOKReimbVatSumCalcType2(aEnvVars.getBoolVarValue(cAxp2UseNZOKReimbVatSumCalcType2, false));
        // Defaults to cNewNZOKReportStartDate, the same fallback later used for
        // NZOKReportNoGenStartDate.
        aGenOptions.setNZOKInactiveAfterPrescriptionDate(aEnvVars.getDateVarValue(cAxp2NZOKInactiveAfterPrescriptionDate, cNewNZOKReportStartDate));
        // NZOKUseFinOt4et1And4EqualValues defaults to true.
        aGenOptions.setNZOKUseFinOt4et1And4EqualValues(aEnvVars.getBoolVarValue(cAxp2NZOKUseFinOt4et1And4EqualValues, true));
        aGenOptions.setNZOKIncludeFullyPaidToXMLGrandTotal(aEnvVars.getBoolVarValue(cAxp2NZOKIncludeFullyPaidToXMLGrandTotal, false));
        aGenOptions.setAllowToSaveDoctorWithNonExistingSpecialtyID(aEnvVars.getBoolVarValue(cAxp2AllowToSaveDoctorWithNonExistingSpecialtyID, false));
        aGenOptions.setIncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt(aEnvVars.getBoolVarValue(cAxp2IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt, false));
        // Defaults to code 2. For example, if the setting is missing,
        // getPrescriptionCalcUnitSalePriceSource returns 2, the last-available-delivery-item code,
        // rather than 0 for stickers.
        aGenOptions.setPrescriptionCalcUnitSalePriceSource(aEnvVars.getIntVarValue(cAxp2PrescriptionCalcUnitSalePriceSource, cPrescriptionCalcUnitSalePriceSourceUseLastAvailableDeliveryItemSalePrice));
        // The Latin-name update defaults to true and the Cyrillic-name update on the next line
        // defaults to false.
        aGenOptions.setUpdateArticleLatNameFromNZOKActualizationString(aEnvVars.getBoolVarValue(cAxp2UpdateArticleLatNameFromNZOKActualizationString, true));
        aGenOptions.setUpdateArticleCyrNameFromNZOKActualizationString(aEnvVars.getBoolVarValue(cAxp2UpdateArticleCyrNameFromNZOKActualizationString, false));
        aGenOptions.setNZOKIgnoreZeroItemPeriod(aEnvVars.getBoolVarValue(cAxp2NZOKIgnoreZeroItemPeriod, false));
        // Defaults to 180 through cAxp2ADParcelDateCheckPeriodDefValue.
        aGenOptions.setADParcelDateCheckPeriod(aEnvVars.getIntVarValue(cAxp2ADParcelDateCheckPeriod, cAxp2ADParcelDateCheckPeriodDefValue));

        // Falls back to cNewNZOKDrugDiseaseFutureCheckDate, the other class-level date constant.
        aGenOptions.setNZOKInactiveDrugDiseaseAfterPrescrDate(aEnvVars.getDateVarValue(cAxp2NZOKInactiveDrugDiseaseAfterPrescrDate, cNewNZOKDrugDiseaseFutureCheckDate));
        // The NZOK bank fields fall back to the company values loaded from the row. For example,
        // with no CompanyNZOKBankName setting, the NZOK bank name equals the BANK_NAME column
        // value.
        aGenOptions.setCompanyNZOKBankName(aEnvVars.getStringVarValue(cAxp2CompanyNZOKBankName, aGenOptions.getCompanyBankName()));
        aGenOptions.setCompanyNZOKBankBranch(aEnvVars.getStringVarValue(cAxp2CompanyNZOKBankBranch, aGenOptions.getCompanyBankBranch()));
        aGenOptions.setCompanyNZOKIBANBankCode(aEnvVars.getStringVarValue(cAxp2CompanyNZOKIBANBankCode, aGenOptions.getCompanyIBANBankCode()));
        aGenOptions.setCompanyNZOKIBANBankAccount(aEnvVars.getStringVarValue(cAxp2CompanyNZOKIBANBankAccount, aGenOptions.getCompanyIBANBankAccount()));
        aGenOptions.setDistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest(aEnvVars.getBoolVarValue(cAxp2DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest, false));
        // DefaultDispenserUIN defaults to an empty string rather than null.
        aGenOptions.setDefaultDispenserUIN(aEnvVars.getStringVarValue(cAxp2DefaultDispenserUIN, ""));
        aGenOptions.setLetDefaultInvFoundQuantityBeZero(aEnvVars.getBoolVarValue(cAxp2LetDefaultInvFoundQuantityBeZero, false));
        aGenOptions.setAutoRecalcNZOKNextReportNo(aEnvVars.getBoolVarValue(cAxp2AutoRecalcNZOKNextReportNo, false));
        // Defaults to cNewNZOKReportStartDate.
        aGenOptions.setNZOKReportNoGenStartDate(aEnvVars.getDateVarValue(cAxp2NZOKReportNoGenStartDate, cNewNZOKReportStartDate));
        aGenOptions.setLimitNZOKSalePriceToADelItemSalePrice(aEnvVars.getBoolVarValue(cAxp2LimitNZOKSalePriceToADelItemSalePrice, false));
    }

    /**
     * Loads the row values first and the named settings second. Exceptions from the query, from
     * loadFromResultSet or from loadEnvVars reach the caller, and values already set before a
     * failure stay on aGenOptions.
     */
    public static void load(GeneralOptions aGenOptions) throws SQLException, Exception
    {
        // Selects every column of the pharm_id 0 row. Only the first returned row is read, because
        // next is called once.
        ResultSet rs = DatabaseConnector.openSQL("select * from company_data where pharm_id = 0;", aGenOptions.getConn());
        if (rs.next())
        {
            loadFromResultSet(aGenOptions, rs);
        } else
        {
            // With no matching row, a plain Exception is thrown before loadEnvVars runs. None of
            // the named settings are loaded, and the object keeps whatever values it already had.
            throw new Exception("Грешка при четене на настройките!");
        }
        // Runs only after the row is copied, so the NZOK bank defaults see the company bank values
        // from company_data.
        loadEnvVars(aGenOptions);
    }
}
