/*
 * Drives the order form of the web app over HTTP and checks the rows it writes to the central
 * order tables. One test posts a sales order with the producer the form shows and expects the
 * quantity sold in the period to be ordered for articles of two producers. The other creates an
 * order as the manager, then asks, as a user without rights, for an item's deletion and expects
 * the item to remain.
 */
package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrderTest extends WebTestBase {

	/** Posted as the form shows it, whose producer select preselects -1 (Всички), a sales order holds all producers' articles. */
	@Test
	public void salesOrderOrdersWhatAllProducersSoldInThePeriod() throws Exception {
		// Two separate calls give two new articles, each sold 3 times today in pharmacy 1; the
		// second gets a producer of its own below.
		int article = pharmacyData()[0], other = pharmacyData()[0];
		exec("insert into producer (name) values ('P" + other + "')");
		exec("update article set producer_id = (select max(id) from producer) where id = " + other);
		// the producer the form posts as shown: its selected option, else its first one
		String sel = page("doEditOrder?action_id=1").body.split("id='ProducerIDParam'")[1].split("</select>")[0];
		// A selected option is cut just before " selected>", leaving text that ends in value="-1";
		// otherwise the cut before the first "> leaves value="X with no closing quote, hence the
		// optional quote in the regex, which keeps the last value found.
		String producer = (sel.contains(" selected>") ? sel.split(" selected>")[0] : sel.split("\">")[0])
				.replaceAll("(?s).*value=\"([^\"]*)\"?$", "$1");
		Page p = post("doEditOrder", "ordFrmActionIdParam", "1", "OrderTypeParam", "2",
				"SalesStartDateParam", "01.01.2020", "SalesStartTimeParam", "00:00:00",
				"SalesEndDateParam", today(), "SalesEndTimeParam", "23:59:59", "DeliveryTypeParam", "1",
				"GroupIDParam", "-1", "ProducerIDParam", producer, "PharmacyIDParam", "1", "ShowInactiveArticlesParamData", "0");
		assertEquals(p.body, 200, p.code);
		String order = sql("select max(id) from delivery_order_central");
		// 3 is the sale that pharmacyData records, so the sales order orders exactly what was
		// sold.
		assertEquals("3", sql("select quantity_ordered from delivery_order_item_central where delivery_order_id = "
				+ order + " and article_id = " + article + " and pharm_id = 1"));
		assertEquals("2", sql("select count(*) from delivery_order_item_central where delivery_order_id = " + order
				+ " and article_id in (" + article + ", " + other + ")"));
		assertTrue(page("doViewOrderList").body.contains("doEditOrder?action_id=2&order_id=" + order));
	}

	/** The order page's AJAX requests need the orders right as the page does. */
	@Test
	public void orderItemIsNotDeletedWithoutTheOrdersRight() throws Exception {
		int article = pharmacyData()[0];
		page("doEditOrder?action_id=1");
		assertEquals(200, post("doEditOrder", "ordFrmActionIdParam", "1", "OrderTypeParam", "2",
				"SalesStartDateParam", "01.01.2020", "SalesStartTimeParam", "00:00:00",
				"SalesEndDateParam", today(), "SalesEndTimeParam", "23:59:59", "DeliveryTypeParam", "1",
				"GroupIDParam", "-1", "ProducerIDParam", "-1", "PharmacyIDParam", "1", "ShowInactiveArticlesParamData", "0").code);
		String order = sql("select max(id) from delivery_order_central");
		loginWithoutRights();
		get("doEditOrder?ordObjElemId=" + order + "&deleteOrderArticleID=" + article);
		assertEquals("1", sql("select count(*) from delivery_order_item_central where delivery_order_id = " + order
				+ " and article_id = " + article));
	}
}
