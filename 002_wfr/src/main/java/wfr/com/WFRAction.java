/*
 * Describes one configured action: its type, the event it runs on (moment) and its property set.
 * `loadActionsFromXML` reads EVENT elements that hold ACTION elements and builds one action for
 * each ACTION. It groups the actions by the event's TYPE attribute. For CHANGE_VALUE actions,
 * `create` derives the dependent field names from the "Lista de Campos" parameter. The rule checks
 * combine code 12 with the "Destino" parameter.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class WFRAction implements Serializable {

	private static final long serialVersionUID = -7563937872655087659L;

	protected int code;

	protected ActionType type = ActionType.UNKNOW;

	protected String moment;

	protected ArrayList<String> fields;

	protected WebrunProperties parameters;

	/**
	 * Leaves fields, moment and parameters null, and type UNKNOW with code 0, until `create` runs.
	 */
	public WFRAction() throws Exception {
	}

	public WFRAction(ActionType type, String moment, WebrunProperties properties) throws Exception {
		create(type, moment, properties);
	}

	protected void create(ActionType type, String moment, WebrunProperties properties) throws Exception {
		this.type = type;
		this.code = type.getCode();
		this.moment = moment;
		this.parameters = properties;
		// Actions other than CHANGE_VALUE keep this empty list as their dependent fields.
		fields = new ArrayList<String>();

		if (this.type == ActionType.CHANGE_VALUE) {
			String children = getParam("Lista de Campos");
			// Each line must look like name=value, and only the text before its first '=' is kept.
			// For example, "CUSTOMER=10\nTOTAL=5" gives [CUSTOMER, TOTAL].
			StringTokenizer tokens = new StringTokenizer(children, "\n");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				String field = token.substring(0, token.indexOf("="));
				fields.add(field);
			}
			fields.trimToSize();
		}
	}

	public int getCode() {
		return code;
	}

	public ActionType getType() {
		return type;
	}

	public String getMoment() {
		return moment;
	}

	public List<String> getDependentFields() {
		return fields;
	}

	public String getParam(String name) {
		return parameters.getString(name);
	}

	public WebrunProperties getParameters() {
		return parameters;
	}

	/**
	 * A missing file yields an empty map. If two EVENT elements share a TYPE, put keeps only the
	 * later one's list.
	 */
	public static Map<String, List<WFRAction>> loadActionsFromXML(File sourceFile) throws Exception {
		Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>();

		if (sourceFile.exists()) {
			Document doc;
			SAXBuilder builder = new SAXBuilder();
			ActionType actionType = null;

			doc = builder.build(sourceFile);
			List xmlEvents = doc.getRootElement().getChildren("EVENT");
			for (Iterator itEvent = xmlEvents.iterator(); itEvent.hasNext();) {
				Element xmlEvent = (Element) itEvent.next();
				String event = xmlEvent.getAttributeValue("TYPE");
				List xmlActions = xmlEvent.getChildren("ACTION");
				// Keeps the ACTION elements in document order, so the list order matches the file.
				ArrayList<WFRAction> eventActions = new ArrayList<WFRAction>();

				for (Iterator itAction = xmlActions.iterator(); itAction.hasNext();) {
					Element xmlAction = (Element) itAction.next();
					actionType = ActionType.getByDescription(xmlAction.getAttributeValue("TYPE"));

					WebrunProperties props = new WebrunProperties();
					props.load(xmlAction.getChild("PROPERTIES"));

					eventActions.add(new WFRAction(actionType, event, props));
				}
				eventActions.trimToSize();
				actions.put(event, eventActions);
			}
		}

		return actions;
	}

	public boolean isRule() {
		return code == 12;
	}

	/**
	 * Only an action with code 12 and "Destino" exactly "2" counts; a null parameter gives false.
	 */
	public boolean isServerRule() {
		String to = getParam("Destino");
		return isRule() && (to != null) && to.equals("2");
	}

	public boolean isClientRule() {
		String to = getParam("Destino");
		return isRule() && (to != null) && to.equals("1");
	}
}
