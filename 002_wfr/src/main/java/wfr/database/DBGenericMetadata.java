/*
 * DBMetadata variant that reports that no stored procedure exists and that any procedure has no
 * input or output fields, returning immutable empty lists from Collections.emptyList.
 */
package wfr.database;

import java.util.List;

public class DBGenericMetadata extends DBMetadata {

    private static final long serialVersionUID = 7851706993582350048L;

    @Override
	public boolean procedureExists(String procedure) {
		return false;
	}

	@Override
	public List<String> procedureINFields(String procedureName) {
		return java.util.Collections.emptyList();
	}	
	
	@Override
    public List<String> procedureOUTFields(String procedure) {
        return java.util.Collections.emptyList();
    }  	
	
}
