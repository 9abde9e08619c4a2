/*
 * Timer component that builds on the flow-component base class, marks itself as a JavaScript
 * component and applies a clock font from its properties.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Map;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLTimer extends HTMLMakerFlowComponent {

	private static final long serialVersionUID = -2472843317957199572L;

	
    public HTMLTimer(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
            PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);

    }


    @Override
    protected boolean isJavascriptComponent() {
        return true;
    }


	/**
	 * When the base map has a "fonteRelogio" entry, its text is turned into a font and set on the
	 * component; the map is returned unchanged. The local map shadows the field, so this.component
	 * is needed.
	 */
	@Override
	protected Map<String, Object> createComponentProperties() throws Exception {
		Map<String, Object> component = super.createComponentProperties ();
		if (component.containsKey("fonteRelogio")) {
			this.component.setFont(WFRAppearance.getFont ((String)component.get("fonteRelogio")));
		}
		return component;
	}

}
