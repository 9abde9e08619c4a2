package dortetor.web;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Delivery entry: header, then items through the page's AJAX calls (nothing stores a delivery yet). */
public class DeliveryTest extends WebTestBase {

	@Test
	public void headerThenItemEntersTheItemsGrid() throws Exception {
		int[] data = pharmacyData();
		login();
		page("doEditDelivery?action_id=1&deltypeid=1");
		Page items = post("doEditDelivery", "action_id", "4", "deltypeid", "1", "DeliveryDocumentNo", "1",
				"DeliveryDelDate", today(), "DeliveryInvoiceNo", "77", "DeliveryInvoiceDate", today(),
				"DeliverySupplierIDParam", "" + data[1], "DeliveryIsTaxedParam", "1", "DeliveryIsRebateParam", "0",
				"DeliverySupplierDiscount", "0", "DeliverySpecialFormNo", "", "DeliverySpecialFormDate", today());
		assertTrue(items.body, items.body.contains("delItemsGrid"));
		String[] changes = {"DelItemArtIDParam", "" + data[0], "DelItemArtQnt", "4", "DelItemSUPrice", "2.50", "DelItemParcelNo", "P7",
				"DelItemParcelExpiryDate", "12.29"};
		for (int i = 0; i < changes.length; i += 2) {
			Page p = post("doEditDelivery", "delitemdtchng", "1", changes[i], changes[i + 1]);
			assertTrue(p.body, p.body.contains("\"Res\":\"1\""));
		}
		Page added = post("doEditDelivery", "delitemaddorupd", "1");
		assertTrue(added.body, added.body.contains("\"GridDelItem\"") && added.body.contains("\"ArtCyrName\":\"A" + data[2] + "\""));
	}
}
