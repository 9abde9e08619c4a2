/*
 * Static JDBC helpers: openQuery runs a query and returns a live ResultSet, and closeResultSet
 * later releases it and its Statement. Errors are printed rather than thrown, and openQuery then
 * returns null.
 */
package dortetor.myutils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	public static ResultSet openQuery(String aSQL, Connection aConn)
	{
		ResultSet aRes = null;
		if (aConn == null)
		{
			System.out.println("Null connection!");
			return aRes;
		}
		Statement aStatement = null;
		try 
		{
			 aStatement = aConn.createStatement();
			 aRes = aStatement.executeQuery(aSQL);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			// On failure no ResultSet exists to carry the statement to closeResultSet, so it is
			// closed here.
			if (aStatement != null)
			{
				try { aStatement.close(); } catch (SQLException e2) { e2.printStackTrace(); }
			}
		}
		
		return aRes;
	}

	/**
	 * Closes the result set and the statement that made it; null is allowed and a failure is printed.
	 */
	public static void closeResultSet(ResultSet aResultSet)
	{
		if (aResultSet == null)
			return;
		try
		{
			// The statement is read before the set is closed, because JDBC methods on a closed
			// ResultSet may throw.
			Statement aStatement = aResultSet.getStatement();
			aResultSet.close();
			if (aStatement != null)
				aStatement.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
