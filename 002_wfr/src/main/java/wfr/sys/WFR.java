package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

/**
 * A loaded system: the system object built from its .wfre file.
 */
public class WFR {
	private WFRSystem system;

	public WFR(WFREFile file) throws Exception {
		system = WFRSystem.getInstance(file);
	}

	public WFRSystem getSystem() {
		return system;
	}
}
