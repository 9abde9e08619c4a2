/*
 * Holds one in-memory set of program-wide settings: pricing overrates and discounts, company,
 * pharmacy and bank details, document counters, report switches, promotion tallies and network
 * timeouts. Each setting is a private field with a plain getter and setter. The only constructor
 * takes a JDBC Connection, stores it, and passes the new object to GeneralOptionsController.load
 * before returning, so whatever that call assigns is in place when the caller first sees the
 * object. Fields that the call leaves alone keep their declared defaults: zero, false, the empty
 * string, or the moment of construction for each Date. No accessor validates, copies or writes
 * anything to the database, and a setter changes only this object.
 */
package dortetor.businessobjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import dortetor.controller.GeneralOptionsController;

/**
 * Instances are mutable and carry no locking, so one object shared by several threads needs
 * outside synchronization if any thread calls a setter while others read. Field names start with a
 * capital letter while the accessors follow the getX, isX and setX pattern, so a lookup by bean
 * property uses the accessor spelling, for example companyName rather than CompanyName.
 */
public class GeneralOptions {
    /**
     * Assigned once by the constructor and never replaced, since it has no setter; getConn hands
     * back that same object. Nothing in this class opens, commits or closes it, so its lifetime
     * stays with the code that created the options object.
     */
    private Connection conn = null;
    /**
     * Four direct-sale overrate values, one per letter group, held as separate doubles rather than
     * an array or map, so adding a group means a new field plus a new accessor pair. No sign or
     * range is checked: a negative rate, or one of 1000, is stored exactly as given.
     */
    private double OverrateGroupA = 0.0D;
    private double OverrateGroupB = 0.0D;
    private double OverrateGroupC = 0.0D;
    private double OverrateGroupD = 0.0D;
    /**
     * The NZOK-side counterparts of the four groups above. The two sets are independent fields, so
     * setting OverrateGroupA leaves OverrateNZOKGroupA untouched, and the reverse also holds.
     */
    private double OverrateNZOKGroupA = 0.0D;
    private double OverrateNZOKGroupB = 0.0D;
    private double OverrateNZOKGroupC = 0.0D;
    private double OverrateNZOKGroupD = 0.0D;
    /**
     * Selector kept as a bare int that defaults to 0. This class defines no constants or enum for
     * it and accepts any int, so the meaning of each code lives only where it is read. The same
     * holds for the other int selectors here, such as ADPriceSource,
     * PrescriptionQntDistributeType, NZOKReportType, SaleDiscountMethod, ProfitMethod,
     * ADNZOKPriceSource and PrescriptionCalcUnitSalePriceSource.
     */
    private int SalePriceCalcType = 0;
    /**
     * Stored as passed in, with no scaling: 5 and 0.05 are both kept unchanged, so whoever sets it
     * has to match the scale expected by the code that reads it.
     */
    private double SaleStandardDiscount = 0.0D;
    private int ADPriceSource = 0;
    /**
     * Text settings start as the empty string, not null, so reading one before anything assigns it
     * yields "" and String methods can be called on it. The setters do accept null, and a null
     * stored that way comes back from the getter as null.
     */
    private String AutomaticOrderAddress = "";
    /**
     * Kept as an ordinary String for the life of the object and returned unchanged by
     * getAutomaticOrderPassword to any caller holding this instance.
     */
    private String AutomaticOrderPassword = "";
    /**
     * Company and pharmacy identity values are free text with no format checks. Tax and
     * registration numbers are Strings rather than numbers, so a value such as "0123" keeps its
     * leading zero instead of becoming 123.
     */
    private String CompanyName = "";
    private String CompanyAddress = "";
    private String CompanyPhone = "";
    private String CompanyMOL = "";
    private String CompanyEmailAccount = "";
    private String CompanyManagerEGN = "";
    private String PharmacyNo = "";
    private String CompanyTaxNo = "";
    private String CompanyBulstat = "";
    /**
     * Domestic bank details. The IBAN set further down and the NZOK bank set are distinct fields,
     * so changing CompanyBankAccount does not change CompanyIBANBankAccount or
     * CompanyNZOKIBANBankAccount.
     */
    private String CompanyBankName = "";
    private String CompanyLicence = "";
    private String CompanyLicenceDrugs = "";
    private String CompanyBankMunicipality = "";
    private String CompanyBankAccount = "";
    private String CompanyBankBranch = "";
    private String CompanyBankCode = "";
    private String CompanyVATCode = "";
    private String CompanyVATAccount = "";
    /**
     * Kept apart from CompanyVATCode, CompanyVATAccount and CompanyVatID, and nothing here ties
     * them together. A true flag with an empty VAT ID, or a false flag with one filled in, are
     * both storable states.
     */
    private boolean CompanyIsTaxRegistered = false;
    private String CompanyManagerName = "";
    private String PharmacyName = "";
    private String PharmacyAddress = "";
    private int VersionMajor = 0;
    private int VersionMinor = 0;
    private int VersionRelease = 0;
    private int VersionBuild = 0;
    /**
     * Free text stored whole; no structure is parsed out of it here.
     */
    private String InventoryInfo = "";
    /**
     * Each Date default is created together with the object, so a date that is never assigned
     * reads as the construction instant, not null and not the epoch. A check such as "was this
     * updated today" would therefore succeed for a field that was never filled in.
     */
    private Date NZOKLastUpdateDrugs = new Date();
    private Date NZOKLastUpdateDisease = new Date();
    private Date NZOKLastUpdateDrugDisease = new Date();
    private Date NZOKLastUpdateDrugAge = new Date();
    private Date NZOKLastUpdateDrugPrescription = new Date();
    private Date NZOKLastUpdateStickers = new Date();
    /**
     * Start and end are two separate Date objects, made a moment apart in declaration order. No
     * setter checks that the start lies before the end, so an inverted period can be stored.
     */
    private Date NZOKVoidPeriodStart = new Date();
    private Date NZOKVoidPeriodEnd = new Date();
    private Date NZOKVoidNOIDate = new Date();
    private boolean RequirePrintTicket = false;
    /**
     * An int counter: its largest value is 2147483647, and adding 1 to that wraps to -2147483648
     * with no error. NextInvoiceNo below is a long, whose limit is 9223372036854775807.
     */
    private int NZOKNextExportNo = 0;
    /**
     * Holds only the stored number, and nothing in this class increments it. Code that uses a
     * number has to store the next one through setNextInvoiceNo. MustUpdateNextInvoiceNo is a
     * separate flag that this class never reads.
     */
    private long NextInvoiceNo = 0L;
    private boolean PrescriptionPriceFromDeliveries = false;
    private int PrescriptionQntDistributeType = 0;
    /**
     * Kept apart from SaleStandardDiscount, so prescription and direct-sale discounts can differ;
     * setting one leaves the other as it was.
     */
    private double PrescriptionStandardDiscount = 0.0D;
    private boolean IncludeDiscountsInNZOKReport = false;
    private boolean IssueInvoicesFromProgram = false;
    /**
     * An int code with default 0; nothing here maps it to a name or checks it against a list.
     */
    private int NetworkCode = 0;
    /**
     * The two Count and two Counter values, plus GiftPromotionLastDate, are independent fields.
     * This class never compares a counter with its count, increments it or resets it, so any such
     * rule lies outside this class.
     */
    private int GiftPromotionSaleCount = 0;
    private int GiftPromotionPrescriptionCount = 0;
    private int GiftPromotionPrescriptionCounter = 0;
    private int GiftPromotionSaleCounter = 0;
    private Date GiftPromotionLastDate = new Date();
    private boolean CheckDailyDoseInNZOKPrescriptions = false;
    private int NZOKReportType = 0;
    private int SaleDiscountMethod = 0;
    private int ProfitMethod = 0;
    /**
     * IBAN-style strings are stored exactly as given, including any spaces; the class neither
     * strips nor validates them.
     */
    private String CompanyIBANVatAccount = "";
    private String CompanyIBANBankCode = "";
    private String CompanyIBANBankAccount = "";
    private int ADNZOKPriceSource = 0;
    private String CompanyVatID = "";
    /**
     * Added amounts are kept as doubles, so a value such as 0.1 is held as the nearest binary
     * fraction: adding 0.1 ten times gives 0.9999999999999999, not 1.0. Any rounding to whole
     * cents has to happen where these values are used.
     */
    private double AdditionalPriceToDeliverySalePriceDirectSale = 0.0D;
    private double AdditionalPriceToDeliverySalePriceNZOK = 0.0D;
    private boolean UseSalePriceSourceForFreeHandDelivery = false;
    private boolean UseSalePriceSourceForNZOKHandDelivery = false;
    private String AutoRegistrationOrderAddress = "";
    /**
     * Three timeouts stored as plain ints with default 0. The unit is not fixed in this class and
     * no lower bound is enforced, so a negative number passes through the setter unchanged.
     */
    private int TCPExpiredPaymentsCheckServerReadTimeOut = 0;
    private int TCPExpiredPaymentsReportReadTimeOut = 0;
    private int TCPExpiredPaymentsConnectTimeOut = 0;
    private boolean AllowNZOKPosDiscountForSUPriceVat = false;
    private boolean NZOKInvoiceNoFormatted = false;
    private boolean MustUpdateNextInvoiceNo = false;
    private boolean MakeInventoryAutoBackup = false;
    /**
     * A switch and its value are stored as two fields. getSalesDisplayPeriodRestrictedUser returns
     * the number whether or not the switch is on, so a reader has to test
     * isUseSalesDisplayPeriodRestrictedUser itself. The value is a double, so a fractional period
     * such as 1.5 is kept.
     */
    private boolean UseSalesDisplayPeriodRestrictedUser = false;
    private double SalesDisplayPeriodRestrictedUser = 0.0D;
    private boolean AllowNZOKPosDiscountMarType = false;
    private boolean NZOKReportIsUnitSalePriceWithDiscount = false;
    private boolean LimitSalePriceToSupplierPriceInDirectSale = false;
    private boolean ResetDrugSaleDocNoCounterEveryYear = false;
    /**
     * A whole number of days, defaulting to 0; no upper limit or sign check is applied.
     */
    private int PatientProtocolDefaultPeriodInDays = 0;
    private boolean AllowNegativeDiscountInSaleDeliveries = false;
    /**
     * NZOKPrescriptionPeriod and the three 5A part periods are independent ints. They are not
     * summed, compared or checked against one another here. They are declared in A, C, B order,
     * and that order has no effect on the accessors.
     */
    private int NZOKPrescriptionPeriod = 0;
    private int NZOKPrescriptionPeriod5APartA = 0;
    private int NZOKPrescriptionPeriod5APartC = 0;
    private int NZOKPrescriptionPeriod5APartB = 0;
    /**
     * Separate from the NZOK periods above; changing any of them does not affect this one.
     */
    private int DrugPrescriptionPeriod = 0;
    /**
     * A fixed amount stored unscaled as a double with no sign check, so a negative bonus is
     * accepted.
     */
    private double NZOKBonusFixedAmount = 0.0D;
    private boolean UseNZOKReimbVatSumCalcType2 = false;
    /**
     * A cut-off date that defaults to the construction instant. Until another value is set, any
     * comparison against it uses the moment the object was built as the boundary.
     */
    private Date NZOKInactiveAfterPrescriptionDate = new Date();
    private boolean NZOKUseFinOt4et1And4EqualValues = false;
    private boolean NZOKIncludeFullyPaidToXMLGrandTotal = false;
    private boolean AllowToSaveDoctorWithNonExistingSpecialtyID = false;
    private boolean IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt = false;
    private int PrescriptionCalcUnitSalePriceSource = 0;
    /**
     * The LatName and CyrName switches are independent, so one, both or neither may be on.
     */
    private boolean UpdateArticleLatNameFromNZOKActualizationString = false;
    private boolean UpdateArticleCyrNameFromNZOKActualizationString = false;
    private boolean NZOKIgnoreZeroItemPeriod = false;
    /**
     * A period stored as an int with no unit fixed here, defaulting to 0.
     */
    private int ADParcelDateCheckPeriod = 0;
    private Date NZOKInactiveDrugDiseaseAfterPrescrDate = new Date();
    private String CompanyNZOKIBANBankCode = "";
    private String CompanyNZOKBankName = "";
    private String CompanyNZOKIBANBankAccount = "";
    private String CompanyNZOKBankBranch = "";
    private boolean DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest = false;
    /**
     * The auto-recalculation flag and the start date for generating report numbers are stored side
     * by side but never combined here. The date keeps the construction instant unless it is
     * assigned.
     */
    private boolean AutoRecalcNZOKNextReportNo = false;
    private Date NZOKReportNoGenStartDate = new Date();
    private String DefaultDispenserUIN = "";
    private boolean LetDefaultInvFoundQuantityBeZero = false;
    /**
     * The field is spelled with a lowercase k in NZOk, while its accessors use NZOK. Code that
     * reaches this setting by bean property therefore uses limitNZOKSalePriceToADelItemSalePrice,
     * and a search for the field name will not find the accessor names.
     */
    private boolean LimitNZOkSalePriceToADelItemSalePrice = false;

