/*
 * Renders a container component as a page element, adding only an optional maximum-width setting
 * to the JavaScript object the parent class emits and writing no inner markup.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLContainer extends HTMLElement {
	
	private static final long serialVersionUID = -7967953585184761582L;

	/**
	 * The constructor load the container.
	 */
	public HTMLContainer(HTMLInterface htmlInterface, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, data, sys, component, rs, out);
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();		
		// The property defaults to "0" when unset, and "0" means no limit, so nothing is emitted;
		// any other value is written unquoted into the script and must therefore be a valid
		// JavaScript expression such as 600.
		String maxWidth = component.getProperty(ComponentProperty.LARGURA_MAXIMA, "0");
		if(!maxWidth.equals("0")) {
			out.println("d.c_" + component.getCode() + ".maxWidth = " + maxWidth +";" );
		}
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String jsParent) throws Exception {
	}

}
