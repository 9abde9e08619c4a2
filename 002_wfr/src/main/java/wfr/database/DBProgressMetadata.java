/*
 * Progress dialect: after the base settings load, it rereads a few keys with Progress defaults.
 * The connection check then queries SYSPROGRESS.SYSTABLES, and concatenation defaults to nested
 * concat(...) calls because ConcatIsOperator now defaults to false. No procedure metadata is
 * offered.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import wfr.util.Functions;

public class DBProgressMetadata extends DBMetadata
{
	private static final long serialVersionUID = -6292287386896242451L;
	
	@Override
	public void setConnection(DBConnection db)
	{
		super.setConnection(db);
		
		checkSQLCommand = getConfig("CheckSQLCommand", "SELECT TOP 0 1 FROM SYSPROGRESS.SYSTABLES");
		concatOpr = getConfig("ConcatOperator", "concat");
		// The one-argument getConfig has no default and returns "" when config is null.
		upperFunctionStart = getConfig("UpperFunctionStart");
		upperFunctionEnd = getConfig("UpperFunctionEnd");
		concatIsOperator = Functions.stringToBoolean(getConfig("ConcatIsOperator","false"));
	}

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
}
