package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set whose string values come trimmed (used when the connection property
 * trimstr is set, e.g. for CHAR columns padded by the database).
 */
public class TrimResultSet extends CachedRowSetImpl2 {

	public TrimResultSet(ResultSet rs) {
		super(rs);
	}

	private static String trim(String value) {
		return value == null ? null : value.trim();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return trim(super.getString(columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return trim(super.getString(columnLabel));
	}
}
