/*
 * Holds a producer's record, namely name, address, tax and bank details, IBAN parts and an active
 * flag, and tracks whether any of it has changed. Each setter compares the new value with the
 * current one and returns early when they are equal; otherwise it stores the value and sets
 * Modified. setModified writes the flag directly, so a caller can clear it. reset() returns every
 * field to its default and clears Modified, and isNew() reports whether ID is still -1.
 */
package dortetor.businessobjects;

public class Producer {
	private int ID = -1;
	private String BankName = "";
	private String Address = "";
	private String TaxNo = "";
	private String BankCode = "";
	private String Tel = "";
	private String Email = "";
	private String Name = "";
	private String BankAccount = "";
	private String Bulstat = "";
	private boolean IsActive = true;
	private String VatID = "";
	private String IbanBankCode = "";
	private String IbanVatAccount = "";
	private String IbanBankAccount = "";
	/**
	 * Once a setter changes a value this stays true until setModified or reset() clears it.
	 */
	private boolean Modified = false;
	
	public int getID() {
		return ID;
	}
	/**
	 * Setting 5 when ID is already 5 returns here and leaves Modified as it was.
	 */
	public void setID(int iD) {
		if (iD == ID)
			return;
		ID = iD;
		Modified = true;
	}
	public String getBankName() {
		return BankName;
	}
	/**
	 * The string setters call equals on the argument, so a null argument throws
	 * NullPointerException and is never stored.
	 */
	public void setBankName(String bankName) {
		// setBankName("X") twice: the first call stores "X" and sets Modified, the second returns
		// here.
		if (bankName.equals(BankName))
			return;
		BankName = bankName;
		Modified = true;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		if (address.equals(Address))
			return;
		Address = address;
		Modified = true;
	}
	public String getTaxNo() {
		return TaxNo;
	}
	public void setTaxNo(String taxNo) {
		if (taxNo.equals(TaxNo))
			return;
		TaxNo = taxNo;
		Modified = true;
	}
	public String getBankCode() {
		return BankCode;
	}
	public void setBankCode(String bankCode) {
		if (bankCode.equals(BankCode))
			return;
		BankCode = bankCode;
		Modified = true;
	}
	public String getTel() {
		return Tel;
	}
	public void setTel(String tel) {
		if (tel.equals(Tel))
			return;
		Tel = tel;
		Modified = true;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		if (email.equals(Email))
			return;
		Email = email;
		Modified = true;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		if (name.equals(Name))
			return;
		Name = name;
		Modified = true;
	}
	public String getBankAccount() {
		return BankAccount;
	}
	public void setBankAccount(String bankAccount) {
		if (bankAccount.equals(BankAccount))
			return;
		BankAccount = bankAccount;
		Modified = true;
	}
	public String getBulstat() {
		return Bulstat;
	}
	public void setBulstat(String bulstat) {
		if (bulstat.equals(Bulstat)) {
			return;
		}
		Bulstat = bulstat;
		Modified = true;
	}
	public boolean isActive() {
		return IsActive;
	}
	/**
	 * IsActive starts true, so setActive(true) on a fresh instance changes nothing and leaves
	 * Modified false.
	 */
	public void setActive(boolean isActive) {
		if (isActive == IsActive) {
			return;
		}
		IsActive = isActive;
		Modified = true;
	}
	public String getVatID() {
		return VatID;
	}
	public void setVatID(String vatID) {
		if (vatID.equals(VatID)) {
			return;
		}
		VatID = vatID;
		Modified = true;
	}
	public String getIbanBankCode() {
		return IbanBankCode;
	}
	public void setIbanBankCode(String ibanBankCode) {
		if (ibanBankCode.equals(IbanBankCode)) {
			return;
		}
		IbanBankCode = ibanBankCode;
		Modified = true;
	}
	public String getIbanVatAccount() {
		return IbanVatAccount;
	}
	public void setIbanVatAccount(String ibanVatAccount) {
		if (ibanVatAccount.equals(IbanVatAccount)) {
			return;
		}
		IbanVatAccount = ibanVatAccount;
		Modified = true;
	}
	public String getIbanBankAccount() {
		return IbanBankAccount;
	}
	public void setIbanBankAccount(String ibanBankAccount) {
		if (ibanBankAccount.equals(IbanBankAccount)) {
			return;
		}
		IbanBankAccount = ibanBankAccount;
		Modified = true;
	}
	public boolean isModified() {
		return Modified;
	}
	/**
	 * Writes the flag with no comparison, unlike the field setters.
	 */
	public void setModified(boolean modified) {
		Modified = modified;
	}
	
	/**
	 * Assigns fields directly rather than through the setters, so Modified ends false even though
	 * values changed; ID returns to -1, so isNew() is true afterwards.
	 */
	public void reset() {
		ID = -1;
		BankName = "";
		Address = "";
		TaxNo = "";
		BankCode = "";
		Tel = "";
		Email = "";
		Name = "";
		BankAccount = "";
		Bulstat = "";
		IsActive = true;
		VatID = "";
		IbanBankCode = "";
		IbanVatAccount = "";
		IbanBankAccount = "";
		Modified = false;
	}
	/**
	 * True only while ID is -1: setID(0) or any other value makes it false, and setID(-1) makes it
	 * true again.
	 */
	public boolean isNew() {
		if (ID == -1) {
			return true;
		}
		return false;
	}
}
