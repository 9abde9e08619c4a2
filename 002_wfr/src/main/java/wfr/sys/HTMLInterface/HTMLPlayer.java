/*
 * Renders a player component through the inherited flow-component machinery of
 * HTMLMakerFlowComponent, changing only one thing: it reports itself as a JavaScript component,
 * and the constructor passes every argument straight to the superclass.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLPlayer extends HTMLMakerFlowComponent{

	private static final long serialVersionUID = 4626187451768952843L;

	public HTMLPlayer(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _comp, ResultSet _rs, PrintWriter _out) throws Exception {
		super(_htmli, _data, _sys, _comp, _rs, _out);
	}

	@Override
	protected boolean isJavascriptComponent() {
		return true;
	}
}
