/*
 * Verifies that a lookup by name rejects an article flagged not salable, using a freshly inserted
 * row with a unique name.
 */
package dortetor.controller;

import static org.junit.Assert.assertFalse;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.Article;
import dortetor.data.DatabaseConnector;

public class ArticleControllerTest {

	@Test
	public void lookupByNameSkipsArticleThatIsNotSalable() throws Exception {
		Connection c = DatabaseConnector.getConnection();
		StringBuilder aName = new StringBuilder("NOSALE");
		// Each digit of the nanosecond clock becomes a letter from A to J (for example 3 becomes
		// D), so the name is unique per run and holds letters only.
		for (char d : Long.toString(System.nanoTime()).toCharArray()) aName.append((char) ('A' + d - '0'));
		DatabaseConnector.executeSQL("insert into article (group_id, producer_id, name, cyr_name, is_salable, shelf_id) values (0, 0, '"
				+ aName + "', 'Бинт', 'F', 1)", c);
		assertFalse(ArticleController.lookup(new Article(), aName.toString(), false, false, c));
	}
}
