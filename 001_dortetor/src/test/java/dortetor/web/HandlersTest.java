/*
 * Requests the servlets behind several page links through the WebTestBase client and checks
 * redirects, page text or rows written to the database. Each test makes its data unique with the
 * base's name field.
 */
package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The handlers the pages link to: logout, producer list, measures and pharmacy editors. */
public class HandlersTest extends WebTestBase {

	@Test
	public void logoutEndsTheSession() throws Exception {
		// Logout must redirect to the login page; afterwards the main page no longer shows the
		// user name.
		assertRedirect(get("doLogout"), "login.jsp");
		assertFalse(page("main.jsp").body.contains("admin"));
	}

	@Test
	public void producerListShowsProducers() throws Exception {
		// Inserted as active so that the list shows it.
		exec("insert into producer (name, is_active) values ('" + name + "', 'T')");
		assertTrue(page("doViewProducerNom?sortfld=idsrtd1").body.contains(name));
	}

	@Test
	public void pharmacyIsSavedAndReopened() throws Exception {
		page("doEditPharmacy?action_id=1");
		// Action 1 on a new pharmacy saves it and returns to the first page of the list.
		assertRedirect(post("doEditPharmacy", "edit_pharmacy_action_id", "1", "PharmacyName", name,
				"PharmacyLibraOrderInetCustCode", "42"), "doViewPharmacyNom?offset=0");
		String id = sql("select id from pharmacy where name = '" + name + "'");
		assertEquals("42", sql("select inet_order_cust_code from libra_order_info where pharm_id = " + id));
		assertTrue(page("doEditPharmacy?pharmacy_id=" + id).body.contains(name));
	}

	@Test
	public void articleMeasuresAreEditedAndSavedWithTheArticle() throws Exception {
		page("doEditArticle?action_id=1");
		// Action 4 on the new article opens its measures editor while the article is still
		// unsaved.
		assertRedirect(post("doEditArticle", "edit_article_action_id", "4", "ArticleCyrName", name), "doEditMeasures?offset=0");
		// Action 3 posts the existing row 0 and adds a new measure of factor 10; the reply must
		// then show a second row with index 1.
		Page p = post("doEditMeasures", "edit_measures_action_id", "3", "MeasureNameID0", "1", "MeasureFactor0", "1",
				"NewMeasureNameID", "2", "NewMeasureFactor", "10");
		assertTrue(p.body, p.body.contains("MeasureFactor1"));
		// Action 1 returns to the article, and the article's own action 1 saves both; the atomic
		// measure is then expected to have factor 10.
		assertRedirect(post("doEditMeasures", "edit_measures_action_id", "1"), "doEditArticle?offset=0");
		assertRedirect(post("doEditArticle", "edit_article_action_id", "1"), "doViewArticleNom");
		assertEquals("10", sql("select m.factor from measure m join article a on a.id = m.article_id"
				+ " where a.cyr_name = '" + name + "' and m.is_atomic = 'T'"));
	}

	@Test
	public void reportKeepsItsParametersWhileTheSameReportIsAsked() throws Exception {
		// Action 3 with the parameter posted redirects to the report view.
		assertRedirect(post("doReport", "rptName", "rptAvlblQntByArts", "rptActionParam", "3", "QntUnderParam", "7"),
				"doViewReport?newView=1");
		// Reopening the same report's parameters must show 7 again; (?s) lets the dot cross the
		// page's line breaks.
		assertTrue(page("doReport?rptName=rptAvlblQntByArts&setRptParams=1").body.matches("(?s).*QntUnderParam[^>]*value=\"7\".*"));
	}

	/** The script is my_js/dataCheck.js on every page; there is no data_check.js. */
	@Test
	public void orderPageLoadsNoMissingScript() throws Exception {
		assertFalse(page("doEditOrder?action_id=1").body.contains("data_check.js"));
	}
}
