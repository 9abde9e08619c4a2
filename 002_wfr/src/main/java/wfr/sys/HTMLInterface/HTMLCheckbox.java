/*
 * Renders a check box for forms and grids. innerHTML prints the current shown value for
 * database-bound components, and designJsObject prints one line with position, size, description,
 * value and the checked and unchecked values. getGridShowValue encodes the state for grid cells.
 * Shown values are trimmed before any comparison.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {
	private static final long serialVersionUID = 2769074306566322486L;
	
	public HTMLCheckbox(HTMLInterface htmli, WFRData data, WFRSystem sys,
			WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}
	
	/**
	 * Returns -1 when there is no result set, and also when rs.getRow throws, because that
	 * exception is swallowed.
	 */
	public int getRow() {
		int row;		
		row = -1;

		try {
			if (rs != null) 
				row = rs.getRow();
		}
		catch (Exception e) {	}
		
		return row;
	}
	
	public void innerHTML(WFRPrintWriter printWriter, String reportFileName) throws Exception {		
		if (component.isDBAware()) {
			// muda o valor somente no form onde ele e component
			out.println(a.a("") + component.getCode()
					+ a.a("") + getJsShowValue() + a.a(""));
		}
	}
	
	/**
	 * checked is 1 when the shown value matches VALOR_CHECK, 0 when it matches VALOR_UNCHECK, and
	 * otherwise 2. Both matches ignore case. For example, with check "S", uncheck "N" and stored
	 * value " s ", the trimmed "s" gives 1. The check comparison runs first, so if both properties
	 * are equal, 1 wins.
	 */
	public String getGridShowValue(HTMLElement element, int col, int row) {
		int checked = 2;
		
		if (component.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(getShowValue()))  
			checked = 1;				
		else 
			if (component.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(getShowValue()))   
				checked = 0;
		
		return a.a("") + element.getComponent().getCode() + a.a("") + checked + a.a("")
									+ a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_CHECK)) + a.a("")
										+ a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_UNCHECK)) + a.a("")
													+ component.getCode() + a.a("")
													+ getRow() + a.a("")
													+ getGridJSONProperties() + a.a("");
	}	
	
	/** Grid command of the click events, followed by the change events when change is set. */
	public String getGridClickAndChangeCommand(HTMLElement grid, int row, int column, boolean jsEscape, boolean change) throws Exception {
		// Copies onClick so that adding onChange does not change the element's own list. Click
		// events always come before change events.
		List<String> events = new ArrayList<String>(onClick);
		if (change)
			events.addAll(onChange);
		return getGridCommand(grid, events, row, column, jsEscape, true);
	}

	public String getShowValue() {	
		return super.getShowValue().trim();
	}

	public String getOldShowValue() {					
		return super.getOldShowValue().trim();
	}	
	
	public void designJsObject() throws Exception {	
		StringBuilder sbJsObject = new StringBuilder();
		
		sbJsObject.append(a.a("")).append(component.getCode());
		sbJsObject.append(a.a("").concat(this.getClass().getSimpleName()).concat(a.a("")));
		
		sbJsObject.append(component.getForm().getSystem().getCode()).append(a.a(""));
		sbJsObject.append(component.getForm().getCode()).append(a.a(""));
		sbJsObject.append(component.getCode()).append(a.a(""));
		
		
		sbJsObject.append(getX()).append(a.a(""));
		sbJsObject.append(getY()).append(a.a(""));
		sbJsObject.append(getWidth()).append(a.a(""));
		sbJsObject.append(getHeight()).append(a.a(""));
		sbJsObject.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		
		sbJsObject.append(getJsShowValue()).append(a.a(""));
		sbJsObject.append(component.getProperty(ComponentProperty.VALOR_CHECK)).append(a.a(""));
		sbJsObject.append(component.getProperty(ComponentProperty.VALOR_UNCHECK)).append(a.a(""));		
		sbJsObject.append(a.a(""));
		
		out.println(sbJsObject);
	}

}
