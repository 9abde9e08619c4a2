/*
 * Round-trips a delivery through DeliveryController. An article with one atomic measure of factor
 * 1 is inserted, and a delivery with one item is built in memory and saved. The delivery's id,
 * read after the save, is then used to load it into a new Delivery, which is compared field by
 * field.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.Delivery;
import dortetor.businessobjects.DeliveryItem;
import dortetor.data.DatabaseConnector;

public class DeliveryControllerTest {

	@Test
	public void enteredDeliveryIsStoredAndLoadedBack() throws Exception {
		Connection c = DatabaseConnector.getConnection();
		// The atomic measure with factor 1 makes the stored quantity equal to the displayed one,
		// which the last assertion relies on.
		DatabaseConnector.executeSQL("insert into article (cyr_name, group_id, producer_id, shelf_id) values ('Аспирин', 0, 0, 1)", c);
		int aArticleID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + aArticleID + ", 1, 1, 'T')", c);
		int aMeasureID = DatabaseConnector.getLastID(c);

		Delivery aDelivery = new Delivery();
		aDelivery.setDocumentNo(41);
		aDelivery.setInvoiceNo("F-100");
		DeliveryItem aItem = new DeliveryItem(aDelivery);
		// Loads the article into the item as well as setting its id, so the item carries the
		// article's name and measures when it is saved.
		ArticleController.load(aItem.getArticle(), aArticleID, c);
		aItem.setArticleID(aArticleID);
		aItem.setMeasureID(aMeasureID);
		aItem.setQuantity(3);
		aItem.setSalePrice(2.5);
		aItem.setParcelNo("P-7");
		aItem.setShelfID(1);
		aDelivery.getDeliveryItems().add(aItem);
		DeliveryController.save(aDelivery, 2, c);

		Delivery aLoaded = new Delivery();
		DeliveryController.load(aLoaded, aDelivery.getID(), c);
		assertEquals("F-100", aLoaded.getInvoiceNo());
		assertEquals(1, aLoaded.getDeliveryItems().size());
		DeliveryItem aLoadedItem = aLoaded.getDeliveryItems().get(0);
		assertEquals("Аспирин", aLoadedItem.getArticle().getCyrName());
		assertEquals(3, aLoadedItem.getQuantity());
		assertEquals(2.5, aLoadedItem.getSalePrice(), 0.001);
		assertEquals("P-7", aLoadedItem.getParcelNo());
		// With the single factor-1 measure, quantity 3 is expected to be shown as the plain text
		// 3.
		assertEquals("3", DeliveryController.quantityToString(aLoadedItem.getQuantity(), aLoadedItem.getMeasureID(), aLoadedItem.getArticle()));
	}
}
