/*
 * Opens the list screens, checks that item screens require their list's right, and saves a new
 * item through each nomenclature editor before counting the row by name in its table. saveNew()
 * follows the editor's own sequence: open it with action 1, then post the confirm action with the
 * fields and expect a redirect to the list. Names come from the base's unique name, so exactly one
 * row per table is expected.
 */
package dortetor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The list screens and the nomenclature editors: new item, save, row in the central table. */
public class NomenclatureTest extends WebTestBase {

	@Test
	public void listScreensOpen() throws Exception {
		for (String list : new String[] {"doViewArticleNom", "doViewArticleGroupNom", "doViewSupplierNom",
				"doViewMeasureNameNom", "doViewPharmacyNom", "doViewAppUserNom", "doViewActionRequests",
				"doViewOrderList", "doViewDeliveryList?deltypeid=1"}) {
			Page p = page(list);
			// Each list must show the signed-in user line.
			assertTrue(list, p.body.contains("Потребител: admin"));
			// PharmacyServlet serves no delete, NomFilterController no pharmacy, user or order filter (nom_type 6-8)
			assertTrue(list, !p.body.contains("doEditPharmacy?action_id=3") && !p.body.matches("(?s).*nom_type=[678]'.*"));
		}
	}

	/** A screen that shows one item asks for the right its list asks for. */
	@Test
	public void itemScreensNeedTheirListsRight() throws Exception {
		// Signs in as a user with no rights, so every item screen must redirect to the
		// no-permission page.
		loginWithoutRights();
		for (String item : new String[] {"doEditActionRequest?action_request_id=1", "doEditAppUser?app_user_id=2", "doEditArticle?article_id=1", "doEditArticleGroup?group_id=0", "doEditSupplier?supplier_id=1", "doEditProducer?producer_id=0", "doEditMeasureName?measure_name_id=1", "doEditPharmacy?pharmacy_id=1"}) {
			assertRedirect(get(item), "no_permission.jsp");
		}
	}

	/** Opens the editor for a new item, posts the fields with the confirm action, expects the list. */
	private void saveNew(String editor, String confirmParam, String list, String... fields) throws Exception {
		// Appends action_id=1 with & or ? depending on whether the editor URL already has a query.
		page(editor + (editor.contains("?") ? "&" : "?") + "action_id=1");
		// The post goes to the servlet path without the query string.
		editor = editor.split("\\?")[0];
		// The confirm parameter and its value 1 come first, then the fields in the order given.
		String[] form = new String[fields.length + 2];
		form[0] = confirmParam;
		form[1] = "1";
		System.arraycopy(fields, 0, form, 2, fields.length);
		assertRedirect(post(editor, form), list);
	}

	private void assertSaved(String table) {
		// Exactly one row must hold the name; a duplicate save would give 2.
		assertEquals("1", sql("select count(*) from " + table + " where name = '" + name + "'"));
	}

	@Test
	public void articleGroupIsSavedWithChangeRequest() throws Exception {
		saveNew("doEditArticleGroup", "edit_article_group_action_id", "doViewArticleGroupNom",
				"ArticleGroupName", name, "ArticleGroupMaxOverrate", "10", "ArticleGroupTicketGroup", "2");
		assertSaved("article_group");
		// Saving also writes a change request row under the same name.
		assertEquals("1", sql("select count(*) from nom_update_article_group where name = '" + name + "'"));
	}

	@Test
	public void supplierIsSaved() throws Exception {
		// stickers must be unique, also among the change requests
		String sticker = sql("select concat(char(65 + n div 26), char(65 + n mod 26)) from (select count(*) n from nom_update_supplier) c");
		saveNew("doEditSupplier", "edit_supplier_action_id", "doViewSupplierNom", "SupplierName", name, "SupplierSticker", sticker);
		assertSaved("supplier");
	}

	/** An empty sticker is always accepted, also while another change request has none. */
	@Test
	public void suppliersWithoutStickerAreSaved() throws Exception {
		saveNew("doEditSupplier", "edit_supplier_action_id", "doViewSupplierNom", "SupplierName", name + "a", "SupplierSticker", "");
		// The second save with an empty sticker must still succeed while the first request also
		// has none.
		saveNew("doEditSupplier", "edit_supplier_action_id", "doViewSupplierNom", "SupplierName", name, "SupplierSticker", "");
		assertSaved("supplier");
	}

	@Test
	public void producerIsSaved() throws Exception {
		saveNew("doEditProducer", "edit_producer_action_id", "doViewProducerNom", "ProducerName", name);
		assertSaved("producer");
	}

	@Test
	public void measureNameIsSaved() throws Exception {
		saveNew("doEditMeasureName", "edit_measure_name_action_id", "doViewMeasureNameNom",
				"MeasureNameName", name, "MeasureNameShortName", "оп");
		assertSaved("measure_name");
	}

	@Test
	public void articleIsSavedWithDefaultMeasure() throws Exception {
		saveNew("doEditArticle", "edit_article_action_id", "doViewArticleNom", "ArticleCyrName", name, "ArticleName", "T");
		assertEquals("1", sql("select count(*) from article where cyr_name = '" + name + "'"));
		// A new article gets one atomic measure without a visit to the measures editor.
		assertEquals("1", sql("select count(*) from measure m join article a on a.id = m.article_id"
				+ " where a.cyr_name = '" + name + "' and m.is_atomic = 'T'"));
	}

	@Test
	public void userIsSavedAndCanSignIn() throws Exception {
		// add_group_id_param puts the new user in group 1; saveNew strips it from the post URL.
		saveNew("doEditAppUser?add_group_id_param=1", "edit_app_user_action_id", "doViewAppUserNom",
				"AppUserName", name, "AppUserPwd1", "pw", "AppUserPwd2", "");
		assertSaved("app_user_central");
		// Drops the session cookie so that the login is made as the new user.
		cookie = null;
		assertRedirect(post("doLogin", "username", name, "password", "pw"), "main.jsp");
	}

	@Test
	public void tooLongMeasureNameIsNotSaved() throws Exception {
		String count = sql("select count(*) from measure_name");
		page("doEditMeasureName?action_id=1");
		Page p = post("doEditMeasureName", "edit_measure_name_action_id", "1",
				"MeasureNameName", name + "x".repeat(100), "MeasureNameShortName", "оп");
		// Status 200 means the form came back instead of a redirect to the list.
		assertEquals(p.body, 200, p.code);
		// The table must hold the same number of rows as before the post.
		assertEquals(count, sql("select count(*) from measure_name"));
	}
}
