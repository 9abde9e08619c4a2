package dortetor.myutils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	/**
	 * Returns null when the connection is null or the query fails; callers must check.
	 */
	public static ResultSet openQuery(String aString, Connection aConn)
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
			 aRes = aStatement.executeQuery(aString);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			if (aStatement != null)
			{
				try { aStatement.close(); } catch (SQLException e2) { e2.printStackTrace(); }
			}
		}
		
		return aRes;
	}
}
