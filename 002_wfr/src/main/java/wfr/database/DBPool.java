/*
 * Keeps one DataSource per pool id in a static map and hands out connections from it. When no id
 * is given, getConnection derives one from the URL, user and password and writes it back into the
 * pool properties. It then reuses the cached source or creates one, preferring a named source from
 * DBConnection.getDataSource and otherwise building a commons-dbcp BasicDataSource. close removes
 * the entry, so the next getConnection for that id builds a fresh source.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DBPool 
{
	public static HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();
	
	public static Connection getConnection(DBConnection.DBConnectionProperties properties, DBPoolProperties pool) throws Exception
	{
		if (pool.id == null)
			pool.id = properties.url.concat(properties.user).concat(properties.password);
		
		DataSource datasource = null;
		// Lookup and creation happen under this lock, so concurrent callers with the same id share
		// one DataSource; the connection itself is taken after the lock is released.
		synchronized (dataSources) {
		if (dataSources.containsKey(pool.id))
			datasource = dataSources.get(pool.id);
		else
		{
			if (properties.dataSource != null && properties.dataSource.length() > 0)
				datasource = DBConnection.getDataSource(properties.dataSource);
			if (datasource == null)
			{
				BasicDataSource basicDataSource = new BasicDataSource();
				basicDataSource.setUsername(properties.user);
				basicDataSource.setPassword(properties.password);
				basicDataSource.setUrl(properties.url);

				basicDataSource.setInitialSize(pool.initialSize);
				basicDataSource.setMinIdle(pool.minIdle);
				// In commons-dbcp a negative maxActive or maxIdle means no limit and a maxWait of
				// -1 waits indefinitely, so the -1 defaults below leave these unbounded.
				basicDataSource.setMaxActive(pool.maxActive);
				basicDataSource.setMaxWait(pool.maxWait);
				basicDataSource.setMaxIdle(pool.maxIdle);
				datasource = basicDataSource;
			}
			dataSources.put(pool.id, datasource);
		}
		}
		
		return datasource.getConnection();
	}
	
	/**
	 * Only a BasicDataSource is closed here; exceptions are ignored and the entry is removed in
	 * every case.
	 */
	public static void close(String id)
	{
		try 
		{
			DataSource datasource = dataSources.get(id);
			if (datasource instanceof BasicDataSource && datasource != null)
				((BasicDataSource)datasource).close();
		} 
		catch (Exception e) 
		{}
		finally
		{
			dataSources.remove(id);
		}
	}
	
	public static void close(DBPoolProperties pool)
	{
		close(pool.id);
	}
	
	public static class DBPoolProperties implements Cloneable, Serializable
	{
		private static final long serialVersionUID = 3107698939852004359L;
		
		public String	id = null;
		public int		initialSize = -1;
		public int		minIdle = 20;
		public int		maxIdle = -1;
		public int		maxActive = -1;
		public int		maxWait = -1;
		
		/**
		 * Object.clone copies the fields one by one, so a clone starts with the same id and pool
		 * sizes.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
	}
}
