/*
 * Checks that a maker-report menu entry builds its JavaScript link without any form being added to
 * the system. EmptySystem supplies a WFRSystem that has only a code and empty form maps, and its
 * loading and lookup overrides return null or empty values or do nothing.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;

public class WFRMenuMakerReportTest {

	/** A system with no source behind it; the maker-report entry needs only its code and its forms. */
	public static class EmptySystem extends WFRSystem {
		/**
		 * The code and both form maps are set directly, since nothing loads them for this system.
		 */
		public EmptySystem(String code) {
			this.code = code;
			this.forms = new HashMap<String, WFRForm>();
			this.formsByGuid = new HashMap<String, WFRForm>();
		}

		@Override protected List<WFRForm> createFormList() { return null; }
		@Override protected List<WebrunProperties> createSystemDataDictionary() { return null; }
		@Override protected List<WebrunProperties> createSystemDataTypes() { return null; }
		@Override protected List<WFRMenu> createSystemMenus(DBConnection dbConnect) { return null; }
		@Override protected void createSystemProperties() { }
		@Override public List<WFRAction> getActions(String event) { return null; }
		@Override public Map<String, List<WFRAction>> getAllActions() { return null; }
		@Override public WFRForm getForm() { return null; }
		@Override public String getProperty(ComponentProperty property) { return ""; }
		@Override public WFRReport getReport(String reportName, DBConnection db) { return null; }
		@Override protected WFRForm loadForm(DBConnection db, String code) { return null; }
		@Override public void reloadForm(String code, DBConnection db) { }
		@Override public void reloadReport(String code) { }
		@Override public void updateSubconection(Integer connectionId, String propName, WFREFile wfreFile, Boolean toSave) { }
	}

	@Test
	public void entryIsBuiltBeforeItsFormIsLoaded() throws Exception {
		EmptySystem sys = new EmptySystem("VND");
		// The link carries the system code VND, 7 as a quoted string, the caption and 'false'; the
		// 3 does not appear in it.
		WFRMenuMakerReport entry = new WFRMenuMakerReport(sys, 3, 7, "Vendas");
		assertEquals("javascript:openWFRMakerReport('VND', '7', 'Vendas', 'false');", entry.jsLink());
		// The form map is still empty after jsLink, so building the link added no form.
		assertTrue(sys.getForms().isEmpty());
	}
}
