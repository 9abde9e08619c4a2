package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Row-less result set that only carries the metadata of a query. It is written to the metadata
 * cache with XStream (the field is named as the cache reader expects it) and read back from such a
 * file.
 */
public class XMLResultSet extends CachedRowSetImpl2 {

	private XMLResultSetMetaData a;

	public XMLResultSet(File file) throws Exception {
		a = new XMLResultSetMetaData(file);
	}

	public XMLResultSet(ResultSet rs) throws SQLException {
		a = new XMLResultSetMetaData(rs.getMetaData());
	}

	@Override
	public ResultSetMetaData getMetaData() {
		return a;
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		for (int i = 1; i <= a.getColumnCount(); i++)
			if (columnLabel.equalsIgnoreCase(a.getColumnLabel(i)) || columnLabel.equalsIgnoreCase(a.getColumnName(i)))
				return i;
		throw new SQLException(columnLabel);
	}
}
