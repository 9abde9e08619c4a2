/*
 * Builds an action from an XML action element, where the name attribute is parsed as an integer
 * action type code and each param child becomes a name/value property passed to create with the
 * event.
 */
package wfr.com;

import java.util.List;

import org.jdom.Element;

public class WFRXMLAction extends WFRAction {
    private static final long serialVersionUID = -4829350950217654666L;

    public WFRXMLAction(String event, Element eActions) throws Exception {
        // A name attribute that is missing or not an integer throws, and the exception reaches the
        // caller.
        create(ActionType.getByCode(Integer.parseInt(eActions.getAttributeValue("name"))), event, createParams(eActions.getChildren("param")));
    }

    private WebrunProperties createParams(List<Element> eParams) throws Exception {
        WebrunProperties params = new WebrunProperties();

        for (int k=0; k < eParams.size(); k++) {
            Element eParam = eParams.get(k);
            params.put(eParam.getAttributeValue("name"), eParam.getValue());
        }
        return params;
    }

}
