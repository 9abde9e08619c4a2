/*
 * Holds one article record: identifiers, names, codes, prices, reserve limits and flags, plus a
 * list of Measure objects that belong to it. Nearly every setter compares the new value with the
 * stored one and returns early when they match, so the Modified flag rises only on a real change.
 * A subset of setters also raises GlobalPropertiesModified, which lets callers tell edits of those
 * fields apart from the rest. The constructor calls reset, so a new object and a reset one start
 * from the same defaults. assign copies another Article field by field, and the measure helpers
 * search, list and stamp the shared Measures list.
 */
package dortetor.businessobjects;

import java.math.BigDecimal;
import java.util.ArrayList;

import dortetor.myutils.MathUtils;

//**************************************************************
//
// Article >>>
//
//**************************************************************
public class Article 
{
	
//***********************************************************************************************
//
// ID
//
//**********************************************************************************************
	
	private int ID = -1;
	
//***********************************************************************************************
//
// AtomicMeasureID
//
//**********************************************************************************************
	
	private int AtomicMeasureID = -1;
	
//***********************************************************************************************
//
// AtomicMeasureFactor 
//
//**********************************************************************************************

	private int AtomicMeasureFactor = 0;
	
//***********************************************************************************************
//
// AtomicMeasureName
//
//**********************************************************************************************

	private String AtomicMeasureName = "";
	
//***********************************************************************************************
//
// PackMeasureID
//
//**********************************************************************************************
	
	private int PackMeasureID = -1;
	
//***********************************************************************************************
//
// GroupID
//
//**********************************************************************************************
	
	private int GroupID = 0;
	
//***********************************************************************************************
//
// ProducerID
//
//**********************************************************************************************
	
	private int ProducerID = 0;
	
//***********************************************************************************************
//
// SaleDefaultMeasureID
//
//**********************************************************************************************

	private int SaleDefaultMeasureID = -1;	

//***********************************************************************************************
//
// ShelfID
//
//**********************************************************************************************

	private int ShelfID = 1;

//***********************************************************************************************
//
// Name
//
//**********************************************************************************************

	private String Name = "";

//***********************************************************************************************
//
// CyrName
//
//**********************************************************************************************

	private String CyrName = "";

//***********************************************************************************************
//
// Generica
//
//**********************************************************************************************

	private String Generica="";

//***********************************************************************************************
//
// ATCCode
//
//**********************************************************************************************

	private String ATCCode="";

//***********************************************************************************************
//
// ActiveQuantity
//
//**********************************************************************************************

	private String ActiveQuantity="";

//***********************************************************************************************
//
// Description
//
//**********************************************************************************************

	private String Description="";
	
//***********************************************************************************************
//
// VAT
//
//**********************************************************************************************

	private double VAT = 20;

//***********************************************************************************************
//
// MaxOverrate 
//
//**********************************************************************************************
 
	private double MaxOverrate = 0;

//***********************************************************************************************
//
// BasePrice
//
//**********************************************************************************************

	private BigDecimal BasePrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// MinReserve
//
//**********************************************************************************************
	
	private int MinReserve = 1;
	
//***********************************************************************************************
//
// MaxReserve
//
//**********************************************************************************************
	
	private int MaxReserve = 1;

//***********************************************************************************************
//
// MinReserveMeasureID
//
//**********************************************************************************************
	
	private int MinReserveMeasureID = -1;
	
//***********************************************************************************************
//
// IsDrug
//
//**********************************************************************************************
	
	private boolean IsDrug = false;

//***********************************************************************************************
//
// DrugTypeID
//
//**********************************************************************************************
	
	private int DrugTypeID = 0;
	
//***********************************************************************************************
//
// IsMinistryPrice
//
//**********************************************************************************************

	private boolean IsMinistryPrice = false;

//***********************************************************************************************
//
// IsInventorised
//
//**********************************************************************************************

	private boolean IsInventorised = false;

//***********************************************************************************************
//
// Barcode1
//
//**********************************************************************************************
	
	private String  Barcode1 = "";
	
//***********************************************************************************************
//
// Barcode 2	
//
//**********************************************************************************************
	
	private String  Barcode2 = "";
	
//***********************************************************************************************
//
// PrintBarcode
//
//**********************************************************************************************

	private boolean PrintBarcode = false;
	
//***********************************************************************************************
//
// AutoDeliveryMeasureID
//
//**********************************************************************************************
	
	private int AutoDeliveryMeasureID = -1;

//***********************************************************************************************
//
// DefaultDiscount
//
//**********************************************************************************************

	private double DefaultDiscount = 0;
	
//***********************************************************************************************
//
// LastDeliveryItemSalePrice
//
//**********************************************************************************************

	private BigDecimal LastDeliveryItemSalePrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// DirectSaleMarge 
//
//**********************************************************************************************

	private double DirectSaleMarge = 0;

//***********************************************************************************************
//
// WithPrescriptionOnly 
//
//**********************************************************************************************

	private boolean WithPrescriptionOnly = false;

//***********************************************************************************************
//
// DefaultDirectSalePrice
//
//**********************************************************************************************

	private BigDecimal DefaultDirectSalePrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// DefaultNZOKSalePrice
//
//**********************************************************************************************

	private BigDecimal DefaultNZOKSalePrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// IsMedicine
//
//**********************************************************************************************

	private boolean IsMedicine = false;

//***********************************************************************************************
//
// DirectSaleMaxPrice
//
//**********************************************************************************************

	private BigDecimal DirectSaleMaxPrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// IsSalable 
//
//**********************************************************************************************

	private boolean IsSalable = true;

//***********************************************************************************************
//
// PrescriptionTypeID 
//
//**********************************************************************************************

	private int PrescriptionTypeID = 1;

//***********************************************************************************************
//
// NZOKCode
//
//**********************************************************************************************
	
	private String NZOKCode = "";

//***********************************************************************************************
//
// NZOKGroup
//
//**********************************************************************************************
	
	private int NZOKGroup = 0;

//***********************************************************************************************
//
// QuantityPerPack
//
//**********************************************************************************************
	
	private int QuantityPerPack = 1;

//***********************************************************************************************
//
// MaxPrice
//
//**********************************************************************************************
	
	private BigDecimal MaxPrice = new BigDecimal("0.00");

//***********************************************************************************************
//
// Reimbursement
//
//**********************************************************************************************
	
	private BigDecimal Reimbursement = new BigDecimal("0.00");

//***********************************************************************************************
//
// MaxPriceOld
//
//**********************************************************************************************
	
	private BigDecimal MaxPriceOld = new BigDecimal("0.00");

//***********************************************************************************************
//
// ReimbursementOld
//
//**********************************************************************************************
	