    /**
     * Like every getter in this class, it returns the field directly with no fallback or
     * conversion, so a group never assigned reads as 0.0.
     */
    public double getOverrateGroupA() {
        return this.OverrateGroupA;
    }

    /**
     * Like every setter in this class, it stores the argument without checks and writes nothing to
     * the database; the change lives only in this object.
     */
    public void setOverrateGroupA(double overrateGroupA) {
        this.OverrateGroupA = overrateGroupA;
    }

    public double getOverrateGroupB() {
        return this.OverrateGroupB;
    }

    public void setOverrateGroupB(double overrateGroupB) {
        this.OverrateGroupB = overrateGroupB;
    }

    public double getOverrateGroupC() {
        return this.OverrateGroupC;
    }

    public void setOverrateGroupC(double overrateGroupC) {
        this.OverrateGroupC = overrateGroupC;
    }

    public double getOverrateGroupD() {
        return this.OverrateGroupD;
    }

    public void setOverrateGroupD(double overrateGroupD) {
        this.OverrateGroupD = overrateGroupD;
    }

    public double getOverrateNZOKGroupA() {
        return this.OverrateNZOKGroupA;
    }

    public void setOverrateNZOKGroupA(double overrateNZOKGroupA) {
        this.OverrateNZOKGroupA = overrateNZOKGroupA;
    }

