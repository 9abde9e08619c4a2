/*
 * Oracle dialect: no procedure metadata, a fixed "||" concatenation operator that ignores the
 * ConcatOperator setting, and a fixed connection check against Dual. The other settings still come
 * from the driver config.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

public class DBOracleMetadata extends DBMetadata
{
	private static final long serialVersionUID = 3316911867417244232L;

	@Override
	public boolean procedureExists(String procedure)
	{
		return false;
	}
	
	@Override
	public List<String> procedureINFields(String procedure)
	{
		return Collections.emptyList();
	}
	
	@Override
	public List<String> procedureOUTFields(String procedure)
	{
		return Collections.emptyList();
	}
	
	@Override
	public String concatOperator()
	{
		return "||";
	}
	
	@Override
	public String checkSQL()
	{
		return "SELECT 1 FROM Dual";
	}
}
