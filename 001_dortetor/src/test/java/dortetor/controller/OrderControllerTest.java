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
		DatabaseConnector.executeSQL("insert into article (cyr_name, is_salable, min_reserve, max_reserve) values ('Витамин C', 'T', 20, 50)", c);
		int aArticleID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("insert into measure (article_id, measure_name_id, factor, is_atomic) values (" + aArticleID + ", 1, 1, 'T')", c);
		int aMeasureID = DatabaseConnector.getLastID(c);
		DatabaseConnector.executeSQL("update article set min_reserve_measure_id = " + aMeasureID + ", auto_delivery_measure_id = "
				+ aMeasureID + " where id = " + aArticleID, c);
		int aDelID = 1 + Integer.parseInt(DatabaseConnector.getSQLValue("select coalesce(max(id), 0) from (select id from delivery union all select id from delivery_item) t", c));
		DatabaseConnector.executeSQL("insert into delivery (id, pharm_id, del_type_id) values (" + aDelID + ", 1, 1)", c);
		DatabaseConnector.executeSQL("insert into delivery_item (id, pharm_id, delivery_id, articleid, quantity, quantity_left) values ("
				+ aDelID + ", 1, " + aDelID + ", " + aArticleID + ", 15, 15)", c);

		Order aOrder = new Order();
		aOrder.setConnection(c);
		aOrder.setDeliveryTypeID(1);
		OrderController.genOrderDataType1DataSet(aOrder, 1);
		assertEquals("35", DatabaseConnector.getSQLValue(
				"select quantity_ordered from TmpSpNewOrderDataType1_1 where article_id = " + aArticleID, c));
	}
}
