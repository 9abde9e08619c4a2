/*
 * Holds one supplier's details as an in-memory business object, mostly string fields for names,
 * tax and bank data, plus a few int codes and boolean flags. Each setter compares the new value
 * with the current one and sets the shared Modified flag only on a real change, so callers can
 * test isModified() to see whether anything was edited since the flag was last cleared. reset()
 * puts every field back to its initial value, and assign() overwrites this object with another's
 * state. An ID of -1 marks a supplier not yet given an ID, which isNew() reports.
 */
package dortetor.businessobjects;

public class Supplier {

	private int DiscountMethod = 0;
	/**
	 * -1 means no ID assigned yet; the field initializer, reset() and isNew() all depend on this
	 * value.
	 */
	private int ID = -1;
	private String BankAddress = "";
	private String BankCode = "";
	private String BranchNo = "";
	private String Address = "";
	private String BankAccount = "";
	private String BankName = "";
	private String Tel = "";
	private String Name = "";
	private String TaxNo = "";
	private String Sticker = "";
	/**
	 * Unlike the other boolean, this one starts as true, and reset() restores true as well.
	 */
	private boolean IsTaxRegistered = true;
	private int PharmacyCode = 0;
	private String Bulstat = "";
	private String IbanBankCode = "";
	private String IbanVatAccount = "";
	private String IbanBankAccount = "";
	private String VatID = "";
	private String Email = "";
	private boolean IsNZOKSupplier = false;
	/**
	 * Dirty flag that only the setters raise, and only when a value actually changes; it is
	 * cleared only by setModified(false) or reset(), or copied over by assign().
	 */
	private boolean Modified = false;
	
	public int getDiscountMethod() {
		return DiscountMethod;
	}
	public void setDiscountMethod(int aDiscountMethod) {
		// Checking equality first means setting the same value again leaves Modified untouched;
		// for example, setDiscountMethod(0) on a fresh object keeps isModified() false.
		if (aDiscountMethod == DiscountMethod) {
			return;
		}
		DiscountMethod = aDiscountMethod;
		Modified = true;
	}
	
	public int getID() {
		return ID;
	}
	public void setID(int aID) {
		if (aID == ID) {
			return;
		}
		ID = aID;
		Modified = true;
	}
	
	public String getBankAddress() {
		return BankAddress;
	}
	public void setBankAddress(String aBankAddress) {
		// equals is called on the argument, so passing null throws NullPointerException; an empty
		// string can be stored.
		if (aBankAddress.equals(BankAddress)) {
			return;
		}
		BankAddress = aBankAddress;
		Modified = true;
	}
	
	public String getBankCode() {
		return BankCode;
	}
	public void setBankCode(String aBankCode) {
		if (aBankCode.equals(BankCode)) {
			return;
		}
		BankCode = aBankCode;
		Modified = true;
	}
	
	public String getBranchNo() {
		return BranchNo;
	}
	public void setBranchNo(String aBranchNo) {
		if (aBranchNo.equals(BranchNo)) {
			return;
		}
		BranchNo = aBranchNo;
		Modified = true;
	}
	
	public String getAddress() {
		return Address;
	}
	public void setAddress(String aAddress) {
		if (aAddress.equals(Address)) {
			return;
		}
		Address = aAddress;
		Modified = true;
	}
	
	public String getBankAccount() {
		return BankAccount;
	}
	public void setBankAccount(String aBankAccount) {
		if (aBankAccount.equals(BankAccount)) {
			return;
		}
		BankAccount = aBankAccount;
		Modified = true;
	}
	
	public String getBankName() {
		return BankName;
	}
	public void setBankName(String aBankName) {
		if (aBankName.equals(BankName)) {
			return;
		}
		BankName = aBankName;
		Modified = true;
	}
	
	public String getTel() {
		return Tel;
	}
	public void setTel(String aTel) {
		if (aTel.equals(Tel)) {
			return;
		}
		Tel = aTel;
		Modified = true;
	}
	
	public String getName() {
		return Name;
	}
	public void setName(String aName) {
		if (aName.equals(Name)) {
			return;
		}
		Name = aName;
		Modified = true;
	}
	
	public String getTaxNo() {
		return TaxNo;
	}
	public void setTaxNo(String aTaxNo) {
		if (aTaxNo.equals(TaxNo)) {
			return;
		}
		TaxNo = aTaxNo;
		Modified = true;
	}
	
	public String getSticker() {
		return Sticker;
	}
	public void setSticker(String aSticker) {
		if (aSticker.equals(Sticker)) {
			return;
		}
		Sticker = aSticker;
		Modified = true;
	}
	
	public boolean isTaxRegistered() {
		return IsTaxRegistered;
	}
	public void setTaxRegistered(boolean aIsTaxRegistered) {
		if (aIsTaxRegistered == IsTaxRegistered) {
			return;
		}
		IsTaxRegistered = aIsTaxRegistered;
		Modified = true;
	}
	
