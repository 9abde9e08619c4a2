/*
 * Exercises two order generators of OrderController against rows inserted directly. The min/max
 * type tops up an article below its minimum, and the refusals type prices each refused article
 * from its own denial row. Each generator receives an Order carrying the connection and delivery
 * type and fills a temporary table. The test then reads that table on the same connection that was
 * set on the order.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.Order;
import dortetor.data.DatabaseConnector;

public class OrderControllerTest {

	/** Min/max order: min 20, max 50, 15 left gives 50 - 15 = 35. */
	@Test
	public void minMaxOrderTopsUpArticleBelowItsMinimum() {
		Connection c = DatabaseConnector.getConnection();
		// The reserves are counted in the measure set below, which is why the article is updated
		// once that measure exists.
		DatabaseConnector.executeSQL("insert into article (cyr_name, is_salable, min_reserve, max_reserve) values ('Витамин C', 'T', 20, 50)", c);
		int aArticleID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + aArticleID + ", 1, 1, 'T')", c);
		int aMeasureID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("update article set min_reserve_measure_id = " + aMeasureID + ", auto_delivery_measure_id = "
				+ aMeasureID + " where id = " + aArticleID, c);
		// Picks one id free in both delivery and delivery_item, since the same number is used for
		// the delivery and its only item.
		int aDelID = 1 + Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(id), 0) from (select id from delivery union all select id from delivery_item) t", c));
		DatabaseConnector.executeSQL("insert into delivery (id, pharm_id, del_type_id) values (" + aDelID + ", 1, 1)", c);
		// The item holds 15 left, the stock the generator compares with the minimum.
		DatabaseConnector.executeSQL("insert into delivery_item (id, pharm_id, delivery_id, articleid, quantity, quantity_left) values ("
				+ aDelID + ", 1, " + aDelID + ", " + aArticleID + ", 15, 15)", c);

		Order aOrder = new Order();
		aOrder.setConnection(c);
		aOrder.setDeliveryTypeID(1);
		OrderController.genOrderDataType1DataSet(aOrder, 1);
		// getSQLValue returns text, so the ordered quantity is compared as the string 35.
		assertEquals("35", DatabaseConnector.getSQLValue(
				"select quantity_ordered from TmpSpNewOrderDataType1_1 where article_id = " + aArticleID, c));
	}

	/** Refusals order without best prices: each refused article gets its own last refusal price. */
	@Test
	public void refusalsOrderTakesLastPriceOfEachArticle() {
		Connection c = DatabaseConnector.getConnection();
		int[] aArticleIDs = new int[2];
		for (int i = 0; i < 2; i++) {
			DatabaseConnector.executeSQL("insert into article (cyr_name, is_salable) values ('Отказ " + i + "', 'T')", c);
			aArticleIDs[i] = DatabaseConnector.getLastID(c);
			// Article i gets price 3.50 or 4.50 and a denial time on day 10 or 11 of the month,
			// both inside the window set below.
			DatabaseConnector.executeSQL("insert into denial (pharm_id, article_id, denied_quantity, buy_price_stat, del_type_id, denial_date) values (1, "
					+ aArticleIDs[i] + ", 2, " + (3 + i) + ".50, 1, '2003-03-1" + i + " 10:00:00')", c);
		}

		Order aOrder = new Order();
		aOrder.setConnection(c);
		aOrder.setDeliveryTypeID(1);
		// Start and end date and time bound the denials the generator reads; here they span the
		// whole month.
		aOrder.setParamStartDate("01.03.2003");
		aOrder.setParamStartTime("00:00:00");
		aOrder.setParamEndDate("31.03.2003");
		aOrder.setParamEndTime("23:59:59");
		OrderController.genOrderDataType4DataSet(aOrder, 1);
		// The prices come back as 3.5 and 4.5, so each article must carry its own denial price,
		// not the other's.
		for (int i = 0; i < 2; i++)
			assertEquals((3 + i) + ".5", DatabaseConnector.getSQLValue(
					"select buy_price from TmpSpNewOrderDataType4_1 where article_id = " + aArticleIDs[i], c));
	}
}
