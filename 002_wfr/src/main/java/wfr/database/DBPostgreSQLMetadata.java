/*
 * PostgreSQL dialect: no procedure metadata, a fixed "||" operator and "SELECT 1" as the
 * connection check. String parameters always have their backslashes doubled, whatever
 * EscapeParamBars says.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

public class DBPostgreSQLMetadata extends DBMetadata
{
	private static final long serialVersionUID = -2490503864826283257L;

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
		return "SELECT 1";
	}
	
	@Override
	public String prepareStringParam(String value)
	{
		// Same rewrite as the base method, so a\b becomes a\\b.
		return value.replaceAll("\\\\", "\\\\\\\\");
	}
}
