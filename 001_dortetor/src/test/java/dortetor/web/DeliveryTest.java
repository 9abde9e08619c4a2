/*
 * Drives the delivery editor over HTTP the way its page does. header() posts the header form with
 * action 4. headerAndItem() opens a new delivery with action 1, posts the header, sends each item
 * field as its own change (each must answer a Res of 1), then adds the item. Later requests carry
 * no delivery id, so each one works on the edit state the earlier requests built up, and tests
 * must keep this order. pharmacyData() supplies the article id, the supplier id and a number used
 * in the article name, at indexes 0, 1 and 2.
 */
package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Delivery entry: header, then items through the page's AJAX calls, stored by Приключване (action 5). */
public class DeliveryTest extends WebTestBase {

	private Page header(String supplier) throws IOException {
		// The invoice number is the test's unique name, which later lookups use to find the stored
		// delivery.
		return post("doEditDelivery", "action_id", "4", "deltypeid", "1", "DeliveryDocumentNo", "1",
				"DeliveryDelDate", today(), "DeliveryInvoiceNo", name, "DeliveryInvoiceDate", today(),
				"DeliverySupplierIDParam", supplier, "DeliveryIsTaxedParam", "1", "DeliveryIsRebateParam", "0",
				"DeliverySupplierDiscount", "0", "DeliverySpecialFormNo", "", "DeliverySpecialFormDate", today());
	}

	/** Header for the supplier of pharmacyData(), then an item of its article (4 at SU price 2.50); returns the add answer. */
	private Page headerAndItem(int[] data) throws IOException {
		page("doEditDelivery?action_id=1&deltypeid=1");
		Page items = header("" + data[1]);
		assertTrue(items.body, items.body.contains("delItemsGrid"));
		// Field and value pairs; each is posted alone as a change and must be accepted before the
		// next.
		String[] changes = {"DelItemArtIDParam", "" + data[0], "DelItemArtQnt", "4", "DelItemSUPrice", "2.50", "DelItemParcelNo", "P7",
				"DelItemParcelExpiryDate", "12.29"};
		for (int i = 0; i < changes.length; i += 2) {
			Page p = post("doEditDelivery", "delitemdtchng", "1", changes[i], changes[i + 1]);
			assertTrue(p.body, p.body.contains("\"Res\":\"1\""));
		}
		// Adds the entered item to the grid and returns the JSON answer.
		return post("doEditDelivery", "delitemaddorupd", "1");
	}

	@Test
	public void headerThenItemEntersTheItemsGrid() throws Exception {
		int[] data = pharmacyData();
		Page added = headerAndItem(data);
		// The answer must hold a grid row whose article name is A followed by data[2].
		assertTrue(added.body, added.body.contains("\"GridDelItem\"") && added.body.contains("\"ArtCyrName\":\"A" + data[2] + "\""));
	}

	@Test
	public void confirmedDeliveryIsStoredAndReopenedWithItsSupplier() throws Exception {
		int[] data = pharmacyData();
		headerAndItem(data);
		assertTrue(page("doEditDelivery").body.contains("confirmDelivery()"));
		// Action 5 closes the delivery and redirects to the delivery list of type 1.
		assertRedirect(get("doEditDelivery?action_id=5"), "doViewDeliveryList?deltypeid=1");
		String id = sql("select id from delivery_central where invoice_no = '" + name + "'");
		assertEquals("" + data[0], sql("select articleid from delivery_item_central where delivery_id = " + id));
		Page p = page("doEditDelivery?deltypeid=1&action_id=2&delivery_id=" + id);
		assertTrue(p.body, p.body.contains(name));
		// Reads the supplier id from the reopened form's field and posts it again as the header,
		// checking that the reopened delivery accepts it.
		Matcher m = Pattern.compile("name='DeliverySupplierIDParam' value=\"(\\d+)\"").matcher(p.body);
		assertTrue(p.body, m.find());
		p = header(m.group(1));
		assertTrue(p.body, p.body.contains("delItemsGrid"));
	}

	@Test
	public void editTakesThePricesOfTheChosenRow() throws Exception {
		headerAndItem(pharmacyData());
		// Selects the first grid row for editing, so the next change works on that row's prices.
		post("doEditDelivery", "delitemaddorupd", "1", "rowSel", "1");
		Page p = post("doEditDelivery", "delitemdtchng", "1", "DelItemOverrate", "30");
		// With an overrate of 30 the recomputed sale price comes back as 3.90.
		assertTrue(p.body, p.body.contains("\"DelItemSalePrice\":\"3.90\""));
	}

	@Test
	public void deletedItemIsGoneAfterClosing() throws Exception {
		int[] data = pharmacyData();
		headerAndItem(data);
		assertTrue(post("doEditDelivery", "delitemaddorupd", "1", "rowDel", "1").body.contains("\"Res\":\"1\""));
		get("doEditDelivery?action_id=5");
		// The left join gives one delivery and zero items, since count(i.id) skips the null item
		// row of an empty delivery.
		assertEquals("1 0", sql("select concat(count(distinct d.id), ' ', count(i.id)) from delivery_central d"
				+ " left join delivery_item_central i on i.delivery_id = d.id where d.supplier_id = " + data[1]));
	}

	@Test
	public void changedSupplierPriceIsAnsweredBack() throws Exception {
		int[] data = pharmacyData();
		page("doEditDelivery?action_id=1&deltypeid=1");
		header("" + data[1]);
		post("doEditDelivery", "delitemdtchng", "1", "DelItemArtIDParam", "" + data[0]);
		Page p = post("doEditDelivery", "delitemdtchng", "1", "DelItemSUPrice", "2.50");
		// The changed price is echoed back as NewData with two decimals.
		assertTrue(p.body, p.body.contains("\"NewData\":\"2.50\""));
	}
}
