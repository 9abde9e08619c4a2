/*
 * Holds the SQL dialect settings for one database driver and builds dialect-specific SQL fragments
 * from them. setConnection stores the connection and loads each setting from the database config
 * section for that connection's driver name, falling back to defaults. Subclasses call it first
 * and then override some settings or methods. concatValues picks one of three ways to join
 * expressions, driven by concatOperator and concatIsOperator. Procedure lookups are left to each
 * subclass.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public abstract class DBMetadata implements Serializable
{
	private static final long serialVersionUID = 1287129153162621938L;
	
	protected DBConnection db;
	protected Config config;
	protected String emptyINSERT;
	protected boolean autoincSuport;
	protected String concatOpr;
	protected String checkSQLCommand;
	protected boolean concatIsOperator;
	protected String upperFunctionStart;
	protected String upperFunctionEnd;
	protected boolean removeNonAsciiCharsOnTextSearch;
	protected boolean escapeBars;
	protected boolean caseSensitive;
	protected boolean forceLowerCase;
	
	/**
	 * Must run before any getter that depends on config; getConfig and existsKey call
	 * db.getDriverName(), so db has to be set.
	 */
	public void setConnection(DBConnection conn)
	{
		db = conn;
		config = WFRConfig.database();
		
		checkSQLCommand = getConfig("CheckSQLCommand", "");
		concatOpr = getConfig("ConcatOperator", "+");
		autoincSuport = Functions.stringToBoolean(getConfig("AutoincSupport", "true"));
		emptyINSERT = getConfig("EmptyInsert", "");
		upperFunctionStart = getConfig("UpperFunctionStart", "UPPER(");
		upperFunctionEnd = getConfig("UpperFunctionEnd", ")");
		removeNonAsciiCharsOnTextSearch = Functions.stringToBoolean(getConfig("removeNonAsciiCharsOnTextSearch","false"));
		concatIsOperator = Functions.stringToBoolean(getConfig("ConcatIsOperator","true"));
		this.escapeBars = Functions.stringToBoolean(getConfig("EscapeParamBars", "false"));
		this.forceLowerCase = Functions.stringToBoolean(getConfig("ForceLowerCase", "false"));
		this.caseSensitive = Functions.stringToBoolean(getConfig("CaseSensitive", "true"));
	}
	
	public void releaseConnection()
	{
		db = null;
	}
	
	public String getConfig(String key)
	{
		if (config != null)
			return config.get(db.getDriverName(), key);
		return "";
	}
	
	/**
	 * Returns def when there is no config or the key is absent for this driver, so a key that is
	 * present still wins over the default even if its value is empty.
	 */
	public String getConfig(String key, String def)
	{
		if (config != null && existsKey(key))
			return config.get(db.getDriverName(), key);
		return def;
	}
	
	public boolean existsKey(String key)
	{
		if (config != null)
			return config.exists(db.getDriverName(), key);
		return false;
	}
	
	public abstract boolean procedureExists(String procedure);
	public abstract List<String> procedureINFields(String procedure);
	public abstract List<String> procedureOUTFields(String procedure);
	
	public String suportEmptyINSERT()
	{
		return emptyINSERT;
	}
	
	public final boolean hasAutoincSuport()
	{
		return autoincSuport;
	}
	
	public String concatOperator()
	{
		return concatOpr;
	}
	
	/**
	 * Null or empty input gives "", and a single value is returned unchanged even if it is null or
	 * blank. Otherwise an operator containing "{0}" is treated as a mask, which takes priority
	 * over concatIsOperator.
	 */
	public String concatValues(String... values)
	{
		if (values != null && values.length != 0)
		{
			if (values.length == 1)
				return values[0];
			if (concatOperator().contains("{0}"))
				return concatMasked(values);
			if (concatIsOperator)
				return concatOperatorValues(values);
			else
				return concatFunctionValues(values);
		}
		else
			return "";
	}
	
	/**
	 * Null and empty values are dropped first. Each step then passes the mask, the result so far
	 * and the next item to Functions.formatMessage, so three items fold left as mask(mask(a, b),
	 * c).
	 */
	public String concatMasked(String... values)
	{
		List<String> items = new ArrayList<String>();
		for (String value : values) 
		{
			if (value != null && value.length() > 0)
				items.add(value);
		}
		if (items.size() > 1)
		{
			String result = items.get(0);
			for (int i = 1; i < items.size(); i++) 
			{
				result = Functions.formatMessage(concatOperator(), result, items.get(i));
			}
			return result;
			
		}
		if (items.size() == 1)
			return items.get(0);
		else
			return "";
	}
	
	/**
	 * Skips null and empty values and joins the rest with the operator padded by spaces, e.g. "a",
	 * "", "b" with "+" gives "a + b"; values holding only whitespace are kept here.
	 */
	private String concatOperatorValues(String... values)
	{
		boolean first = true;
		StringBuilder sql = new StringBuilder();
		for (String value : values) 
		{
			if (value != null && value.length() != 0)
			{
				if (first)
				{
					sql.append(value);
					first = false;
				}
				else
					sql.append(" ").append(concatOperator()).append(" ").append(value);
			}
		}
		return sql.toString();
	}
	
	/**
	 * Builds nested two-argument calls. With operator "concat" and a, b, c it goes "concat(a",
	 * then "concat(a, b)", then prepends another "concat(" and appends ", c)" for
	 * "concat(concat(a, b), c)". Null and blank values are skipped; a single usable value is
	 * returned bare and none gives "".
	 */
	private String concatFunctionValues(String... values)
	{
		StringBuilder sql = new StringBuilder();
		if (values != null && values.length > 0)
		{
			int terms = 0;
			String firstItem = null;
			String masterCall = concatOperator() + "(";
			for (String value : values) 
			{
				if (value != null && value.trim().length() != 0)
				{
					if (terms == 0)
					{
						firstItem = value;
						sql.append(masterCall).append(value);
					}
					else
					{
						// Nest the calls, as the concat function takes two arguments
						if (terms > 1)
							sql.insert(0,masterCall);
						sql.append(", ").append(value).append(")");
					}
					terms++;
				}
			}
			if (terms == 1)
				return firstItem;
		}
		return sql.toString();
	}
	
	public String checkSQL()
	{
		return checkSQLCommand;
	}
	
	/**
	 * True only when getRow reports a current row; any exception, a null argument included, counts
	 * as no data.
	 */
	public static boolean hasData(ResultSet result)
	{
		boolean returnValue = false;
		try
		{
			returnValue = result.getRow() != 0;
		}
		catch (Exception e) 
		{
		}
		return returnValue;
	}

	public String getUpperFunctionStart()
	{
		return upperFunctionStart;
	}

	public String getUpperFunctionEnd()
	{
		return upperFunctionEnd;
	}

	public boolean isRemoveNonAsciiCharsOnTextSearch()
	{
		return removeNonAsciiCharsOnTextSearch;
	}
	
	/**
	 * With EscapeParamBars on, each backslash is doubled: the regex matches one backslash and the
	 * replacement writes two, so a\b becomes a\\b.
	 */
	public String prepareStringParam(String value)
	{
		if (escapeBars)
			return value.replaceAll("\\\\", "\\\\\\\\");
		else
			return value;
	}
	
	public boolean isCaseSensitive()
	{
		return this.caseSensitive;
	}
	
	public boolean isForceLowerCase()
	{
		return this.forceLowerCase;
	}
}
