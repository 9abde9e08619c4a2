/*
 * Builds a form component from an XML component element. The constructor assigns a generated code,
 * takes the type from the first character of COM_TIPO and links the form. It then calls create
 * with properties read from property children and actions grouped by event from event children.
 * element and form are assigned first because both factory methods read them.
 */
package wfr.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class WFRXMLComponent extends WFRComponent {
	private static final long serialVersionUID = -740108140627706904L;

	/**
	 * A counter shared across all instances; the first code handed out is 100000001 and each new
	 * component adds one, and synchronized keeps concurrent constructions from getting the same
	 * code.
	 */
	private static int maxXMLCode=100000000;
	protected static synchronized int getXMLGenCode() { return ++maxXMLCode; }
	
	private Element element;

	public WFRXMLComponent(WFRForm f, Element e) throws Exception {
		element=e;
		code = getXMLGenCode();
		type=e.getAttribute("COM_TIPO").getValue().charAt(0);
		formCode = f.getCode();
		form=f;
		WebrunProperties properties = createComponentProperties();
		create(db, f, properties, createComponentActions());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties propriedades = new WebrunProperties();
		
		List<Element> props = element.getChildren("property");
		for (Element p : props) {
			String value="";
			value=p.getValue();
			if (value==null) value="";
			// CodigoForm holds a GUID, which is replaced by the system's numeric code for it.
			if (p.getAttribute("name").getValue().equalsIgnoreCase("CodigoForm")) value = String.valueOf(form.getSystem().getGuidCode(p.getValue()));  
			propriedades.put(p.getAttribute("name").getValue(), value);
		}
		return propriedades;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map<String,List<WFRAction>> createComponentActions() throws Exception {
		actions = new HashMap<String,List<WFRAction>>();
		dependentFields = new ArrayList<String>();
		List<Element> events = element.getChildren("event");
		for (int i=0; i<events.size(); i++) {
			Element ev = events.get(i);
			// Event elements with the same name share one list, so their actions are appended in
			// document order.
			List<WFRAction> actionList = actions.get(ev.getAttribute("name").getValue());
			if (actionList == null) {
				actionList = new ArrayList<WFRAction>();
				actions.put(ev.getAttribute("name").getValue(), actionList);
			}
			List<Element> actionsVec = ev.getChildren("action");
			for(int j=0; j<actionsVec.size(); j++) {
				WFRAction action = new WFRXMLAction(ev.getAttribute("name").getValue(), actionsVec.get(j));
				actionList.add(action);
			}
		}
		return actions;
	}
}
