/*
 * Interbase DBMetadata that, like the generic variant, reports no procedures and no procedure
 * fields. It supplies || as the string concatenation operator. Its connection check query selects
 * from the rdb$database system table, which holds a single row, so the query returns one row on a
 * working connection.
 */
package wfr.database;

import java.util.List;

public class DBInterbaseMetadata extends DBMetadata {

    private static final long serialVersionUID = 1869093060767097996L;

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
	
	@Override
	public String concatOperator() {
		return "||";
	}
	
	@Override
	public String checkSQL() {
		return "SELECT 1 FROM rdb$database";
	}
	
}
