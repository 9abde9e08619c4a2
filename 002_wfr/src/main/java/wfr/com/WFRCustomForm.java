/*
 * Builds a form from only a parent system and a code, copying the system's resources. It supplies
 * null form properties and a null component list, and `updateLog` does nothing.
 */
package wfr.com;

import java.util.List;

import wfr.database.DBConnection;

public class WFRCustomForm extends WFRForm {

	private static final long serialVersionUID = 5031870524615146789L;

	public WFRCustomForm(WFRSystem parent, int code) throws Exception {
		this.sys = parent;
		this.code = code;
		this.codeStr = String.valueOf(code);
		this.resources = sys.getResources();
	}

	@Override
	protected WebrunProperties createFormProperties() throws Exception {
		return null;
	}

	@Override
	protected List<WFRComponent> createComponentsList() throws Exception {
		return null;
	}

	@Override
	public void updateLog(boolean insert, DBConnection con) throws Exception {
	}
}
