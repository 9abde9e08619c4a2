/*
 * Carries an exception together with the form, component and element it came from. toString
 * formats these using the attached resources, which getRequest returns.
 */
package wfr.sys.HTMLInterface;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.util.Functions;
import wfr.util.Resources;

public class HTMLError {

	public Exception EXCEPTION;
	public WFRForm FORM;
	public WFRComponent COMPONENT;
	public HTMLElement ELEMENT;
	private Resources resources;

	public String toString() {
		return Functions.formatError(this.EXCEPTION, this.COMPONENT, this.FORM, this.resources);
	}

	public Resources getRequest() {
		return this.resources;
	}

	public void setResources(Resources r) {
		this.resources = r;
	}

}
