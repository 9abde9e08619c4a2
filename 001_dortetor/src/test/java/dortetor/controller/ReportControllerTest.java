/*
 * Fills two reports through ReportController over fixtures inserted directly. A report is created
 * by name, its parameters are set by name as dd.MM.yyyy text, and the filled result set is
 * searched for the inserted id. deferredDelivery() supplies a delivery of pharmacy 1 with a new
 * supplier, paid later than it was delivered, and both tests use it.
 */
package dortetor.controller;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;

public class ReportControllerTest {

	private static boolean hasRow(ResultSet rs, String aColumn, int aValue) throws SQLException {
		// Reads every row, so the result set is exhausted afterwards; the flag stays true once any
		// row matches.
		boolean aRes = false;
		while (rs.next())
			aRes |= rs.getInt(aColumn) == aValue;
		return aRes;
	}

	/** A deferred delivery of pharmacy 1, paid 20.05.2004 to a new supplier; returns its id. */
	private static int deferredDelivery(Connection c) {
		DatabaseConnector.executeSQL("insert into supplier (name) values ('Доставчик')", c);
		int aSupplierID = DatabaseConnector.getLastID(c);
		// Picks one id free in both delivery and delivery_item, so the expiry test can reuse it as
		// its item id.
		int aDelID = 1 + Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(id), 0) from (select id from delivery union all select id from delivery_item) t", c));
		// The payment date falls after the delivery date, and both lie in the month the supplier
		// payments test asks for.
		DatabaseConnector.executeSQL("insert into delivery (id, pharm_id, document_no, del_date, payment_date, supplier_id, del_type_id, total_buy_price) values ("
				+ aDelID + ", 1, " + aDelID + ", '2004-05-03', '2004-05-20', " + aSupplierID + ", 1, 10)", c);
		return aDelID;
	}

	/** The supplier field's default 0 means all suppliers. */
	@Test
	public void supplierPaymentsWithDefaultSupplierListTheDelivery() throws SQLException {
		Connection c = DatabaseConnector.getConnection();
		int aDelID = deferredDelivery(c);
		// Only the two dates are set, leaving the supplier parameter untouched.
		Report aReport = ReportController.newReportInstance("rptSupplierPayments", c);
		aReport.findParamByName("StartDate").setParamData("01.05.2004");
		aReport.findParamByName("EndDate").setParamData("31.05.2004");
		assertTrue(hasRow(ReportController.fillDataSet(aReport), "DELIVERY_ID", aDelID));
	}

	@Test
	public void expiringArticlesOfOneDeliveryType() throws SQLException {
		Connection c = DatabaseConnector.getConnection();
		int aDelID = deferredDelivery(c);
		DatabaseConnector.executeSQL("insert into article (cyr_name, is_salable) values ('Сироп', 'T')", c);
		int aArticleID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + aArticleID + ", 1, 1, 'T')", c);
		// The expiry lies before the ExpiryDate parameter set below, so the parcel counts as
		// expiring.
		DatabaseConnector.executeSQL("insert into parcel (pharm_id, article_id, parcel_no, expiry_date) values (1, " + aArticleID + ", 'П1', '2005-01-10')", c);
		int aParcelID = DatabaseConnector.getLastID(c);
		// The item reuses the delivery id as its own id and links the parcel, giving the report a
		// type-1 delivery with stock left.
		DatabaseConnector.executeSQL("insert into delivery_item (id, pharm_id, delivery_id, articleid, parcel_id, quantity, quantity_left, buy_price, sale_price) values ("
				+ aDelID + ", 1, " + aDelID + ", " + aArticleID + ", " + aParcelID + ", 5, 5, 2, 3)", c);
		Report aReport = ReportController.newReportInstance("rptExpiryingArticles", c);
		aReport.findParamByName("ExpiryDate").setParamData("01.02.2005");
		// Limits the report to delivery type 1, the type deferredDelivery() gives its delivery.
		aReport.findParamByName("DeliveryTypeID").setParamData("1");
		assertTrue(hasRow(ReportController.fillDataSet(aReport), "ArticleId", aArticleID));
	}
}
