/*
 * Saves a new pharmacy with an empty order customer code through PharmacyController and checks its
 * dependent rows: the code is stored as 0 and two settings rows exist. The finally block deletes
 * the pharmacy and the dependent rows by the new id and closes the connection, even when a check
 * fails.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.Pharmacy;
import dortetor.data.DatabaseConnector;

public class PharmacyControllerTest {

	@Test
	public void newPharmacyWithAnEmptyCustomerCodeIsSavedWhole() throws Exception {
		Connection c = DatabaseConnector.getConnection();
		Pharmacy aPharmacy = new Pharmacy();
		aPharmacy.setName("Аптека без код");
		aPharmacy.setLibraOrderInetCustCode("");
		try {
			PharmacyController.save(aPharmacy, c);
			assertEquals("0", DatabaseConnector.getSQLValue("select inet_order_cust_code from libra_order_info where pharm_id = " + aPharmacy.getID(), c));
			assertEquals("2", DatabaseConnector.getSQLValue("select count(*) from pharmacy_settings where pharm_id = " + aPharmacy.getID(), c));
		} finally {
			// Each entry names a table and its key column, so the concatenation yields delete from
			// that table where that column equals the id.
			for (String aTable : new String[] { "pharmacy where id", "libra_order_info where pharm_id", "pharmacy_settings where pharm_id" })
				DatabaseConnector.executeSQL("delete from " + aTable + " = " + aPharmacy.getID(), c);
			c.close();
		}
	}
}