    public double getOverrateNZOKGroupB() {
        return this.OverrateNZOKGroupB;
    }

    public void setOverrateNZOKGroupB(double overrateNZOKGroupB) {
        this.OverrateNZOKGroupB = overrateNZOKGroupB;
    }

    public double getOverrateNZOKGroupC() {
        return this.OverrateNZOKGroupC;
    }

    public void setOverrateNZOKGroupC(double overrateNZOKGroupC) {
        this.OverrateNZOKGroupC = overrateNZOKGroupC;
    }

    public double getOverrateNZOKGroupD() {
        return this.OverrateNZOKGroupD;
    }

    public void setOverrateNZOKGroupD(double overrateNZOKGroupD) {
        this.OverrateNZOKGroupD = overrateNZOKGroupD;
    }

    public int getSalePriceCalcType() {
        return this.SalePriceCalcType;
    }

    public void setSalePriceCalcType(int salePriceCalcType) {
        this.SalePriceCalcType = salePriceCalcType;
    }

    public double getSaleStandardDiscount() {
        return this.SaleStandardDiscount;
    }

    public void setSaleStandardDiscount(double saleStandardDiscount) {
        this.SaleStandardDiscount = saleStandardDiscount;
    }

    /**
     * Returns the raw selector code, so a caller that switches on it can receive any int the
     * setter was given, not only the codes it handles.
     */
    public int getADPriceSource() {
        return this.ADPriceSource;
    }

    public void setADPriceSource(int priceSource) {
        this.ADPriceSource = priceSource;
    }

    public String getAutomaticOrderAddress() {
        return this.AutomaticOrderAddress;
    }

    public void setAutomaticOrderAddress(String automaticOrderAddress) {
        this.AutomaticOrderAddress = automaticOrderAddress;
    }

    public String getAutomaticOrderPassword() {
        return this.AutomaticOrderPassword;
    }

    /**
     * Replaces the held text at once; no copy of the previous value is kept.
     */
    public void setAutomaticOrderPassword(String automaticOrderPassword) {
        this.AutomaticOrderPassword = automaticOrderPassword;
    }

    public String getCompanyName() {
        return this.CompanyName;
    }

    public void setCompanyName(String companyName) {
        this.CompanyName = companyName;
    }

    public String getCompanyAddress() {
        return this.CompanyAddress;
    }

    public void setCompanyAddress(String companyAddress) {
        this.CompanyAddress = companyAddress;
    }

    public String getCompanyPhone() {
        return this.CompanyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.CompanyPhone = companyPhone;
    }

    public String getCompanyMOL() {
        return this.CompanyMOL;
    }

    public void setCompanyMOL(String companyMOL) {
        this.CompanyMOL = companyMOL;
    }

    public String getCompanyEmailAccount() {
        return this.CompanyEmailAccount;
    }

    public void setCompanyEmailAccount(String companyEmailAccount) {
        this.CompanyEmailAccount = companyEmailAccount;
    }

    public String getCompanyManagerEGN() {
        return this.CompanyManagerEGN;
    }

    public void setCompanyManagerEGN(String companyManagerEGN) {
        this.CompanyManagerEGN = companyManagerEGN;
    }

    /**
     * Returns text, not a number, so code that needs it numerically has to parse it.
     * Integer.parseInt on a value such as "12a" throws NumberFormatException.
     */
    public String getPharmacyNo() {
        return this.PharmacyNo;
    }

    public void setPharmacyNo(String pharmacyNo) {
        this.PharmacyNo = pharmacyNo;
    }

    public String getCompanyTaxNo() {
        return this.CompanyTaxNo;
    }

    public void setCompanyTaxNo(String companyTaxNo) {
        this.CompanyTaxNo = companyTaxNo;
    }

    public String getCompanyBulstat() {
        return this.CompanyBulstat;
    }

