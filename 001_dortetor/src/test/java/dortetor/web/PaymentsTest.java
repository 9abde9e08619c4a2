/*
 * Walks the supplier payment screens step by step as the manager and checks the stored payment and
 * its request. It then checks that the supplier lookup sends a user without the payments right to
 * the no-permission page.
 */
package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaymentsTest extends WebTestBase {

	@Test
	public void paymentToSupplierIsStoredWithRequestForThePharmacy() throws Exception {
		int[] data = pharmacyData();
		page("doEditPayments?step_num=1");
		Page deliveries = post("doEditPayments", "step_num", "2", "DelPayStartDate", "01.01.2020", "DelPayEndDate", today(),
				"DelPaySupplIDParam", "" + data[1], "PharmacyIDsParam", "-1");
		// Delivery links carry the delivery id followed by "p" and the pharmacy id, so delivery n
		// of pharmacy 1 shows as np1; the tables queried below use the bare id.
		String delivery = data[2] + "p1";
		assertTrue(deliveries.body, deliveries.body.contains("delivery_id=" + delivery));
		page("doEditPayments?step_num=3&delivery_id=" + delivery);
		page("doEditPayments?step_num=4&action_id=1&pay_id=new");
		assertRedirect(post("doEditPayments", "step_num", "5", "delivery_id", delivery, "edit_payment_action_id", "1",
				"PaymentDate", today(), "PaymentAmount", "12.50", "PaymentTypeID", "1"),
				"doEditPayments?step_num=3&delivery_id=" + delivery);
		assertEquals("12.50", sql("select amount from payment_central where delivery_id = " + data[2] + " and pharm_id = 1"));
		// The payment's action request must be addressed to pharmacy 1, where the delivery was
		// made.
		assertEquals("1", sql("select dest_pharm_id from action_request where id ="
				+ " (select action_request_id from payment_central where delivery_id = " + data[2] + " and pharm_id = 1)"));
	}

	/** The payment page's supplier lookup needs the payments right as the page does. */
	@Test
	public void supplierLookupNeedsThePaymentsRight() throws Exception {
		loginWithoutRights();
		assertRedirect(get("doEditPayments?DelPaySupplIDSearchTxt=S"), "no_permission.jsp");
	}
}
