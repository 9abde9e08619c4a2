package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import wfr.com.ActionType;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;

public class HTMLElementTest {

	@Test
	public void onlySqlThatAValueActionOfTheFormNamesIsAccepted() throws Exception {
		WebrunProperties params = new WebrunProperties();
		params.put("Lista de Campos", "NOME=SQL(\"SELECT NOME FROM CLIENTE WHERE ID = %1\")\tID<>NULL");
		final List<WFRAction> valueActions = Collections.singletonList(new WFRAction(ActionType.CHANGE_VALUE, "Ao Sair", params));
		final WFRComponent component = new WFRComponent() {
			{
				this.actions.put("Ao Sair", valueActions);
			}
		};
		WFRForm form = new WFRForm() {
			{
				this.components.put("1", component);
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

		assertTrue(HTMLElement.isActionSQL(form, "SELECT NOME FROM CLIENTE WHERE ID = %1"));
		assertFalse(HTMLElement.isActionSQL(form, "SELECT SENHA FROM USUARIO"));
	}
}