    public void setCompanyBulstat(String companyBulstat) {
        this.CompanyBulstat = companyBulstat;
    }

    public String getCompanyBankName() {
        return this.CompanyBankName;
    }

    public void setCompanyBankName(String companyBankName) {
        this.CompanyBankName = companyBankName;
    }

    public String getCompanyLicence() {
        return this.CompanyLicence;
    }

    public void setCompanyLicence(String companyLicence) {
        this.CompanyLicence = companyLicence;
    }

    public String getCompanyLicenceDrugs() {
        return this.CompanyLicenceDrugs;
    }

    public void setCompanyLicenceDrugs(String companyLicenceDrugs) {
        this.CompanyLicenceDrugs = companyLicenceDrugs;
    }

    public String getCompanyBankMunicipality() {
        return this.CompanyBankMunicipality;
    }

    public void setCompanyBankMunicipality(String companyBankMunicipality) {
        this.CompanyBankMunicipality = companyBankMunicipality;
    }

    public String getCompanyBankAccount() {
        return this.CompanyBankAccount;
    }

    public void setCompanyBankAccount(String companyBankAccount) {
        this.CompanyBankAccount = companyBankAccount;
    }

    public String getCompanyBankBranch() {
        return this.CompanyBankBranch;
    }

    public void setCompanyBankBranch(String companyBankBranch) {
        this.CompanyBankBranch = companyBankBranch;
    }

    public String getCompanyBankCode() {
        return this.CompanyBankCode;
    }

    public void setCompanyBankCode(String companyBankCode) {
        this.CompanyBankCode = companyBankCode;
    }

    public String getCompanyVATCode() {
        return this.CompanyVATCode;
    }

    public void setCompanyVATCode(String companyVATCode) {
        this.CompanyVATCode = companyVATCode;
    }

    public String getCompanyVATAccount() {
        return this.CompanyVATAccount;
    }

    public void setCompanyVATAccount(String companyVATAccount) {
        this.CompanyVATAccount = companyVATAccount;
    }

    /**
     * Boolean settings use the is prefix, which makes this bean property companyIsTaxRegistered,
     * with the repeated Is kept.
     */
    public boolean isCompanyIsTaxRegistered() {
        return this.CompanyIsTaxRegistered;
    }

    public void setCompanyIsTaxRegistered(boolean companyIsTaxRegistered) {
        this.CompanyIsTaxRegistered = companyIsTaxRegistered;
    }

    public String getCompanyManagerName() {
        return this.CompanyManagerName;
    }

    public void setCompanyManagerName(String companyManagerName) {
        this.CompanyManagerName = companyManagerName;
    }

    public String getPharmacyName() {
        return this.PharmacyName;
    }

    public void setPharmacyName(String pharmacyName) {
        this.PharmacyName = pharmacyName;
    }

    public String getPharmacyAddress() {
        return this.PharmacyAddress;
    }

    public void setPharmacyAddress(String pharmacyAddress) {
        this.PharmacyAddress = pharmacyAddress;
    }

    /**
     * Returns one part only; all four version getters have to be read together to rebuild a full
     * version such as 3.1.0.42.
     */
    public int getVersionMajor() {
        return this.VersionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.VersionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return this.VersionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.VersionMinor = versionMinor;
    }

    public int getVersionRelease() {
        return this.VersionRelease;
    }

    public void setVersionRelease(int versionRelease) {
        this.VersionRelease = versionRelease;
    }

    public int getVersionBuild() {
        return this.VersionBuild;
    }

    public void setVersionBuild(int versionBuild) {
        this.VersionBuild = versionBuild;
    }

    public String getInventoryInfo() {
        return this.InventoryInfo;
    }

    public void setInventoryInfo(String inventoryInfo) {
        this.InventoryInfo = inventoryInfo;
    }

