/*
 * Models one delivery document: header data such as supplier, dates, invoice and special form
 * numbers, discount and rebate, computed totals, and the list of delivery items. It also holds a
 * single EditItem, created with a reference back to this delivery. It carries an optional
 * DeliveryPriceCalculation and a Supplier object. Most fields are plain getters and setters.
 * reset() clears the header and the item list in place so the same instance can be reused, and
 * isNew() decides from the ID alone whether the delivery is stored yet.
 */
package dortetor.businessobjects;

import java.util.ArrayList;
import java.util.Date;

public class Delivery {
	
	private int ID = -1;
	private int UserID = -1;
	private int SupplierID = -1;
	/**
	 * Defaults to 1 both here and after reset().
	 */
	private int DelTypeID = 1;
	private Date DelDate = new Date();
	private int DocumentNo = 0;
	/**
	 * Starts false here, but reset() sets it to true, so a newly constructed delivery and a reset
	 * one begin with different values.
	 */
	private boolean IsTaxed = false;
	private String InvoiceNo = "";
	private Date InvoiceDate = new Date();
	private String Remark = "";
	private Date PaymentDate = new Date();
	private double SupplierDiscount = 0;
	private boolean IsRebate = false;
	private String SpecialFormNo = "";
	private Date SpecialFormDate = new Date();
	private double TotalBuyPrice = 0;
	private double TotalBuyPriceVat = 0;
	private double RebateAmount = 0;
	/**
	 * Has no setter; callers change items through the list that getDeliveryItems returns, and
	 * reset() clears that same list object.
	 */
	private ArrayList<DeliveryItem> DeliveryItems = new ArrayList<DeliveryItem>();
	/**
	 * Created with this delivery as its owner. reset() resets this item in place instead of
	 * replacing it, so outside references to it stay valid.
	 */
	private DeliveryItem EditItem = new DeliveryItem(this);
	/**
	 * Null until setPriceCalc is called; getPriceCalc callers must allow for that.
	 */
	private DeliveryPriceCalculation PriceCalc = null;
	/**
	 * Has no setter and is kept apart from SupplierID; nothing in this class keeps the two in
	 * step, and reset() leaves this object untouched.
	 */
	private Supplier Supplier = new Supplier();
	
	public Supplier getSupplier() {
		return Supplier;
	}
	
	public DeliveryPriceCalculation getPriceCalc() {
		return PriceCalc;
	}
	
	public void setPriceCalc(DeliveryPriceCalculation priceCalc) {
		this.PriceCalc = priceCalc;
	}
	
	public int getID() {
		return ID;
	}
	
	public void setID(int iD) {
		ID = iD;
	}
	
	public int getUserID() {
		return UserID;
	}
	
	public void setUserID(int userID) {
		UserID = userID;
	}
	
	public int getSupplierID() {
		return SupplierID;
	}
	
	public void setSupplierID(int supplierID) {
		SupplierID = supplierID;
	}
	
	public int getDelTypeID() {
		return DelTypeID;
	}
	
	public void setDelTypeID(int delTypeID) {
		DelTypeID = delTypeID;
	}
	
	public Date getDelDate() {
		return DelDate;
	}
	
	public void setDelDate(Date delDate) {
		DelDate = delDate;
	}
	
	public int getDocumentNo() {
		return DocumentNo;
	}
	
	public void setDocumentNo(int documentNo) {
		DocumentNo = documentNo;
	}
	
	public boolean isTaxed() {
		return IsTaxed;
	}
	
	public void setTaxed(boolean isTaxed) {
		IsTaxed = isTaxed;
	}
	
	public String getInvoiceNo() {
		return InvoiceNo;
	}
	
	public void setInvoiceNo(String invoiceNo) {
		InvoiceNo = invoiceNo;
	}
	
	public Date getInvoiceDate() {
		return InvoiceDate;
	}
	
	public void setInvoiceDate(Date invoiceDate) {
		InvoiceDate = invoiceDate;
	}
	
	public String getRemark() {
		return Remark;
	}
	
	public void setRemark(String remark) {
		Remark = remark;
	}
	
	public Date getPaymentDate() {
		return PaymentDate;
	}
	
	public void setPaymentDate(Date paymentDate) {
		PaymentDate = paymentDate;
	}
	
	public double getSupplierDiscount() {
		return SupplierDiscount;
	}
	
	public void setSupplierDiscount(double supplierDiscount) {
		SupplierDiscount = supplierDiscount;
	}
	
	public boolean isRebate() {
		return IsRebate;
	}
	
	public void setRebate(boolean isRebate) {
		IsRebate = isRebate;
	}
	
	public String getSpecialFormNo() {
		return SpecialFormNo;
	}
	
	public void setSpecialFormNo(String specialFormNo) {
		SpecialFormNo = specialFormNo;
	}
	
	public Date getSpecialFormDate() {
		return SpecialFormDate;
	}
	
	public void setSpecialFormDate(Date specialFormDate) {
		SpecialFormDate = specialFormDate;
	}
	
	public double getTotalBuyPrice() {
		return TotalBuyPrice;
	}
	
	public void setTotalBuyPrice(double totalBuyPrice) {
		TotalBuyPrice = totalBuyPrice;
	}
	
	public double getTotalBuyPriceVat() {
		return TotalBuyPriceVat;
	}
	
	public void setTotalBuyPriceVat(double totalBuyPriceVat) {
		TotalBuyPriceVat = totalBuyPriceVat;
	}
	
	public double getRebateAmount() {
		return RebateAmount;
	}
	
	public void setRebateAmount(double rebateAmount) {
		RebateAmount = rebateAmount;
	}
	
	public ArrayList<DeliveryItem> getDeliveryItems() {
		return DeliveryItems;
	}
	
	public DeliveryItem getEditItem() {
		return EditItem;
	}
	
	public void setEditItem(DeliveryItem editItem) {
		EditItem = editItem;
	}
	
	/**
	 * Resets only the header fields, the item list and EditItem. PriceCalc and the Supplier object
	 * keep whatever they held.
	 */
	public void reset() {
		ID = -1;
		UserID = -1;
		SupplierID = -1;
		DelTypeID = 1;
		DelDate = new Date();
		DocumentNo = 0;
		IsTaxed = true;
		InvoiceNo = "";
		InvoiceDate = new Date();
		Remark = "";
		PaymentDate = new Date();
		SupplierDiscount = 0;
		IsRebate = false;
		SpecialFormNo = "";
		SpecialFormDate = new Date();
		TotalBuyPrice = 0;
		TotalBuyPriceVat = 0;
		RebateAmount = 0;
		DeliveryItems.clear();
		EditItem.reset();
	}
	
	/**
	 * Only the exact value -1 counts as new. For example, ID 0 returns false, unlike
	 * ArticleGroup.isNew, which treats any ID below 1 as new.
	 */
	public boolean isNew() {
		if (ID == -1) {
			return true;
		} else {
			return false;
		}
	}
	
}
