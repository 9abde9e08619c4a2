/*
 * Writes the client script for a wait component. The script is a JS constructor named after the
 * runtime class, called with the system, form and component codes, position, size and a quoted
 * text, followed by an initComponent call. The element is kept out of tab order.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLWait extends HTMLElement {
	private static final long serialVersionUID = 1L;

	public HTMLWait(HTMLInterface htmli, WFRData data, WFRSystem sys,
			WFRComponent component, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmli, data, sys, component, rs, out);
		tabable = false;
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("d.c_").append(component.getCode()).append(" = new ")
				.append(getClass().getSimpleName()).append("('");
		sb.append(component.getForm().getSystem().getCode()).append("', ");
		sb.append(component.getForm().getCode()).append(", ");
		sb.append(component.getCode()).append(", ");
		sb.append(getX()).append(", ");
		sb.append(getY()).append(", ");
		sb.append(getWidth()).append(", ");
		sb.append(getHeight()).append(", '");
		// DB-aware components show the record's value, and other components show their
		// description.
		if (component.isDBAware()) {
			sb.append(getJsShowValue()).append("'");
		} else {
			sb.append(getDescription()).append("'");
		}
		sb.append(");");
		out.println(sb);
		initializeComponent(out);
		return;
	}

	@Override
	public int getWidth() {
		return component.getWidth();
	}

	public void initializeComponent(PrintWriter out) {
		out.println("d.c_" + component.getCode() + ".initComponent()");
		return;
	}
}
