/*
 * Tests three HTMLElement behaviours on hand-built forms and components that need no loaded
 * system. isActionSQL is checked against a form whose one component has a value-changing action
 * that names one query. The combo box script is checked for quote escaping. A detail panel is
 * designed while another panel is designed on a second thread, and the values read through
 * HTMLDetailPanel's static getters must still be those of the panel on the current thread.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import wfr.com.ActionType;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Resources;

public class HTMLElementTest {

	@Test
	public void onlySqlThatAValueActionOfTheFormNamesIsAccepted() throws Exception {
		WebrunProperties params = new WebrunProperties();
		// The NOME entry carries its query inside SQL(...); that query text is what isActionSQL
		// must find among the form's actions.
		params.put("Lista de Campos", "NOME=SQL(\"SELECT NOME FROM CLIENTE WHERE ID = %1\")\tID<>NULL");
		final List<WFRAction> valueActions = Collections.singletonList(new WFRAction(ActionType.CHANGE_VALUE, "Ao Sair", params));
		final WFRComponent component = new WFRComponent() {
			{
				// Instance initializer: the action list is registered under the event name in the
				// component's own actions map.
				this.actions.put("Ao Sair", valueActions);
			}
		};
		WFRForm form = new WFRForm() {
			{
				this.components.put("1", component);
			}

			// updateLog, createComponentsList and createFormProperties are stubbed so the
			// anonymous form builds with no log, components or properties.
			protected void updateLog(boolean logable, DBConnection db) {
			}

			protected List<WFRComponent> createComponentsList() {
				return null;
			}

			protected WebrunProperties createFormProperties() {
				return null;
			}
		};

		assertTrue(HTMLElement.isActionSQL(form, "SELECT NOME FROM CLIENTE WHERE ID = %1"));
		// A query that none of the form's actions names is refused, even though it is valid SQL.
		assertFalse(HTMLElement.isActionSQL(form, "SELECT SENHA FROM USUARIO"));
	}

	/** A component at the given top, on a form of a system that holds nothing. */
	private static WFRComponent component(final String y) {
		// A refusing test system with code 1 and lock time 0, whose getResources returns null, so
		// the component's form belongs to a system with nothing loaded.
		final WFRSystem system = new HTMLInterfaceTest.WrongPasswordSystem("1", "0") {
			@Override
			public Resources getResources() {
				return null;
			}
		};
		final WFRForm owner = new WFRForm() {
			{
				this.sys = system;
			}

			protected void updateLog(boolean logable, DBConnection db) {
			}

			protected List<WFRComponent> createComponentsList() {
				return null;
			}

			protected WebrunProperties createFormProperties() {
				return null;
			}
		};
		return new WFRComponent() {
			{
				this.form = owner;
				// Only the vertical position is set; the detail panel test below expects the
				// panel's top to be this value, 100.
				this.properties.put(ComponentProperty.POSICAO_Y, y);
			}

			@Override
			public String getDescription() {
				return "";
			}
		};
	}

	@Test
	public void comboBoxScriptEscapesTheShownLabel() throws Exception {
		WFRComponent component = component("0");
		StringWriter script = new StringWriter();
		// getShowValue is overridden to return a label with an apostrophe, which designJsObject
		// must escape inside its single-quoted script string.
		new HTMLComboBox(null, null, component.getForm().getSystem(), component, null, new PrintWriter(script)) {
			@Override
			public String getShowValue() {
				return "It's";
			}
		}.designJsObject();
		assertTrue(script.toString(), script.toString().contains("It\\'s"));
	}

	/** A detail panel whose inner form, while it designs its children, has other designed on another thread. */
	private static HTMLDetailPanel detailPanel(String top, final HTMLDetailPanel other) throws Exception {
		WFRComponent component = component(top);
		HTMLDetailPanel panel = new HTMLDetailPanel(null, null, component.getForm().getSystem(), component, null, new PrintWriter(new StringWriter()));
		// parentForm is replaced by a form that creates and lists no elements, so designJsInit
		// reaches designJsComponents without real children.
		panel.parentForm = new HTMLForm(null, null, null, null, null, null, null, false, null) {
			public void create(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean useCache, HttpServletRequest request) {
			}

			public void createElements() {
			}

			public List<HTMLElement> getElements() {
				return Collections.emptyList();
			}

			// Runs while the outer panel designs its children: the other panel's designJsInit runs
			// on a new thread and task.get() waits for it. The assertions then check that this
			// thread still sees its own panel flag and top of 100, not the 300 set on the other
			// thread.
			public void designJsComponents(String ref, boolean onlyDate) throws Exception {
				if (other != null) {
					FutureTask<Void> task = new FutureTask<Void>(() -> { other.designJsInit("p"); return null; });
					new Thread(task).start();
					task.get();
					assertTrue(HTMLDetailPanel.getisDetailPanel());
					assertEquals(100, HTMLDetailPanel.getTopDetailPanel());
				}
			}
		};
		// The private form field is set by reflection to the same stub, so both fields point at
		// one form.
		Field form = HTMLDetailPanel.class.getDeclaredField("form");
		form.setAccessible(true);
		form.set(panel, panel.parentForm);
		return panel;
	}

	@Test
	public void detailPanelKeepsItsOffsetWhileAnotherThreadDesignsOne() throws Exception {
		// The inner call builds the panel at top 300 that is designed on the second thread; the
		// outer panel at top 100 is designed on the test thread.
		detailPanel("100", detailPanel("300", null)).designJsInit("p");
	}
}