	private BigDecimal ReimbursementOld = new BigDecimal("0.00");

//***********************************************************************************************
//
// MinReserveNZOK
//
//**********************************************************************************************
	
	private int MinReserveNZOK = 1;

//***********************************************************************************************
//
// MaxReserveNZOK
//
//**********************************************************************************************
	
	private int MaxReserveNZOK = 1;
	
//***********************************************************************************************
//
// MinReserveNZOKMeasureID
//
//**********************************************************************************************
	
	private int MinReserveNZOKMeasureID = -1;
	
//***********************************************************************************************
//
// NZOKShelfID
//
//**********************************************************************************************
	
	private int NZOKShelfID = 1;

//***********************************************************************************************
//
// IsFree
//
//**********************************************************************************************
	
	private boolean IsFree	= false;
	
//***********************************************************************************************
//
// HasSticker
//
//**********************************************************************************************
	
	private boolean HasSticker = true;
	
//***********************************************************************************************
//
// IsDivisible
//
//**********************************************************************************************
	
	private boolean IsDivisible = false;
	
//***********************************************************************************************
//
// DayDoseAllowed
//
//**********************************************************************************************
	
	private double DayDoseAllowed = 0;
	
//***********************************************************************************************
//
// IsActive
//
//**********************************************************************************************
	
	private boolean IsActive = true;
	
//***********************************************************************************************
//
// IsStandalone
//
//**********************************************************************************************
	
	private boolean IsStandalone = false;
	
//***********************************************************************************************
//
// IsControlledDose
//
//**********************************************************************************************
	
	private boolean IsControlledDose = false;

//***********************************************************************************************
//
// MinAge
//
//**********************************************************************************************
	
	private double MinAge = 0;

//***********************************************************************************************
//
// MaxAge
//
//**********************************************************************************************
	
	private double MaxAge = 0;

//***********************************************************************************************
//
// DefaultDiscountNZOK	
//
//**********************************************************************************************
	
	private double DefaultDiscountNZOK = 0;

//***********************************************************************************************
//
// PrescriptionPeriod
//
//**********************************************************************************************
	
	private int PrescriptionPeriod = 0;

//***********************************************************************************************
//
// ProductGroupID
//
//**********************************************************************************************
	
	private int ProductGroupID = 1;

//***********************************************************************************************
//
// MedicalArticleTypeID	
//
//**********************************************************************************************
	
	private int MedicalArticleTypeID = 0;

//***********************************************************************************************
//
// IsFullyPaid
//
//**********************************************************************************************
	
	private boolean IsFullyPaid = false;

//***********************************************************************************************
//
// MeasureNameChangedInActualization
//
//**********************************************************************************************
	
	private boolean MeasureNameChangedInActualization = false; 
	
//***********************************************************************************************
//
// MeasuresModified
//
//**********************************************************************************************
	
	private boolean MeasuresModified = false; 

//***********************************************************************************************
//
// Editing
//
//**********************************************************************************************
	
	private boolean Editing = false; 

//***********************************************************************************************
//
// Modified
//
//**********************************************************************************************
	
	private boolean Modified = false; 
 
//***********************************************************************************************
//
// DeliveryPriceLimit
//
//**********************************************************************************************
	
	private String DeliveryPriceLimit = ""; 

//***********************************************************************************************
//
// SalePriceLimit
//
//**********************************************************************************************
	
	private String SalePriceLimit = ""; 

//***********************************************************************************************
//
// ExistArticleDeliveries
//
//**********************************************************************************************
	
	private boolean ExistArticleDeliveries = false; 

//***********************************************************************************************
//
// ActualizationMeasureName
//
//**********************************************************************************************
	
	private String ActualizationMeasureName = ""; 

//***********************************************************************************************
//
// ActualizationProducerName
//
//**********************************************************************************************
	
	private String ActualizationProducerName = "";
	
//***********************************************************************************************
//
// GlobalPropertiesModified
//
//**********************************************************************************************
	private boolean GlobalPropertiesModified = false;
	
	/**
	 * Second dirty flag, raised together with Modified only by the setters that write GroupID,
	 * ProducerID, the names, codes, descriptive texts, VAT, the main prices and reimbursements,
	 * and most boolean product flags. Setters for measure IDs, shelves, reserves, discounts and
	 * the sale-price defaults raise Modified only, so this flag can be false while Modified is
	 * true.
	 */
	public boolean isGlobalPropertiesModified() {
		return this.GlobalPropertiesModified;
	}
	/**
	 * Writes the flag unconditionally and leaves Modified untouched, so clearing it after saving
	 * the global part does not hide other pending edits.
	 */
	public void setGlobalPropertiesModified(boolean globalPropertiesModified) {
		this.GlobalPropertiesModified = globalPropertiesModified;
	}
	
	/**
	 * Created once per object; reset and assign clear and refill this same list rather than
	 * replacing it, so a reference obtained earlier from getMeasures keeps pointing at the current
	 * contents.
	 */
	private ArrayList<Measure> Measures = new ArrayList<Measure>();
	/**
	 * Returns the live list, not a copy: adding or removing Measures through it changes this
	 * Article directly but raises neither Modified nor MeasuresModified, so a caller that edits
	 * the list has to set those flags itself.
	 */
	public ArrayList<Measure> getMeasures() {
		return this.Measures;
	}
	
	public int getID() {
		return this.ID;
	}
	/**
	 * Unlike the other setters this one has no equality check and never raises Modified, so
	 * assigning the key after an insert does not mark the record dirty; setting -1 makes isNew
	 * report true again.
	 */
	public void setID(int id) {
		this.ID = id;
	}
	
	public int getAtomicMeasureID() {
		return this.AtomicMeasureID;
	}
	/**
	 * Measure-related IDs count as local edits: a change raises Modified only, never
	 * GlobalPropertiesModified. Passing the current value, for example -1 on a fresh object,
	 * returns at once with both flags as they were.
	 */
	public void setAtomicMeasureID(int atomicMeasureID) {
		if(atomicMeasureID == AtomicMeasureID) {
			return;
		}
		this.AtomicMeasureID = atomicMeasureID;
		this.Modified = true;
	}
	
	public int getAtomicMeasureFactor() {
		return this.AtomicMeasureFactor;
	}
	/**
	 * The default factor is 0; setting 0 on a fresh object is a no-op, while any other int,
	 * negative ones included, is stored without range checks and marks the record modified.
	 */
	public void setAtomicMeasureFactor(int atomicMeasureFactor) {
		if(atomicMeasureFactor == AtomicMeasureFactor) {
			return;
		}
		this.AtomicMeasureFactor = atomicMeasureFactor;
		this.Modified = true;
	}
	
