/*
 * Holds one payment's values behind plain getters and setters, together with the DeliveryPayments
 * object that owns it. The constructor first calls reset to fill in defaults and then links the
 * owner. The owner has a getter but no setter, so it is fixed for the life of the object.
 */
package dortetor.action;

import java.util.Date;

import dortetor.businessobjects.DeliveryPayments;

public class DeliveryPayment {

	private int PaymentAction, PaymentID, PaymentTypeID, LocalID, PharmID;
	private double PaymentAmount, MaxAmount;
	private Date PaymentDate;
	private boolean IsCentralPayment;
	
	public int getPharmID() {
		return PharmID;
	}

	public void setPharmID(int pharmID) {
		PharmID = pharmID;
	}

	private DeliveryPayments Owner = null;

	public DeliveryPayments getOwner() {
		return Owner;
	}

	public int getPaymentAction() {
		return PaymentAction;
	}

	public void setPaymentAction(int paymentAction) {
		PaymentAction = paymentAction;
	}

	public int getPaymentID() {
		return PaymentID;
	}

	public void setPaymentID(int paymentID) {
		PaymentID = paymentID;
	}

	public double getPaymentAmount() {
		return PaymentAmount;
	}

	public void setPaymentAmount(double paymentAmount) {
		PaymentAmount = paymentAmount;
	}

	public int getPaymentTypeID() {
		return PaymentTypeID;
	}

	public void setPaymentTypeID(int paymentTypeID) {
		PaymentTypeID = paymentTypeID;
	}

	public Date getPaymentDate() {
		return PaymentDate;
	}

	public void setPaymentDate(Date paymentDate) {
		PaymentDate = paymentDate;
	}

	public double getMaxAmount() {
		return MaxAmount;
	}

	public void setMaxAmount(double maxAmount) {
		MaxAmount = maxAmount;
	}

	public boolean isCentralPayment() {
		return IsCentralPayment;
	}

	public void setCentralPayment(boolean isCentralPayment) {
		IsCentralPayment = isCentralPayment;
	}

	public int getLocalID() {
		return LocalID;
	}

	public void setLocalID(int localID) {
		LocalID = localID;
	}
	
	/**
	 * Restores defaults: PaymentAction, PaymentID, LocalID and PharmID become -1, the amount
	 * becomes 0, the payment type becomes 1, the date becomes the current time and the central
	 * flag becomes false. MaxAmount and Owner are left unchanged.
	 */
	public void reset() {
		PaymentAction = -1;
		PaymentID = -1;
		PaymentAmount = 0;
		PaymentTypeID = 1;
		PaymentDate = new Date();
		IsCentralPayment = false;
		LocalID = -1;		
		PharmID = -1;
	}
	
	public DeliveryPayment(DeliveryPayments owner) {		
		reset();
		Owner = owner;
	}
	
}