    /**
     * Returns the held Date itself rather than a copy. Because java.util.Date is mutable, a caller
     * that calls setTime on the result changes this setting too. The same holds for every Date
     * getter in this class.
     */
    public Date getNZOKLastUpdateDrugs() {
        return this.NZOKLastUpdateDrugs;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that object show through here. Null
     * is accepted and then comes back from the getter as null.
     */
    public void setNZOKLastUpdateDrugs(Date lastUpdateDrugs) {
        this.NZOKLastUpdateDrugs = lastUpdateDrugs;
    }

    public Date getNZOKLastUpdateDisease() {
        return this.NZOKLastUpdateDisease;
    }

    public void setNZOKLastUpdateDisease(Date lastUpdateDisease) {
        this.NZOKLastUpdateDisease = lastUpdateDisease;
    }

    public Date getNZOKLastUpdateDrugDisease() {
        return this.NZOKLastUpdateDrugDisease;
    }

    public void setNZOKLastUpdateDrugDisease(Date lastUpdateDrugDisease) {
        this.NZOKLastUpdateDrugDisease = lastUpdateDrugDisease;
    }

    public Date getNZOKLastUpdateDrugAge() {
        return this.NZOKLastUpdateDrugAge;
    }

    public void setNZOKLastUpdateDrugAge(Date lastUpdateDrugAge) {
        this.NZOKLastUpdateDrugAge = lastUpdateDrugAge;
    }

    public Date getNZOKLastUpdateDrugPrescription() {
        return this.NZOKLastUpdateDrugPrescription;
    }

    public void setNZOKLastUpdateDrugPrescription(Date lastUpdateDrugPrescription) {
        this.NZOKLastUpdateDrugPrescription = lastUpdateDrugPrescription;
    }

    public Date getNZOKLastUpdateStickers() {
        return this.NZOKLastUpdateStickers;
    }

    public void setNZOKLastUpdateStickers(Date lastUpdateStickers) {
        this.NZOKLastUpdateStickers = lastUpdateStickers;
    }

    public Date getNZOKVoidPeriodStart() {
        return this.NZOKVoidPeriodStart;
    }

    public void setNZOKVoidPeriodStart(Date voidPeriodStart) {
        this.NZOKVoidPeriodStart = voidPeriodStart;
    }

    public Date getNZOKVoidPeriodEnd() {
        return this.NZOKVoidPeriodEnd;
    }

    public void setNZOKVoidPeriodEnd(Date voidPeriodEnd) {
        this.NZOKVoidPeriodEnd = voidPeriodEnd;
    }

    public Date getNZOKVoidNOIDate() {
        return this.NZOKVoidNOIDate;
    }

    public void setNZOKVoidNOIDate(Date voidNOIDate) {
        this.NZOKVoidNOIDate = voidNOIDate;
    }

    public boolean isRequirePrintTicket() {
        return this.RequirePrintTicket;
    }

    public void setRequirePrintTicket(boolean requirePrintTicket) {
        this.RequirePrintTicket = requirePrintTicket;
    }

    public int getNZOKNextExportNo() {
        return this.NZOKNextExportNo;
    }

    /**
     * Accepts any int, including 0 and negatives. A caller that computes the next number as the
     * current one plus one gets the int wrap described at the field once the maximum is reached.
     */
    public void setNZOKNextExportNo(int nextExportNo) {
        this.NZOKNextExportNo = nextExportNo;
    }

    public long getNextInvoiceNo() {
        return this.NextInvoiceNo;
    }

    /**
     * Does not require the new number to be larger than the current one, so a lower value set here
     * moves the sequence backwards.
     */
    public void setNextInvoiceNo(long nextInvoiceNo) {
        this.NextInvoiceNo = nextInvoiceNo;
    }

    public boolean isPrescriptionPriceFromDeliveries() {
        return this.PrescriptionPriceFromDeliveries;
    }

    public void setPrescriptionPriceFromDeliveries(boolean prescriptionPriceFromDeliveries) {
        this.PrescriptionPriceFromDeliveries = prescriptionPriceFromDeliveries;
    }

    public int getPrescriptionQntDistributeType() {
        return this.PrescriptionQntDistributeType;
    }

    public void setPrescriptionQntDistributeType(int prescriptionQntDistributeType) {
        this.PrescriptionQntDistributeType = prescriptionQntDistributeType;
    }

    public double getPrescriptionStandardDiscount() {
        return this.PrescriptionStandardDiscount;
    }

    public void setPrescriptionStandardDiscount(double prescriptionStandardDiscount) {
        this.PrescriptionStandardDiscount = prescriptionStandardDiscount;
    }

    public boolean isIncludeDiscountsInNZOKReport() {
        return this.IncludeDiscountsInNZOKReport;
    }

    public void setIncludeDiscountsInNZOKReport(boolean includeDiscountsInNZOKReport) {
        this.IncludeDiscountsInNZOKReport = includeDiscountsInNZOKReport;
    }

    public boolean isIssueInvoicesFromProgram() {
        return this.IssueInvoicesFromProgram;
    }

    public void setIssueInvoicesFromProgram(boolean issueInvoicesFromProgram) {
        this.IssueInvoicesFromProgram = issueInvoicesFromProgram;
    }

    public int getNetworkCode() {
        return this.NetworkCode;
    }

    public void setNetworkCode(int networkCode) {
        this.NetworkCode = networkCode;
    }

    public int getGiftPromotionSaleCount() {
        return this.GiftPromotionSaleCount;
    }

    /**
     * Changing the Count does not touch GiftPromotionSaleCounter, so a counter already above a
     * newly lowered count stays above it.
     */
    public void setGiftPromotionSaleCount(int giftPromotionSaleCount) {
        this.GiftPromotionSaleCount = giftPromotionSaleCount;
    }

    public int getGiftPromotionPrescriptionCount() {
        return this.GiftPromotionPrescriptionCount;
    }

    public void setGiftPromotionPrescriptionCount(int giftPromotionPrescriptionCount) {
        this.GiftPromotionPrescriptionCount = giftPromotionPrescriptionCount;
    }

    public int getGiftPromotionPrescriptionCounter() {
        return this.GiftPromotionPrescriptionCounter;
    }

    public void setGiftPromotionPrescriptionCounter(int giftPromotionPrescriptionCounter) {
        this.GiftPromotionPrescriptionCounter = giftPromotionPrescriptionCounter;
    }

    public int getGiftPromotionSaleCounter() {
        return this.GiftPromotionSaleCounter;
    }

    public void setGiftPromotionSaleCounter(int giftPromotionSaleCounter) {
        this.GiftPromotionSaleCounter = giftPromotionSaleCounter;
    }

    public Date getGiftPromotionLastDate() {
        return this.GiftPromotionLastDate;
    }

    public void setGiftPromotionLastDate(Date giftPromotionLastDate) {
        this.GiftPromotionLastDate = giftPromotionLastDate;
    }

    public boolean isCheckDailyDoseInNZOKPrescriptions() {
        return this.CheckDailyDoseInNZOKPrescriptions;
    }

    public void setCheckDailyDoseInNZOKPrescriptions(boolean checkDailyDoseInNZOKPrescriptions) {
        this.CheckDailyDoseInNZOKPrescriptions = checkDailyDoseInNZOKPrescriptions;
    }

    public int getNZOKReportType() {
        return this.NZOKReportType;
    }

    public void setNZOKReportType(int reportType) {
        this.NZOKReportType = reportType;
    }

    public int getSaleDiscountMethod() {
        return this.SaleDiscountMethod;
    }

    public void setSaleDiscountMethod(int saleDiscountMethod) {
        this.SaleDiscountMethod = saleDiscountMethod;
    }

    public int getProfitMethod() {
        return this.ProfitMethod;
    }

    public void setProfitMethod(int profitMethod) {
        this.ProfitMethod = profitMethod;
    }

    public String getCompanyIBANVatAccount() {
        return this.CompanyIBANVatAccount;
    }

    public void setCompanyIBANVatAccount(String companyIBANVatAccount) {
        this.CompanyIBANVatAccount = companyIBANVatAccount;
    }

    public String getCompanyIBANBankCode() {
        return this.CompanyIBANBankCode;
    }

    public void setCompanyIBANBankCode(String companyIBANBankCode) {
        this.CompanyIBANBankCode = companyIBANBankCode;
    }

    public String getCompanyIBANBankAccount() {
        return this.CompanyIBANBankAccount;
    }

    public void setCompanyIBANBankAccount(String companyIBANBankAccount) {
        this.CompanyIBANBankAccount = companyIBANBankAccount;
    }

    public int getADNZOKPriceSource() {
        return this.ADNZOKPriceSource;
    }

    public void setADNZOKPriceSource(int priceSource) {
        this.ADNZOKPriceSource = priceSource;
    }

    public String getCompanyVatID() {
        return this.CompanyVatID;
    }

    public void setCompanyVatID(String companyVatID) {
        this.CompanyVatID = companyVatID;
    }

    public double getAdditionalPriceToDeliverySalePriceDirectSale() {
        return this.AdditionalPriceToDeliverySalePriceDirectSale;
    }

    public void setAdditionalPriceToDeliverySalePriceDirectSale(double additionalPriceToDeliverySalePriceDirectSale) {
        this.AdditionalPriceToDeliverySalePriceDirectSale = additionalPriceToDeliverySalePriceDirectSale;
    }

    public double getAdditionalPriceToDeliverySalePriceNZOK() {
        return this.AdditionalPriceToDeliverySalePriceNZOK;
    }

    public void setAdditionalPriceToDeliverySalePriceNZOK(double additionalPriceToDeliverySalePriceNZOK) {
        this.AdditionalPriceToDeliverySalePriceNZOK = additionalPriceToDeliverySalePriceNZOK;
    }

    public boolean isUseSalePriceSourceForFreeHandDelivery() {
        return this.UseSalePriceSourceForFreeHandDelivery;
    }

    public void setUseSalePriceSourceForFreeHandDelivery(boolean useSalePriceSourceForFreeHandDelivery) {
        this.UseSalePriceSourceForFreeHandDelivery = useSalePriceSourceForFreeHandDelivery;
    }

    public boolean isUseSalePriceSourceForNZOKHandDelivery() {
        return this.UseSalePriceSourceForNZOKHandDelivery;
    }

    public void setUseSalePriceSourceForNZOKHandDelivery(boolean useSalePriceSourceForNZOKHandDelivery) {
        this.UseSalePriceSourceForNZOKHandDelivery = useSalePriceSourceForNZOKHandDelivery;
    }

    public String getAutoRegistrationOrderAddress() {
        return this.AutoRegistrationOrderAddress;
    }

    public void setAutoRegistrationOrderAddress(String autoRegistrationOrderAddress) {
        this.AutoRegistrationOrderAddress = autoRegistrationOrderAddress;
    }

    /**
     * Returns 0 until something assigns a value; what 0 means depends on the code that applies the
     * timeout.
     */
    public int getTCPExpiredPaymentsCheckServerReadTimeOut() {
        return this.TCPExpiredPaymentsCheckServerReadTimeOut;
    }

    public void setTCPExpiredPaymentsCheckServerReadTimeOut(int expiredPaymentsCheckServerReadTimeOut) {
        this.TCPExpiredPaymentsCheckServerReadTimeOut = expiredPaymentsCheckServerReadTimeOut;
    }

    public int getTCPExpiredPaymentsReportReadTimeOut() {
        return this.TCPExpiredPaymentsReportReadTimeOut;
    }

    public void setTCPExpiredPaymentsReportReadTimeOut(int expiredPaymentsReportReadTimeOut) {
        this.TCPExpiredPaymentsReportReadTimeOut = expiredPaymentsReportReadTimeOut;
    }

    public int getTCPExpiredPaymentsConnectTimeOut() {
        return this.TCPExpiredPaymentsConnectTimeOut;
    }

    public void setTCPExpiredPaymentsConnectTimeOut(int expiredPaymentsConnectTimeOut) {
        this.TCPExpiredPaymentsConnectTimeOut = expiredPaymentsConnectTimeOut;
    }

    public boolean isAllowNZOKPosDiscountForSUPriceVat() {
        return this.AllowNZOKPosDiscountForSUPriceVat;
    }

    public void setAllowNZOKPosDiscountForSUPriceVat(boolean allowNZOKPosDiscountForSUPriceVat) {
        this.AllowNZOKPosDiscountForSUPriceVat = allowNZOKPosDiscountForSUPriceVat;
    }

    public boolean isNZOKInvoiceNoFormatted() {
        return this.NZOKInvoiceNoFormatted;
    }

    public void setNZOKInvoiceNoFormatted(boolean invoiceNoFormatted) {
        this.NZOKInvoiceNoFormatted = invoiceNoFormatted;
    }

    public boolean isMustUpdateNextInvoiceNo() {
        return this.MustUpdateNextInvoiceNo;
    }

    public void setMustUpdateNextInvoiceNo(boolean mustUpdateNextInvoiceNo) {
        this.MustUpdateNextInvoiceNo = mustUpdateNextInvoiceNo;
    }

    public boolean isMakeInventoryAutoBackup() {
        return this.MakeInventoryAutoBackup;
    }

    public void setMakeInventoryAutoBackup(boolean makeInventoryAutoBackup) {
        this.MakeInventoryAutoBackup = makeInventoryAutoBackup;
    }

    public boolean isUseSalesDisplayPeriodRestrictedUser() {
        return this.UseSalesDisplayPeriodRestrictedUser;
    }

    public void setUseSalesDisplayPeriodRestrictedUser(boolean useSalesDisplayPeriodRestrictedUser) {
        this.UseSalesDisplayPeriodRestrictedUser = useSalesDisplayPeriodRestrictedUser;
    }

    public double getSalesDisplayPeriodRestrictedUser() {
        return this.SalesDisplayPeriodRestrictedUser;
    }

    public void setSalesDisplayPeriodRestrictedUser(double salesDisplayPeriodRestrictedUser) {
        this.SalesDisplayPeriodRestrictedUser = salesDisplayPeriodRestrictedUser;
    }

    public boolean isAllowNZOKPosDiscountMarType() {
        return this.AllowNZOKPosDiscountMarType;
    }

    public void setAllowNZOKPosDiscountMarType(boolean allowNZOKPosDiscountMarType) {
        this.AllowNZOKPosDiscountMarType = allowNZOKPosDiscountMarType;
    }

    public boolean isNZOKReportIsUnitSalePriceWithDiscount() {
        return this.NZOKReportIsUnitSalePriceWithDiscount;
    }

    public void setNZOKReportIsUnitSalePriceWithDiscount(boolean reportIsUnitSalePriceWithDiscount) {
        this.NZOKReportIsUnitSalePriceWithDiscount = reportIsUnitSalePriceWithDiscount;
    }

    public boolean isLimitSalePriceToSupplierPriceInDirectSale() {
        return this.LimitSalePriceToSupplierPriceInDirectSale;
    }

    public void setLimitSalePriceToSupplierPriceInDirectSale(boolean limitSalePriceToSupplierPriceInDirectSale) {
        this.LimitSalePriceToSupplierPriceInDirectSale = limitSalePriceToSupplierPriceInDirectSale;
    }

    public boolean isResetDrugSaleDocNoCounterEveryYear() {
        return this.ResetDrugSaleDocNoCounterEveryYear;
    }

    public void setResetDrugSaleDocNoCounterEveryYear(boolean resetDrugSaleDocNoCounterEveryYear) {
        this.ResetDrugSaleDocNoCounterEveryYear = resetDrugSaleDocNoCounterEveryYear;
    }

    public int getPatientProtocolDefaultPeriodInDays() {
        return this.PatientProtocolDefaultPeriodInDays;
    }

    public void setPatientProtocolDefaultPeriodInDays(int patientProtocolDefaultPeriodInDays) {
        this.PatientProtocolDefaultPeriodInDays = patientProtocolDefaultPeriodInDays;
    }

    public boolean isAllowNegativeDiscountInSaleDeliveries() {
        return this.AllowNegativeDiscountInSaleDeliveries;
    }

    public void setAllowNegativeDiscountInSaleDeliveries(boolean allowNegativeDiscountInSaleDeliveries) {
        this.AllowNegativeDiscountInSaleDeliveries = allowNegativeDiscountInSaleDeliveries;
    }

    public int getNZOKPrescriptionPeriod() {
        return this.NZOKPrescriptionPeriod;
    }

    public void setNZOKPrescriptionPeriod(int prescriptionPeriod) {
        this.NZOKPrescriptionPeriod = prescriptionPeriod;
    }

    public int getNZOKPrescriptionPeriod5APartA() {
        return this.NZOKPrescriptionPeriod5APartA;
    }

    public void setNZOKPrescriptionPeriod5APartA(int prescriptionPeriod5APartA) {
        this.NZOKPrescriptionPeriod5APartA = prescriptionPeriod5APartA;
    }

    public int getNZOKPrescriptionPeriod5APartC() {
        return this.NZOKPrescriptionPeriod5APartC;
    }

    public void setNZOKPrescriptionPeriod5APartC(int prescriptionPeriod5APartC) {
        this.NZOKPrescriptionPeriod5APartC = prescriptionPeriod5APartC;
    }

    public int getNZOKPrescriptionPeriod5APartB() {
        return this.NZOKPrescriptionPeriod5APartB;
    }

    public void setNZOKPrescriptionPeriod5APartB(int prescriptionPeriod5APartB) {
        this.NZOKPrescriptionPeriod5APartB = prescriptionPeriod5APartB;
    }

    public int getDrugPrescriptionPeriod() {
        return this.DrugPrescriptionPeriod;
    }

    public void setDrugPrescriptionPeriod(int drugPrescriptionPeriod) {
        this.DrugPrescriptionPeriod = drugPrescriptionPeriod;
    }

    public double getNZOKBonusFixedAmount() {
        return this.NZOKBonusFixedAmount;
    }

    public void setNZOKBonusFixedAmount(double bonusFixedAmount) {
        this.NZOKBonusFixedAmount = bonusFixedAmount;
    }

    /**
     * A two-way switch only; unlike the int selectors, it cannot hold any other calculation type.
     */
    public boolean isUseNZOKReimbVatSumCalcType2() {
        return this.UseNZOKReimbVatSumCalcType2;
    }

    public void setUseNZOKReimbVatSumCalcType2(boolean useNZOKReimbVatSumCalcType2) {
        this.UseNZOKReimbVatSumCalcType2 = useNZOKReimbVatSumCalcType2;
    }

    public Date getNZOKInactiveAfterPrescriptionDate() {
        return this.NZOKInactiveAfterPrescriptionDate;
    }

    public void setNZOKInactiveAfterPrescriptionDate(Date inactiveAfterPrescriptionDate) {
        this.NZOKInactiveAfterPrescriptionDate = inactiveAfterPrescriptionDate;
    }

    public boolean isNZOKUseFinOt4et1And4EqualValues() {
        return this.NZOKUseFinOt4et1And4EqualValues;
    }

    public void setNZOKUseFinOt4et1And4EqualValues(boolean useFinOt4et1And4EqualValues) {
        this.NZOKUseFinOt4et1And4EqualValues = useFinOt4et1And4EqualValues;
    }

    public boolean isNZOKIncludeFullyPaidToXMLGrandTotal() {
        return this.NZOKIncludeFullyPaidToXMLGrandTotal;
    }

    public void setNZOKIncludeFullyPaidToXMLGrandTotal(boolean includeFullyPaidToXMLGrandTotal) {
        this.NZOKIncludeFullyPaidToXMLGrandTotal = includeFullyPaidToXMLGrandTotal;
    }

    public boolean isAllowToSaveDoctorWithNonExistingSpecialtyID() {
        return this.AllowToSaveDoctorWithNonExistingSpecialtyID;
    }

    public void setAllowToSaveDoctorWithNonExistingSpecialtyID(boolean allowToSaveDoctorWithNonExistingSpecialtyID) {
        this.AllowToSaveDoctorWithNonExistingSpecialtyID = allowToSaveDoctorWithNonExistingSpecialtyID;
    }

    public boolean isIncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt() {
        return this.IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt;
    }

    public void setIncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt(boolean includeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt) {
        this.IncludeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt = includeIsFullyPaidDrugsToTotalValueOfDrugsInSpecAndShowIt;
    }

    public int getPrescriptionCalcUnitSalePriceSource() {
        return this.PrescriptionCalcUnitSalePriceSource;
    }

    public void setPrescriptionCalcUnitSalePriceSource(int prescriptionCalcUnitSalePriceSource) {
        this.PrescriptionCalcUnitSalePriceSource = prescriptionCalcUnitSalePriceSource;
    }

    public boolean isUpdateArticleLatNameFromNZOKActualizationString() {
        return this.UpdateArticleLatNameFromNZOKActualizationString;
    }

    public void setUpdateArticleLatNameFromNZOKActualizationString(boolean updateArticleLatNameFromNZOKActualizationString) {
        this.UpdateArticleLatNameFromNZOKActualizationString = updateArticleLatNameFromNZOKActualizationString;
    }

    public boolean isUpdateArticleCyrNameFromNZOKActualizationString() {
        return this.UpdateArticleCyrNameFromNZOKActualizationString;
    }

    public void setUpdateArticleCyrNameFromNZOKActualizationString(boolean updateArticleCyrNameFromNZOKActualizationString) {
        this.UpdateArticleCyrNameFromNZOKActualizationString = updateArticleCyrNameFromNZOKActualizationString;
    }

    public boolean isNZOKIgnoreZeroItemPeriod() {
        return this.NZOKIgnoreZeroItemPeriod;
    }

    public void setNZOKIgnoreZeroItemPeriod(boolean ignoreZeroItemPeriod) {
        this.NZOKIgnoreZeroItemPeriod = ignoreZeroItemPeriod;
    }

    public int getADParcelDateCheckPeriod() {
        return this.ADParcelDateCheckPeriod;
    }

    public void setADParcelDateCheckPeriod(int parcelDateCheckPeriod) {
        this.ADParcelDateCheckPeriod = parcelDateCheckPeriod;
    }

    public Date getNZOKInactiveDrugDiseaseAfterPrescrDate() {
        return this.NZOKInactiveDrugDiseaseAfterPrescrDate;
    }

    public void setNZOKInactiveDrugDiseaseAfterPrescrDate(Date inactiveDrugDiseaseAfterPrescrDate) {
        this.NZOKInactiveDrugDiseaseAfterPrescrDate = inactiveDrugDiseaseAfterPrescrDate;
    }

    public String getCompanyNZOKIBANBankCode() {
        return this.CompanyNZOKIBANBankCode;
    }

    public void setCompanyNZOKIBANBankCode(String companyNZOKIBANBankCode) {
        this.CompanyNZOKIBANBankCode = companyNZOKIBANBankCode;
    }

    public String getCompanyNZOKBankName() {
        return this.CompanyNZOKBankName;
    }

    public void setCompanyNZOKBankName(String companyNZOKBankName) {
        this.CompanyNZOKBankName = companyNZOKBankName;
    }

    public String getCompanyNZOKIBANBankAccount() {
        return this.CompanyNZOKIBANBankAccount;
    }

    public void setCompanyNZOKIBANBankAccount(String companyNZOKIBANBankAccount) {
        this.CompanyNZOKIBANBankAccount = companyNZOKIBANBankAccount;
    }

    public String getCompanyNZOKBankBranch() {
        return this.CompanyNZOKBankBranch;
    }

    public void setCompanyNZOKBankBranch(String companyNZOKBankBranch) {
        this.CompanyNZOKBankBranch = companyNZOKBankBranch;
    }

    public boolean isDistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest() {
        return this.DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest;
    }

    public void setDistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest(boolean distributeNZOKQntFromParcelsWhichExpirationDateIsEarliest) {
        this.DistributeNZOKQntFromParcelsWhichExpirationDateIsEarliest = distributeNZOKQntFromParcelsWhichExpirationDateIsEarliest;
    }

    public boolean isAutoRecalcNZOKNextReportNo() {
        return this.AutoRecalcNZOKNextReportNo;
    }

    public void setAutoRecalcNZOKNextReportNo(boolean autoRecalcNZOKNextReportNo) {
        this.AutoRecalcNZOKNextReportNo = autoRecalcNZOKNextReportNo;
    }

    public Date getNZOKReportNoGenStartDate() {
        return this.NZOKReportNoGenStartDate;
    }

    /**
     * Stores the reference unchecked, so a date in the future is accepted like any other.
     */
    public void setNZOKReportNoGenStartDate(Date reportNoGenStartDate) {
        this.NZOKReportNoGenStartDate = reportNoGenStartDate;
    }

    public String getDefaultDispenserUIN() {
        return this.DefaultDispenserUIN;
    }

    public void setDefaultDispenserUIN(String defaultDispenserUIN) {
        this.DefaultDispenserUIN = defaultDispenserUIN;
    }

    public boolean isLetDefaultInvFoundQuantityBeZero() {
        return this.LetDefaultInvFoundQuantityBeZero;
    }

    public void setLetDefaultInvFoundQuantityBeZero(boolean letDefaultInvFoundQuantityBeZero) {
        this.LetDefaultInvFoundQuantityBeZero = letDefaultInvFoundQuantityBeZero;
    }

    /**
     * Reads the field spelled with a lowercase k, so renaming either the field or the accessors
     * has to keep this pairing.
     */
    public boolean isLimitNZOKSalePriceToADelItemSalePrice() {
        return this.LimitNZOkSalePriceToADelItemSalePrice;
    }

    public void setLimitNZOKSalePriceToADelItemSalePrice(boolean limitNZOkSalePriceToADelItemSalePrice) {
        this.LimitNZOkSalePriceToADelItemSalePrice = limitNZOkSalePriceToADelItemSalePrice;
    }

    /**
     * Returns the same Connection the constructor received. Closing it, or changing its
     * auto-commit mode, through this getter affects every other user of that connection.
     */
    public Connection getConn() {
        return this.conn;
    }

    /**
     * Declares both SQLException and the broader Exception. If either escapes from the load call,
     * the new object is never returned to the caller.
     */
    public GeneralOptions(Connection conn) throws SQLException, Exception {
        // Assigned before the load call, so anything load reaches through getConn sees the
        // caller's connection rather than null.
        this.conn = conn;
        // Passes the partly built object out of its constructor. At that point every field already
        // holds its declared default, because field initializers run before the constructor body.
        GeneralOptionsController.load(this);
    }
}