	public String getAtomicMeasureName() {
		return this.AtomicMeasureName;
	}
	public void setAtomicMeasureName(String atomicMeasureName) {
		// The only string setter that accepts null: the reference test catches null against null,
		// and the guarded equals avoids calling a method on null. Example: stored null, new "box"
		// gives false on both tests, so "box" is stored; stored "box", new null also gives false
		// on both, so null is stored and Modified rises.
		if(atomicMeasureName == AtomicMeasureName || (atomicMeasureName != null && atomicMeasureName.equals(AtomicMeasureName))) {
			return;
		}
		this.AtomicMeasureName = atomicMeasureName;
		this.Modified = true;
	}
	
	public int getPackMeasureID() {
		return this.PackMeasureID;
	}
	/**
	 * Stored as a plain ID; nothing here checks that a Measure with this ID exists in Measures. A
	 * change raises Modified only.
	 */
	public void setPackMeasureID(int packMeasureID) {
		if(packMeasureID == PackMeasureID) {
			return;
		}
		this.PackMeasureID = packMeasureID;
		this.Modified = true;
	}
	
	public int getGroupID() {
		return this.GroupID;
	}
	/**
	 * GroupID belongs to the global subset, so a real change raises both flags; an equal value
	 * leaves both untouched.
	 */
	public void setGroupID(int groupID) {
		if(groupID == GroupID) {
			return;
		}
		this.GroupID = groupID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getProducerID() {
		return this.ProducerID;
	}
	/**
	 * Same pattern as setGroupID: changes raise both Modified and GlobalPropertiesModified.
	 */
	public void setProducerID(int producerID) {
		if(producerID == ProducerID) {
			return;
		}
		this.ProducerID = producerID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getSaleDefaultMeasureID() {
		return this.SaleDefaultMeasureID;
	}
	/**
	 * Local field: a change raises Modified only; no check ties the ID to an entry of Measures.
	 */
	public void setSaleDefaultMeasureID(int saleDefaultMeasureID) {
		if(saleDefaultMeasureID == SaleDefaultMeasureID) {
			return;
		}
		this.SaleDefaultMeasureID = saleDefaultMeasureID;
		this.Modified = true;
	}
	
	public int getShelfID() {
		return this.ShelfID;
	}
	/**
	 * Default shelf is 1 both here and in reset; a change raises Modified only.
	 */
	public void setShelfID(int shelfID) {
		if(shelfID == ShelfID) {
			return;
		}
		this.ShelfID = shelfID;
		this.Modified = true;
	}
	
	public String getName() {
		return this.Name;
	}
	public void setName(String name) {
		// Calls equals on the argument, so passing null throws NullPointerException before any
		// field changes. The comparison is exact and case-sensitive: "Aspirin" against a stored
		// "ASPIRIN" counts as a change and raises both flags.
		if(name.equals(Name)) {
			return;
		}
		this.Name = name;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getCyrName() {
		return this.CyrName;
	}
	public void setCyrName(String cyrName) {
		// Same exact comparison as setName; a null argument throws before the field is touched,
		// and a real change raises both flags.
		if(cyrName.equals(CyrName)) {
			return;
		}
		this.CyrName = cyrName;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getGenerica() {
		return this.Generica;
	}
	public void setGenerica(String generica) {
		// Exact string comparison on the argument; a change raises Modified and
		// GlobalPropertiesModified.
		if(generica.equals(Generica)) {
			return;
		}
		this.Generica = generica;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getATCCode() {
		return this.ATCCode;
	}
	public void setATCCode(String code) {
		// Whitespace is significant: "A01 " and "A01" differ, so the trailing-space version would
		// be stored and both flags raised.
		if(code.equals(ATCCode)) {
			return;
		}
		this.ATCCode = code;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getActiveQuantity() {
		return this.ActiveQuantity;
	}
	public void setActiveQuantity(String activeQuantity) {
		// Held as free text rather than a number, so "10" and "10.0" are different values here and
		// switching between them marks the record changed.
		if(activeQuantity.equals(ActiveQuantity)) {
			return;
		}
		this.ActiveQuantity = activeQuantity;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getDescription() {
		return this.Description;
	}
	public void setDescription(String description) {
		// Exact comparison; setting the same text again keeps both flags as they were.
		if(description.equals(Description)) {
			return;
		}
		this.Description = description;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getVAT() {
		return this.VAT;
	}
	public void setVAT(double vat) {
		// Doubles are compared through MathUtils.equals rather than ==, so the equality rule for
		// rates lives in that helper. Default is 20; calling setVAT(20) on a fresh object returns
		// early, and any other accepted difference raises both flags.
		if(MathUtils.equals(vat, VAT)) {
			return;
		}
		this.VAT = vat;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getMaxOverrate() {
		return this.MaxOverrate;
	}
	public void setMaxOverrate(double maxOverrate) {
		// Same double comparison as VAT, but this field is local: a change raises Modified only.
		if(MathUtils.equals(maxOverrate,MaxOverrate)) {
			return;
		}
		this.MaxOverrate = maxOverrate;
		this.Modified = true;
	}
	
	public BigDecimal getBasePrice() {
		return this.BasePrice;
	}
	public void setBasePrice(BigDecimal basePrice) {
		// Uses compareTo, which ignores scale: with "0.00" stored, new BigDecimal("0") compares as
		// 0, so nothing is stored and the old scale stays. A null argument throws
		// NullPointerException. Real changes raise both flags.
		if(basePrice.compareTo(BasePrice) == 0) {
			return;
		}
		this.BasePrice = basePrice;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getMinReserve() {
		return this.MinReserve;
	}
	public void setMinReserve(int minReserve) {
		// Reserve bounds are independent ints; nothing keeps MinReserve at or below MaxReserve,
		// and a change raises Modified only.
		if(minReserve == MinReserve) {
			return;
		}
		this.MinReserve = minReserve;
		this.Modified = true;
	}
	
	public int getMaxReserve() {
		return this.MaxReserve;
	}
	public void setMaxReserve(int maxReserve) {
		// No cross-check against MinReserve; setting 0 here while MinReserve is 1 is accepted.
		if(maxReserve == MaxReserve) {
			return;
		}
		this.MaxReserve = maxReserve;
		this.Modified = true;
	}
	
	public int getMinReserveMeasureID() {
		return this.MinReserveMeasureID;
	}
	public void setMinReserveMeasureID(int minReserveMeasureID) {
		// Local field; a change raises Modified only.
		if(minReserveMeasureID == MinReserveMeasureID) {
			return;
		}
		this.MinReserveMeasureID = minReserveMeasureID;
		this.Modified = true;
	}
	
	public boolean isDrug() {
		return this.IsDrug;
	}
	public void setDrug(boolean isDrug) {
		// Boolean flags compare with ==, so only a true/false flip counts as a change; flipping
		// this one raises both flags.
		if(isDrug == IsDrug) {
			return;
		}
		this.IsDrug = isDrug;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getDrugTypeID() {
		return this.DrugTypeID;
	}
	public void setDrugTypeID(int drugTypeID) {
		// Global field: a different int raises both flags, with no range check on the type ID.
		if(drugTypeID == DrugTypeID) {
			return;
		}
		this.DrugTypeID = drugTypeID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isMinistryPrice() {
		return this.IsMinistryPrice;
	}
	public void setMinistryPrice(boolean isMinistryPrice) {
		// Part of the global subset; a flip raises both flags.
		if(isMinistryPrice == IsMinistryPrice) {
			return;
		}
		this.IsMinistryPrice = isMinistryPrice;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isInventorised() {
		return this.IsInventorised;
	}
	public void setInventorised(boolean isInventorised) {
		// Local flag: a flip raises Modified only.
		if(isInventorised == IsInventorised) {
			return;
		}
		this.IsInventorised = isInventorised;
		this.Modified = true;
	}
	
	public String getBarcode1() {
		return this.Barcode1;
	}
	public void setBarcode1(String barcode1) {
		// Calls equals on the argument, so null throws; the default is an empty string, and
		// changing from it to any non-empty code raises both flags.
		if(barcode1.equals(Barcode1)) {
			return;
		}
		this.Barcode1 = barcode1;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getBarcode2() {
		return this.Barcode2;
	}
	public void setBarcode2(String barcode2) {
		// Same rules as setBarcode1; both barcodes are independent and may hold equal values.
		if(barcode2.equals(Barcode2)) {
			return;
		}
		this.Barcode2 = barcode2;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isPrintBarcode() {
		return this.PrintBarcode;
	}
	public void setPrintBarcode(boolean printBarcode) {
		// Global flag; a flip raises both Modified and GlobalPropertiesModified.
		if(printBarcode == PrintBarcode) {
			return;
		}
		this.PrintBarcode = printBarcode;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getAutoDeliveryMeasureID() {
		return this.AutoDeliveryMeasureID;
	}
	public void setAutoDeliveryMeasureID(int autoDeliveryMeasureID) {
		// Local measure ID; a change raises Modified only.
		if(autoDeliveryMeasureID == AutoDeliveryMeasureID) {
			return;
		}
		this.AutoDeliveryMeasureID = autoDeliveryMeasureID;
		this.Modified = true;
	}
	
	public double getDefaultDiscount() {
		return this.DefaultDiscount;
	}
	public void setDefaultDiscount(double defaultDiscount) {
		// Discount held as a double and compared through MathUtils.equals; a change raises
		// Modified only, not the global flag.
		if(MathUtils.equals(defaultDiscount,DefaultDiscount)) {
			return;
		}
		this.DefaultDiscount = defaultDiscount;
		this.Modified = true;
	}
	
	public BigDecimal getLastDeliveryItemSalePrice() {
		return this.LastDeliveryItemSalePrice;
	}
	public void setLastDeliveryItemSalePrice(
			BigDecimal lastDeliveryItemSalePrice) 
	{
		// compareTo-based like the other price setters: "12.5" against a stored "12.50" is treated
		// as equal, so no change is recorded; null throws. Real changes raise Modified only.
		if(lastDeliveryItemSalePrice.compareTo(LastDeliveryItemSalePrice) == 0) {
			return;
		}
		this.LastDeliveryItemSalePrice = lastDeliveryItemSalePrice;
		this.Modified = true;
	}
	
	public double getDirectSaleMarge() {
		return this.DirectSaleMarge;
	}
	public void setDirectSaleMarge(double directSaleMarge) {
		// Unlike DefaultDiscount, this rate is in the global subset, so a change raises both
		// flags.
		if(MathUtils.equals(directSaleMarge, DirectSaleMarge)) {
			return;
		}
		this.DirectSaleMarge = directSaleMarge;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isWithPrescriptionOnly() {
		return this.WithPrescriptionOnly;
	}
	public void setWithPrescriptionOnly(boolean withPrescriptionOnly) {
		// Global flag; a flip raises both flags.
		if(withPrescriptionOnly == WithPrescriptionOnly) {
			return;
		}
		this.WithPrescriptionOnly = withPrescriptionOnly;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getDefaultDirectSalePrice() {
		return this.DefaultDirectSalePrice;
	}
	public void setDefaultDirectSalePrice(BigDecimal defaultDirectSalePrice) {
		// Sale-price default is local: a scale-insensitive change raises Modified only.
		if(defaultDirectSalePrice.compareTo(DefaultDirectSalePrice) == 0) {
			return;
		}
		this.DefaultDirectSalePrice = defaultDirectSalePrice;
		this.Modified = true;
	}
	
	public BigDecimal getDefaultNZOKSalePrice() {
		return this.DefaultNZOKSalePrice;
	}
	public void setDefaultNZOKSalePrice(BigDecimal defaultNZOKSalePrice) {
		// Same rules as setDefaultDirectSalePrice; null throws, equal value by compareTo returns
		// early.
		if(defaultNZOKSalePrice.compareTo(DefaultNZOKSalePrice) == 0) {
			return;
		}
		this.DefaultNZOKSalePrice = defaultNZOKSalePrice;
		this.Modified = true;
	}
	
	public boolean isMedicine() {
		return this.IsMedicine;
	}
	public void setMedicine(boolean isMedicine) {
		// Global flag, separate from IsDrug; both can be set independently.
		if(isMedicine == IsMedicine) {
			return;
		}
		this.IsMedicine = isMedicine;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getDirectSaleMaxPrice() {
		return this.DirectSaleMaxPrice;
	}
	public void setDirectSaleMaxPrice(BigDecimal directSaleMaxPrice) {
		// Local price: a change raises Modified only, with no comparison against MaxPrice or other
		// prices.
		if(directSaleMaxPrice.compareTo(DirectSaleMaxPrice) == 0) {
			return;
		}
		this.DirectSaleMaxPrice = directSaleMaxPrice;
		this.Modified = true;
	}
	
	public int getPrescriptionTypeID() {
		return this.PrescriptionTypeID;
	}
	public void setPrescriptionTypeID(int prescriptionTypeID) {
		// Default is 1 in both the field and reset; a change raises both flags.
		if(prescriptionTypeID == PrescriptionTypeID) {
			return;
		}
		this.PrescriptionTypeID = prescriptionTypeID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public String getNZOKCode() {
		return this.NZOKCode;
	}
	public void setNZOKCode(String code) {
		// Calls equals on the argument, so null throws. Because isNZOKArticle only tests for the
		// empty string, setting any non-empty code, even " ", turns that method's result to true.
		if(code.equals(NZOKCode)) {
			return;
		}
		this.NZOKCode = code;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getNZOKGroup() {
		return this.NZOKGroup;
	}
	public void setNZOKGroup(int group) {
		// Global int field; a change raises both flags.
		if(group == NZOKGroup) {
			return;
		}
		this.NZOKGroup = group;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getQuantityPerPack() {
		return this.QuantityPerPack;
	}
	public void setQuantityPerPack(int quantityPerPack) {
		// No lower bound is enforced: 0 or negative values are stored like any other change and
		// raise both flags.
		if(quantityPerPack == QuantityPerPack) {
			return;
		}
		this.QuantityPerPack = quantityPerPack;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getMaxPrice() {
		return this.MaxPrice;
	}
	public void setMaxPrice(BigDecimal maxPrice) {
		// compareTo-based; a change raises both flags. Nothing copies the previous value into
		// MaxPriceOld, so callers keep the old and new pairs in step themselves.
		if(maxPrice.compareTo(MaxPrice) == 0) {
			return;
		}
		this.MaxPrice = maxPrice;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getReimbursement() {
		return this.Reimbursement;
	}
	public void setReimbursement(BigDecimal reimbursement) {
		// Scale-insensitive comparison; a change raises both flags, with no check against
		// MaxPrice.
		if(reimbursement.compareTo(Reimbursement) == 0) {
			return;
		}
		this.Reimbursement = reimbursement;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getMaxPriceOld() {
		return this.MaxPriceOld;
	}
	public void setMaxPriceOld(BigDecimal maxPriceOld) {
		// Written independently of MaxPrice; a change raises both flags.
		if(maxPriceOld.compareTo(MaxPriceOld) == 0) {
			return;
		}
		this.MaxPriceOld = maxPriceOld;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public BigDecimal getReimbursementOld() {
		return this.ReimbursementOld;
	}
	public void setReimbursementOld(BigDecimal reimbursementOld) {
		// Same pattern as setReimbursement for the second value of the pair.
		if(reimbursementOld.compareTo(ReimbursementOld) == 0) {
			return;
		}
		this.ReimbursementOld = reimbursementOld;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getMinReserveNZOK() {
		return this.MinReserveNZOK;
	}
	public void setMinReserveNZOK(int minReserveNZOK) {
		// Local reserve bound, not cross-checked against MaxReserveNZOK; a change raises Modified
		// only.
		if(minReserveNZOK == MinReserveNZOK) {
			return;
		}
		this.MinReserveNZOK = minReserveNZOK;
		this.Modified = true;
	}
	
	public int getMaxReserveNZOK() {
		return this.MaxReserveNZOK;
	}
	public void setMaxReserveNZOK(int maxReserveNZOK) {
		// Local field; a change raises Modified only.
		if(maxReserveNZOK == MaxReserveNZOK) {
			return;
		}
		this.MaxReserveNZOK = maxReserveNZOK;
		this.Modified = true;
	}
	
	public int getMinReserveNZOKMeasureID() {
		return this.MinReserveNZOKMeasureID;
	}
	public void setMinReserveNZOKMeasureID(int minReserveNZOKMeasureID) {
		// Local measure ID; a change raises Modified only.
		if(minReserveNZOKMeasureID == MinReserveNZOKMeasureID) {
			return;
		}
		this.MinReserveNZOKMeasureID = minReserveNZOKMeasureID;
		this.Modified = true;
	}
	
	public int getNZOKShelfID() {
		return this.NZOKShelfID;
	}
	public void setNZOKShelfID(int shelfID) {
		// Separate shelf from ShelfID, with the same default of 1; a change raises Modified only.
		if(shelfID == NZOKShelfID) {
			return;
		}
		this.NZOKShelfID = shelfID;
		this.Modified = true;
	}
	
	public boolean isFree() {
		return this.IsFree;
	}
	public void setFree(boolean isFree) {
		// Global flag; a flip raises both flags.
		if(isFree == IsFree) {
			return;
		}
		this.IsFree = isFree;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isHasSticker() {
		return this.HasSticker;
	}
	public void setHasSticker(boolean hasSticker) {
		// Defaults to true here and in reset, so the first effective call on a fresh object is
		// setHasSticker(false).
		if(hasSticker == HasSticker) {
			return;
		}
		this.HasSticker = hasSticker;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isDivisible() {
		return this.IsDivisible;
	}
	public void setDivisible(boolean isDivisible) {
		// Global flag; a flip raises both flags.
		if(isDivisible == IsDivisible) {
			return;
		}
		this.IsDivisible = isDivisible;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getDayDoseAllowed() {
		return this.DayDoseAllowed;
	}
	public void setDayDoseAllowed(double dayDoseAllowed) {
		// Dose compared as a double through MathUtils.equals; a change raises both flags.
		if(MathUtils.equals(dayDoseAllowed, DayDoseAllowed)) {
			return;
		}
		this.DayDoseAllowed = dayDoseAllowed;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isActive() {
		return this.IsActive;
	}
	public void setActive(boolean isActive) {
		// Defaults to true; flipping it raises both flags.
		if(isActive == IsActive) {
			return;
		}
		this.IsActive = isActive;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isStandalone() {
		return this.IsStandalone;
	}
	public void setStandalone(boolean isStandalone) {
		// Global flag; a flip raises both flags.
		if(isStandalone == IsStandalone) {
			return;
		}
		this.IsStandalone = isStandalone;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isControlledDose() {
		return this.IsControlledDose;
	}
	public void setControlledDose(boolean isControlledDose) {
		// Global flag; a flip raises both flags.
		if(isControlledDose == IsControlledDose) {
			return;
		}
		this.IsControlledDose = isControlledDose;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getMinAge() {
		return this.MinAge;
	}
	public void setMinAge(double minAge) {
		// Ages are doubles with default 0; nothing keeps MinAge at or below MaxAge, and a change
		// raises both flags.
		if(MathUtils.equals(minAge, MinAge)) {
			return;
		}
		this.MinAge = minAge;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getMaxAge() {
		return this.MaxAge;
	}
	public void setMaxAge(double maxAge) {
		// Same double comparison as setMinAge, with no ordering check between the two.
		if(MathUtils.equals(maxAge,MaxAge)) {
			return;
		}
		this.MaxAge = maxAge;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public double getDefaultDiscountNZOK() {
		return this.DefaultDiscountNZOK; 
	}
	public void setDefaultDiscountNZOK(double defaultDiscountNZOK) {
		// Local discount, unlike DirectSaleMarge: a change raises Modified only.
		if(MathUtils.equals(defaultDiscountNZOK,DefaultDiscountNZOK)) {
			return;
		}
		this.DefaultDiscountNZOK = defaultDiscountNZOK;
		this.Modified = true;
	}
	
	public int getPrescriptionPeriod() {
		return this.PrescriptionPeriod;
	}
	public void setPrescriptionPeriod(int prescriptionPeriod) {
		// Global int; a change raises both flags.
		if(prescriptionPeriod == PrescriptionPeriod) {
			return;
		}
		this.PrescriptionPeriod = prescriptionPeriod;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isMeasureNameChangedInActualization() {
		return this.MeasureNameChangedInActualization;
	}
	public void setMeasureNameChangedInActualization(
			boolean measureNameChangedInActualization) 
	{
		// Bookkeeping flag that itself raises Modified on a flip, so setting or clearing it marks
		// the record dirty.
		if(measureNameChangedInActualization 
				==
		   this.MeasureNameChangedInActualization) 
		{
			return;
		}
		this.MeasureNameChangedInActualization = measureNameChangedInActualization;
		this.Modified = true;
	}
	
	public boolean isMeasuresModified() {
		return this.MeasuresModified;
	}
	public void setMeasuresModified(boolean measuresModified) {
		// Clearing this flag after saving measures also raises Modified, because any flip, true to
		// false included, sets Modified to true.
		if(measuresModified == MeasuresModified) {
			return;
		}
		this.MeasuresModified = measuresModified;
		this.Modified = true;
	}
	
	public boolean isEditing() {
		return this.Editing;
	}
	public void setEditing(boolean editing) {
		// Even the editing-state flag raises Modified when it flips, so entering or leaving edit
		// mode marks the record changed.
		if(editing == Editing) {
			return;
		}
		this.Editing = editing;
		this.Modified = true;
	}
	
	public boolean isModified() {
		return this.Modified;
	}
	public void setModified(boolean modified) {
		// Writes the flag directly with no comparison and without touching
		// GlobalPropertiesModified, which is how callers clear the dirty state after other setters
		// have raised it.
		this.Modified = modified;
	}
	
	public String getDeliveryPriceLimit() {
		return this.DeliveryPriceLimit;
	}
	public void setDeliveryPriceLimit(String deliveryPriceLimit) {
		// Limits are stored as strings, so "5" and "5.00" differ; null throws from the equals
		// call. A change raises Modified only.
		if(deliveryPriceLimit.equals(DeliveryPriceLimit)) {
			return;
		}
		this.DeliveryPriceLimit = deliveryPriceLimit;
		this.Modified = true;
	}
	
	public String getSalePriceLimit() {
		return this.SalePriceLimit;
	}
	public void setSalePriceLimit(String salePriceLimit) {
		// Same rules as setDeliveryPriceLimit.
		if(salePriceLimit.equals(SalePriceLimit)) {
			return;
		}
		this.SalePriceLimit = salePriceLimit;
		this.Modified = true;
	}
	
	public boolean isExistArticleDeliveries() {
		return this.ExistArticleDeliveries;
	}
	public void setExistArticleDeliveries(boolean existArticleDeliveries) {
		// Local flag; a flip raises Modified only.
		if(existArticleDeliveries == ExistArticleDeliveries) {
			return;
		}
		this.ExistArticleDeliveries = existArticleDeliveries;
		this.Modified = true;
	}
	
	public String getActualizationMeasureName() {
		return this.ActualizationMeasureName;
	}
	public void setActualizationMeasureName(String actualizationMeasureName) {
		// Calls equals on the argument, so null throws; a change raises Modified only.
		if(actualizationMeasureName.equals(ActualizationMeasureName)) {
			return;
		}
		this.ActualizationMeasureName = actualizationMeasureName;
		this.Modified = true;
	}
	
	public String getActualizationProducerName() {
		return this.ActualizationProducerName;
	}
	public void setActualizationProducerName(String actualizationProducerName) {
		// Same rules as setActualizationMeasureName.
		if(actualizationProducerName.equals(ActualizationProducerName)) {
			return;
		}
		this.ActualizationProducerName = actualizationProducerName;
		this.Modified = true;
	}
	
	public boolean isSalable() {
		return this.IsSalable;
	}
	public void setSalable(boolean isSalable) {
		// Defaults to true; flipping it raises both flags.
		if(isSalable == IsSalable) {
			return;
		}
		this.IsSalable = isSalable;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getProductGroupID() {
		return this.ProductGroupID;
	}
	public void setProductGroupID(int productGroupID) {
		// Default is 1 in the field and in reset; a change raises both flags.
		if(productGroupID == ProductGroupID) {
			return;
		}
		this.ProductGroupID = productGroupID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public int getMedicalArticleTypeID() {
		return this.MedicalArticleTypeID;
	}
	public void setMedicalArticleTypeID(int medicalArticleTypeID) {
		// Global int; a change raises both flags.
		if(medicalArticleTypeID == MedicalArticleTypeID) {
			return;
		}
		this.MedicalArticleTypeID = medicalArticleTypeID;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	public boolean isFullyPaid() {
		return this.IsFullyPaid;
	}
	public void setFullyPaid(boolean isFullyPaid) {
		// Global flag; a flip raises both flags.
		if(isFullyPaid == IsFullyPaid) {
			return;
		}
		this.IsFullyPaid = isFullyPaid;
		this.Modified = true;
		
		this.GlobalPropertiesModified = true;
	}
	
	
	
	
	// ****************************************************************************************
	// Article::assign >>>
	// ****************************************************************************************
	public void assign(Article aSrc) {
		
		// Writes fields directly instead of calling the setters, so no change detection runs and
		// the dirty flags end up copied from the source rather than computed from differences.
		this.ID = aSrc.ID;
		this.AtomicMeasureID = aSrc.AtomicMeasureID;
		this.AtomicMeasureFactor = aSrc.AtomicMeasureFactor;
		this.AtomicMeasureName = aSrc.AtomicMeasureName;
		this.PackMeasureID = aSrc.PackMeasureID;
		this.GroupID = aSrc.GroupID;
		this.ProducerID = aSrc.ProducerID;
		this.SaleDefaultMeasureID = aSrc.SaleDefaultMeasureID;
		this.ShelfID = aSrc.ShelfID;
		this.Name = aSrc.Name;
		this.CyrName = aSrc.CyrName;
		this.Generica = aSrc.Generica;
		this.ATCCode  = aSrc.ATCCode;
		this.ActiveQuantity = aSrc.ActiveQuantity;
		this.Description = aSrc.Description;
		this.VAT = aSrc.VAT;
		this.MaxOverrate = aSrc.MaxOverrate;
		// Price fields receive the source's BigDecimal references; BigDecimal is immutable, so
		// sharing the reference behaves like a copy.
		this.BasePrice = aSrc.BasePrice;
		this.MinReserve = aSrc.MinReserve;
		this.MaxReserve = aSrc.MaxReserve;
		this.MinReserveMeasureID = aSrc.MinReserveMeasureID;
		this.IsDrug = aSrc.IsDrug;
		this.DrugTypeID = aSrc.DrugTypeID;

		this.IsMinistryPrice = aSrc.IsMinistryPrice;
		this.IsInventorised = aSrc.IsInventorised;
		this.Barcode1 = aSrc.Barcode1;
		this.Barcode2 = aSrc.Barcode2;
		this.PrintBarcode = aSrc.PrintBarcode;
		this.AutoDeliveryMeasureID = aSrc.AutoDeliveryMeasureID;
		this.DefaultDiscount = aSrc.DefaultDiscount;
		this.LastDeliveryItemSalePrice = aSrc. LastDeliveryItemSalePrice;
		this.DirectSaleMarge = aSrc.DirectSaleMarge;
		this.WithPrescriptionOnly = aSrc.WithPrescriptionOnly;
		this.DefaultDirectSalePrice = aSrc.DefaultDirectSalePrice;
		this.DefaultNZOKSalePrice = aSrc.DefaultNZOKSalePrice;
		this.IsMedicine = aSrc.IsMedicine;
		this.DirectSaleMaxPrice = aSrc.DirectSaleMaxPrice;
		this.IsSalable = aSrc.IsSalable;
		this.PrescriptionTypeID = aSrc.PrescriptionTypeID;
		this.NZOKCode = aSrc.NZOKCode;
		this.NZOKGroup = aSrc.NZOKGroup;
		this.QuantityPerPack = aSrc.QuantityPerPack;
		this.MaxPrice = aSrc.MaxPrice;
		this.Reimbursement = aSrc.Reimbursement;
		this.MaxPriceOld = aSrc.MaxPriceOld;
		this.ReimbursementOld = aSrc.ReimbursementOld;
		this.MinReserveNZOK = aSrc.MinReserveNZOK;
		this.MaxReserveNZOK = aSrc.MaxReserveNZOK;
		this.MinReserveNZOKMeasureID = aSrc.MinReserveNZOKMeasureID;
		this.NZOKShelfID = aSrc.NZOKShelfID; 
		this.IsFree = aSrc.IsFree;
		this.HasSticker = aSrc.HasSticker;
		this.IsDivisible = aSrc.IsDivisible;
		this.DayDoseAllowed = aSrc.DayDoseAllowed;
		this.IsActive = aSrc.IsActive;
		this.IsStandalone = aSrc.IsStandalone;
		this.IsControlledDose = aSrc.IsControlledDose;
		this.MinAge = aSrc.MinAge;
		this.MaxAge = aSrc.MaxAge;
		this.DefaultDiscountNZOK = aSrc.DefaultDiscountNZOK;
		this.PrescriptionPeriod = aSrc.PrescriptionPeriod;
		this.ProductGroupID = aSrc.ProductGroupID;
		this.MedicalArticleTypeID = aSrc.MedicalArticleTypeID;
		this.IsFullyPaid = aSrc.IsFullyPaid;
		this.MeasureNameChangedInActualization = aSrc.MeasureNameChangedInActualization;
		this.MeasuresModified = aSrc.MeasuresModified;
		this.Editing = aSrc.Editing;
		// Copies the source's Modified state along with the data.
		this.Modified = aSrc.Modified;
		this.DeliveryPriceLimit = aSrc.DeliveryPriceLimit;
		this.SalePriceLimit = aSrc.SalePriceLimit;
		this.ExistArticleDeliveries = aSrc.ExistArticleDeliveries;
		this.ActualizationMeasureName = aSrc.ActualizationMeasureName;
		this.ActualizationProducerName = aSrc.ActualizationProducerName;
		
		// Clears and refills the existing list, keeping its identity. The Measure objects
		// themselves are added by reference, so both Articles then hold the same Measure instances
		// and an edit to one is seen through the other.
		this.Measures.clear();
		for(Measure aMeasure: aSrc.Measures) {
			this.Measures.add(aMeasure);
		}
		
		// Both dirty flags end as they were on the source, so the copy reports the same pending
		// edits.
		this.Modified = aSrc.Modified;
		this.GlobalPropertiesModified = aSrc.GlobalPropertiesModified;
		
	} // <<< End Of Article::assign
	
	
	
	
	// ****************************************************************************************
	// Article::reset
	// ****************************************************************************************
	public void reset() {
		
		// The values written here match the field initializers one by one; the constructor depends
		// on that, so a changed default has to be edited in both places.
		this.ID = -1;
		this.AtomicMeasureID = -1;
		this.AtomicMeasureFactor = 0;
		this.AtomicMeasureName = "";
		this.PackMeasureID = -1;
		this.GroupID = 0;
		this.ProducerID = 0;
		this.SaleDefaultMeasureID = -1;
		this.ShelfID = 1;
		this.Name = "";
		this.CyrName = "";
		this.Generica = "";
		this.ATCCode  = "";
		this.ActiveQuantity = "";
		this.Description = "";
		// VAT returns to 20 rather than 0, matching the initializer.
		this.VAT = 20;
		this.MaxOverrate = 0;
		// Each price gets a fresh "0.00" value with scale 2, as at construction.
		this.BasePrice = new BigDecimal("0.00");
		this.MinReserve = 1;
		this.MaxReserve = 1;
		this.MinReserveMeasureID = -1;
		this.IsDrug = false;
		this.DrugTypeID = 0;

		this.IsMinistryPrice = false;
		this.IsInventorised = false;
		this.Barcode1 = "";
		this.Barcode2 = "";
		this.PrintBarcode = false;
		this.AutoDeliveryMeasureID = -1;
		this.DefaultDiscount = 0;
		this.LastDeliveryItemSalePrice = new BigDecimal("0.00");
		this.DirectSaleMarge = 0;
		this.WithPrescriptionOnly = false;
		this.DefaultDirectSalePrice = new BigDecimal("0.00");
		this.DefaultNZOKSalePrice = new BigDecimal("0.00");
		this.IsMedicine = false;
		this.DirectSaleMaxPrice = new BigDecimal("0.00");
		this.IsSalable = true;
		this.PrescriptionTypeID = 1;
		this.NZOKCode = "";
		this.NZOKGroup = 0;
		this.QuantityPerPack = 1;
		this.MaxPrice = new BigDecimal("0.00");
		this.Reimbursement = new BigDecimal("0.00");
		this.MaxPriceOld = new BigDecimal("0.00");
		this.ReimbursementOld = new BigDecimal("0.00");
		this.MinReserveNZOK = 1;
		this.MaxReserveNZOK = 1;
		this.MinReserveNZOKMeasureID = -1;
		this.NZOKShelfID = 1; 
		this.IsFree = false;
		// HasSticker, IsActive and IsSalable go back to true; the other boolean flags go back to
		// false.
		this.HasSticker = true;
		this.IsDivisible = false;
		this.DayDoseAllowed = 0;
		this.IsActive = true; 
		this.IsStandalone = false;
		this.IsControlledDose = false;
		this.MinAge = 0;
		this.MaxAge = 0;
		this.DefaultDiscountNZOK = 0 ;
		this.PrescriptionPeriod = 0;
		this.ProductGroupID = 1;
		this.MedicalArticleTypeID = 0;

		this.IsFullyPaid = false;
		this.MeasureNameChangedInActualization = false;
		this.MeasuresModified = false;
		this.Editing = false;

		this.DeliveryPriceLimit = "";
		this.SalePriceLimit = ""; 
		this.ExistArticleDeliveries = false;
		this.ActualizationMeasureName = "";
		this.ActualizationProducerName = "";
		// The list is emptied in place, so anyone holding the list from getMeasures sees it become
		// empty.
		this.Measures.clear();

		// Clearing the flags last leaves the object reporting no changes, whatever they were
		// before reset was called.
		this.Modified = false;
		this.GlobalPropertiesModified = false;	
		
	} // <<< End Of Article::reset
	
	
	
	
	// ****************************************************************************************
	// Article::loadFromFile 
	// ****************************************************************************************
	public void loadFromFile(String aFileName) {
		
	
	} // <<< End Of Article::loadFromFile
	
	
	// ****************************************************************************************
	// Article::isNew >>>
	// ****************************************************************************************
	public boolean isNew() {
		
    // Only the exact value -1, set at construction and by reset, counts as new; any other ID, 0 or
    // negative ones included, returns false.
    if(this.ID == -1) {
      return true;
    }
    //else
    return false;
	
	} // <<< End Of Article::isNew
	
	
	
	// ****************************************************************************************
	// Article::isNZOKArticle >>>
	// ****************************************************************************************
	public boolean isNZOKArticle() {
		
    // True for any non-empty code, whitespace included: a code of " " is not equal to "" and so
    // counts as an NZOK article.
    return !this.getNZOKCode().equals("");
   
	} // <<< End Of isNZOKArticle
	
	
	// ****************************************************************************************
	// Article::main 
	// ****************************************************************************************
	public static void main(String[] args) {
		
		Article aArticle = new Article();
		aArticle.loadFromFile("D:\\eclipse\\workspace\\DorteTor\\Decompressed_210.ACI");
		
	}
	
	// ****************************************************************************************
	// Article::Article
	// ****************************************************************************************
	public Article() {
		
		// Initialises every field through reset, so construction and reset share one source of
		// defaults.
		this.reset();
		
	}
	
	// ****************************************************************************************
	// Article::getMeasureById
	// ****************************************************************************************
	public Measure getMeasureById(int aMeasureID) {
		
		Measure aRes = null;
		
		// Linear scan that stops at the first match, so with duplicate IDs the earliest Measure in
		// the list wins; null is returned when no ID matches or the list is empty.
		for(Measure m: this.Measures) {
				if(m.getID() == aMeasureID) {
					aRes = m; 
					break;
			  } // >> if
    } // >> for
			
		return aRes;
	
	} // <<< End Of getMeasureById
	
	// ****************************************************************************************
	// Article::getMeasureIDs >>>
	// ****************************************************************************************
	public String getMeasureIDs() {
		
		StringBuilder sb = new StringBuilder();
	
		for(Measure m: this.getMeasures()) {
			
			// Each ID is followed by a comma, so IDs 3, 7 and 9 build "3,7,9," at this point.
			sb.append(m.getID()+",");
			
		}
		
		// Drops only the trailing comma, turning "3,7,9," into "3,7,9"; with an empty list the
		// builder is empty, the guard skips the delete, and an empty string is returned.
		if(sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
     }
		
		
		return sb.toString();
		
	} // <<< End Of Article::getMeasureIDs
	
	// ****************************************************************************************
	// Article::assignMeasuresArticleID >>>
	// ****************************************************************************************
	public void assignMeasuresArticleID() {
		
		// Copies the current ID into every Measure, so it belongs after the ID is known; called on
		// a new Article it stamps -1 into each Measure.
		for(Measure m: this.getMeasures()) {
			
			m.setArticleID(this.ID);
			
		}
		
	} // <<< End Of Article::assignMeasuresArticleID
	
	// ****************************************************************************************
	// Article::findPackMeasure >>>
	// ****************************************************************************************
	public Measure findPackMeasure() {
		Measure aRes = null;
		
		for(Measure m: this.Measures) {
			// Returns the first Measure whose factor is exactly 1, or null when none has that
			// factor or the list is empty.
			if(m.getFactor() == 1) {
				aRes = m;
				break;
			}
		}
		
		return aRes;
		
	} // <<< End Of Article::findPackMeasure
	
	// ****************************************************************************************
	// Article::findAtomicMeasure >>>
	// ****************************************************************************************
	public Measure findAtomicMeasure() {
		
		Measure aRes = null;
		// Starting at 0 means only positive factors can be chosen; if all factors are 0 or below,
		// or the list is empty, null is returned.
		int aMaxFactor = 0;
		
		for(Measure m: this.Measures) {
			// Strict greater-than keeps the first of equal maxima: for factors 1, 10, 10 the
			// Measure at index 1 is returned, not the one at index 2.
			if(m.getFactor() > aMaxFactor) {
				aRes = m;
				aMaxFactor = m.getFactor();
			}
		}
		
		return aRes;
		
	} // <<< End Of Article::findAtomicMeasure
	
}
//***********************************
//
// END OF Article <<<
//
//***********************************
