/*
 * Keeps a date range, supplier and delivery ids, two delivery amounts and a PharmIDs string, plus
 * one DeliveryPayment that receives this object when it is created. reset restores every default
 * and resets that same payment instead of replacing it.
 */
package dortetor.businessobjects;

import java.util.Date;

import dortetor.action.DeliveryPayment;

public class DeliveryPayments {
	private Date StartDate=new Date();
	private Date EndDate=new Date();
	private int SupplierID=-1;
	private int DeliveryID=-1;
	private double DeliveryMaxAmount=0;
	private double DeliveryNotPaidAmount=0;
	/**
	 * Built in the field initializer during construction with a reference to this object, and kept
	 * for the whole life of its owner.
	 */
	private DeliveryPayment EditPayment=new DeliveryPayment(this);
    /**
     * A string rather than a number, defaulting to "-1"; reset restores the same text.
     */
    private String PharmIDs="-1";
	
	
	public String getPharmIDs() {
		return PharmIDs;
	}

	public void setPharmIDs(String pharmIDs) {
		PharmIDs = pharmIDs;
	}

	public double getDeliveryMaxAmount() {
		return DeliveryMaxAmount;
	}

	public void setDeliveryMaxAmount(double deliveryMaxAmount) {
		DeliveryMaxAmount = deliveryMaxAmount;
	}

	public double getDeliveryNotPaidAmount() {
		return DeliveryNotPaidAmount;
	}

	public void setDeliveryNotPaidAmount(double deliveryNotPaidAmount) {
		DeliveryNotPaidAmount = deliveryNotPaidAmount;
	}
	public DeliveryPayment getEditPayment() {
		return EditPayment;
	}
	public Date getStartDate() {
		return StartDate;
	}
	public void setStartDate(Date startDate) {
		StartDate = startDate;
	}
	public Date getEndDate() {
		return EndDate;
	}
	public void setEndDate(Date endDate) {
		EndDate = endDate;
	}
	public int getSupplierID() {
		return SupplierID;
	}
	public void setSupplierID(int supplierID) {
		SupplierID = supplierID;
	}
	public int getDeliveryID() {
		return DeliveryID;
	}
	public void setDeliveryID(int deliveryID) {
		DeliveryID = deliveryID;
	}
	public void reset(){
		StartDate=new Date();
		EndDate = new Date();
		SupplierID=-1;
		DeliveryID=-1;
		DeliveryMaxAmount=0;
		DeliveryNotPaidAmount=0;
		PharmIDs="-1";
		EditPayment.reset();
	}
}