	public int getPharmacyCode() {
		return PharmacyCode;
	}
	public void setPharmacyCode(int aPharmacyCode) {
		if (aPharmacyCode == PharmacyCode) {
			return;
		}
		PharmacyCode = aPharmacyCode;
		Modified = true;
	}
	
	public String getBulstat() {
		return Bulstat;
	}
	public void setBulstat(String aBulstat) {
		if (aBulstat.equals(Bulstat)) {
			return;
		}
		Bulstat = aBulstat;
		Modified = true;
	}
	
	public String getIbanBankCode() {
		return IbanBankCode;
	}
	public void setIbanBankCode(String aIbanBankCode) {
		if (aIbanBankCode.equals(IbanBankCode)) {
			return;
		}
		IbanBankCode = aIbanBankCode;
		Modified = true;
	}
	
	public String getIbanVatAccount() {
		return IbanVatAccount;
	}
	public void setIbanVatAccount(String aIbanVatAccount) {
		if (aIbanVatAccount.equals(IbanVatAccount)) {
			return;
		}
		IbanVatAccount = aIbanVatAccount;
		Modified = true;
	}
	
	public String getIbanBankAccount() {
		return IbanBankAccount;
	}
	public void setIbanBankAccount(String aIbanBankAccount) {
		if (aIbanBankAccount.equals(IbanBankAccount)) {
			return;
		}
		IbanBankAccount = aIbanBankAccount;
		Modified = true;
	}
	
	public String getVatID() {
		return VatID;
	}
	public void setVatID(String aVatID) {
		if (aVatID.equals(VatID)) {
			return;
		}
		VatID = aVatID;
		Modified = true;
	}
	
	public String getEmail() {
		return Email;
	}
	public void setEmail(String aEmail) {
		if (aEmail.equals(Email)) {
			return;
		}
		Email = aEmail;
		Modified = true;
	}
	
	public boolean isNZOKSupplier() {
		return IsNZOKSupplier;
	}
	public void setNZOKSupplier(boolean aIsNZOKSupplier) {
		if (aIsNZOKSupplier == IsNZOKSupplier) {
			return;
		}
		IsNZOKSupplier = aIsNZOKSupplier;
		Modified = true;
	}
	
	public boolean isModified() {
		return Modified;
	}
	public void setModified(boolean aModified) {
		// Assigned with no comparison, so this is the way to clear the flag after the data has
		// been loaded or stored.
		Modified = aModified;
	}
	
	/**
	 * Mirrors the field initializers one for one, so a new field must be added both here and in
	 * assign() to keep the three in step.
	 */
	public void reset() {
		DiscountMethod = 0;
		ID = -1;
		BankAddress = "";
		BankCode = "";
		BranchNo = "";
		Address = "";
		BankAccount = "";
		BankName = "";
		Tel = "";
		Name = "";
		TaxNo = "";
		Sticker = "";
		IsTaxRegistered = true;
		PharmacyCode = 0;
		Bulstat = "";
		IbanBankCode = "";
		IbanVatAccount = "";
		IbanBankAccount = "";
		VatID = "";
		Email = "";
		IsNZOKSupplier = false;
		Modified = false;
	}
	
	/**
	 * Copies every field, including ID and the Modified flag, so the target ends up with the
	 * source's dirty state rather than being marked modified by the copy; String fields end up
	 * referring to the same immutable objects, and a null source throws NullPointerException.
	 */
	public void assign(Supplier aSrc) {
		this.DiscountMethod = aSrc.DiscountMethod;
		this.ID = aSrc.ID;
		this.BankAddress = aSrc.BankAddress;
		this.BankCode = aSrc.BankCode;
		this.BranchNo = aSrc.BranchNo;
		this.Address = aSrc.Address;
		this.BankAccount = aSrc.BankAccount;
		this.BankName = aSrc.BankName;
		this.Tel = aSrc.Tel;
		this.Name = aSrc.Name;
		this.TaxNo = aSrc.TaxNo;
		this.Sticker = aSrc.Sticker;
		this.IsTaxRegistered = aSrc.IsTaxRegistered;
		this.PharmacyCode = aSrc.PharmacyCode;
		this.Bulstat = aSrc.Bulstat;
		this.IbanBankCode = aSrc.IbanBankCode;
		this.IbanVatAccount = aSrc.IbanVatAccount;
		this.IbanBankAccount = aSrc.IbanBankAccount;
		this.VatID = aSrc.VatID;
		this.Email = aSrc.Email;
		this.IsNZOKSupplier = aSrc.IsNZOKSupplier;
		this.Modified = aSrc.Modified;
	}
	
	public boolean isNew(){
		// Only the exact value -1 counts as new, so an object given any other ID, even 0, is
		// treated as existing.
		if (ID == -1) {
			return true;
		}
		return false;
	}
}
