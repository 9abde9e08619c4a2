/*
 * Builds small delivery fixtures directly in the database and checks the NotPaid column of the SQL
 * that DeliveryPaymentsController prepares for a supplier. delivery() creates a new supplier,
 * article, measure, delivery, parcel and item. correction() adds a correction document with rows
 * against that delivery's item. notPaid() runs the prepared query for pharmacy 1 and joins the
 * NotPaid values. Because every delivery gets its own supplier, the joined text holds only that
 * delivery's rows.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import dortetor.businessobjects.DeliveryPayments;
import dortetor.data.DatabaseConnector;

public class DeliveryPaymentsControllerTest {

	private final Connection c = DatabaseConnector.getConnection();

	private int nextId(String aTable) {
		// Next free id as max plus one; coalesce makes it 1 for an empty table.
		return 1 + Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(id), 0) from " + aTable, c));
	}

	/** A delivery of 10 at buy price 2.00 (total 20) in pharmacy 1 from a new supplier; returns {supplier, n}: delivery n with item n. */
	private int[] delivery() {
		// The same n serves as the id of the delivery, its parcel and its item, so callers can
		// address both the delivery and the item by n alone.
		int n = nextId("delivery_item");
		DatabaseConnector.executeSQL("insert into supplier (name, sticker) values ('S" + n + "', '')", c);
		int aSupplierID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into article (group_id, producer_id, cyr_name, is_salable, shelf_id) values (0, 0, 'Бинт', 'T', 1)", c);
		int aArticleID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + aArticleID + ", 1, 1, 'T')", c);
		int aMeasureID = DatabaseConnector.getLastID(c);
		// Dated ten days back with payment due today, so it falls inside the window notPaid()
		// queries, which runs from a fixed past date up to now.
		DatabaseConnector.executeSQL("insert into delivery (id, pharm_id, document_no, del_date, supplier_id, del_type_id, payment_date,"
				+ " total_buy_price) values (" + n + ", 1, " + n + ", curdate() - interval 10 day, " + aSupplierID + ", 1, curdate(), 20)", c);
		DatabaseConnector.executeSQL("insert into parcel (id, pharm_id, article_id, parcel_no) values (" + n + ", 1, " + aArticleID + ", 'P')", c);
		DatabaseConnector.executeSQL("insert into delivery_item (id, pharm_id, delivery_id, articleid, parcel_id, measure_id, quantity,"
				+ " quantity_left, buy_price) values (" + n + ", 1, " + n + ", " + aArticleID + ", " + n + ", " + aMeasureID + ", 10, 10, 2)", c);
		return new int[] {aSupplierID, n};
	}

	/** Correction document of the given type on delivery n, one row on its item n per quantity/delta pair. */
	private void correction(int n, int aDocumentType, String... aQuantityDeltaPairs) {
		int aCorID = nextId("inv_cor");
		DatabaseConnector.executeSQL("insert into inv_cor (id, pharm_id, document_type_id, delivery_id) values (" + aCorID + ", 1, "
				+ aDocumentType + ", " + n + ")", c);
		// Arguments come in pairs, quantity then delta price, and each row points at item n; the
		// count must be even.
		for (int i = 0; i < aQuantityDeltaPairs.length; i += 2) {
			DatabaseConnector.executeSQL("insert into inv_cor_item (id, pharm_id, inv_cor_id, delivery_item_id, quantity, delta_price) values ("
					+ nextId("inv_cor_item") + ", 1, " + aCorID + ", " + n + ", " + aQuantityDeltaPairs[i] + ", "
					+ aQuantityDeltaPairs[i + 1] + ")", c);
		}
	}

	/** NotPaid of each listed delivery of the supplier, in pharmacy 1. */
	private String notPaid(int aSupplierID) throws Exception {
		DeliveryPayments aDelPayments = new DeliveryPayments();
		aDelPayments.setSupplierID(aSupplierID);
		aDelPayments.setStartDate(new GregorianCalendar(2020, 0, 1).getTime());
		aDelPayments.setEndDate(new Date());
		aDelPayments.setPharmIDs("1");
		// Each result row appends its NotPaid value, separated by spaces, so a delivery listed
		// twice would show as two values.
		ResultSet rs = DatabaseConnector.openSQL(DeliveryPaymentsController.getPreparedDelsSQL(aDelPayments, c), c);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) sb.append(sb.length() > 0 ? " " : "").append(rs.getString("NotPaid"));
		// Closes the statement behind the result set once all rows are read.
		rs.getStatement().close();
		return sb.toString();
	}

	@Test
	public void consignmentCorrectionWithTwoItemsListsTheDeliveryOnce() throws Exception {
		int[] d = delivery();
		// Type 5 with two rows whose delta price is null; a single value in the answer shows the
		// delivery is listed once, not once per correction row.
		correction(d[1], 5, "1", "null", "1", "null");
		// 20 - 0 - (0 + (-2 - 2))
		assertEquals("24.00", notPaid(d[0]));
	}

	@Test
	public void priceCorrectionCountsOnlyEarlierDeltasOfTheSameItem() throws Exception {
		// A correction of 1.00 on another supplier's delivery, which must not leak into this
		// delivery's total.
		int[] aOther = delivery();
		correction(aOther[1], 1, "10", "1.00");
		int[] d = delivery();
		correction(d[1], 1, "10", "0.50");
		// 20 - 10 * (2.00 + 0.50)
		assertEquals("-5.00", notPaid(d[0]));
	}
}
