/*
 * Slider component that passes its constructor arguments straight to the flow-component base
 * class.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLSlider extends HTMLMakerFlowComponent {
	private static final long serialVersionUID = -7488386954425363986L;

	public HTMLSlider(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs,
            PrintWriter out) throws Exception {
        super(htmli, data, sys, component, rs, out);

    }

	

	/**
	 * Returns true in every case, marking this slider as a JavaScript component.
	 */
	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}

	

}
