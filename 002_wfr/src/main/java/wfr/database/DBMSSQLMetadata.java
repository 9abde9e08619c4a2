/*
 * Reads the SQL Server stored-procedure catalog once, when a connection is set, and serves the
 * input and output parameter names from memory. setConnection first lets the base class load the
 * per-driver settings. It then walks the sysobjects rows of type 'p' and, for each one, queries
 * syscolumns for its parameters, sorting them into IN and OUT lists keyed by procedure name. The
 * lookup methods only read that map, so setConnection must run before them.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wfr.util.Logger;

public class DBMSSQLMetadata extends DBMetadata implements Serializable
{
	private static final long serialVersionUID = 6282880415437558374L;
	private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);
	
	/**
	 * Maps each procedure name, as stored in sysobjects, to its parameter lists; only
	 * setConnection fills it.
	 */
	private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLProcedure>();
	
	@Override
	public void setConnection(DBConnection db)
	{
		super.setConnection(db);
		
		ResultSet procs = null;
		try
		{
			procs = db.getResultSet("select * from sysobjects where xtype = 'p'");
			while (procs.next())
			{
				DBMSSQLProcedure proc = new DBMSSQLProcedure();
				ResultSet params = null;
				
				try 
				{
					// This cursor is closed in the finally below before the next procedure is
					// read, including when reading a parameter throws.
					params = db.getResultSetParameterized("select * from syscolumns where id = ?",procs.getLong("id"));
					
					while (params.next())
					{
						// Parameter names come prefixed with '@'
						String name = params.getString("name").substring(1);
						
						if (params.getBoolean("isoutparam"))
							proc.OUT.add(name);
						else
							proc.IN.add(name);
					}
				} 
				finally 
				{
					DBConnection.close(params);
				}
				
				// A procedure is stored only after all its parameters were read; an exception ends
				// the scan and is logged, and procedures stored before it stay in the map.
				procedures.put(procs.getString("name"), proc);
			}
		}
		catch (Exception e) 
		{
			logger.error("SYSTEM", "GER", e);
		}
		finally
		{
			DBConnection.close(procs);
		}
	}
	
	@Override
	public boolean procedureExists(String procedure)
	{
		return procedures.containsKey(procedure);
	}
	
	@Override
	public List<String> procedureINFields(String procedure)
	{
		// A known name gets the stored list itself, shared with every caller; an unknown name gets
		// an immutable empty list.
		if (procedureExists(procedure))
			return procedures.get(procedure).IN;
		else
			return Collections.emptyList();
	}
	
	@Override
	public List<String> procedureOUTFields(String procedure)
	{
		if (procedureExists(procedure))
			return procedures.get(procedure).OUT;
		else
			return Collections.emptyList();
	}
	
	@Override
	public String suportEmptyINSERT()
	{
		return " DEFAULT VALUES";
	}
	
	private class DBMSSQLProcedure implements Serializable
	{
		private static final long serialVersionUID = -6176985634673561102L;
		
		public List<String> IN = new ArrayList<String>();
		public List<String> OUT = new ArrayList<String>();
	}
	
	/**
	 * Hides the base class's hasData: a WFRResultSet is judged by getRow, and any other result set
	 * by whether column 1 of the current row can be read; any exception, a null argument included,
	 * yields false.
	 */
	public static boolean hasData(ResultSet result)
	{
		boolean returnValue = false;
		try
		{
			if (result instanceof WFRResultSet)
				returnValue = result.getRow() != 0;
			else
			{
				result.getObject(1);
				returnValue = true;
			}
		}
		catch (Exception e) 
		{
		}
		return returnValue;
	}

	@Override
	public String checkSQL()
	{
		return "SELECT GETDATE()";
	}
}
