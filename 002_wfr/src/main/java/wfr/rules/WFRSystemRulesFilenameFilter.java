package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import wfr.com.WFRSystem;

/**
 * The Class WFRSystemRulesFilenameFilter.
 */
public class WFRSystemRulesFilenameFilter implements FilenameFilter {

	private WFRSystem sys;
	
	/**
	 * Constructor for WFRSystemRulesFilenameFilter.
	 * @param sys a {@link wfr.com.WFRSystem} object.
	 */
	public WFRSystemRulesFilenameFilter(WFRSystem sys){
		this.sys = sys;
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean accept(File dir, String fileName) {
		if(fileName != null && fileName.startsWith(RulesFunctions.reduceVariable(this.sys.getCode())) && fileName.endsWith(".java"))
			return true;
		return false;
	}

}
