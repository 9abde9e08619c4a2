package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.sql.SQLException;

/**
 * One-row result set over the current row of a CachedResultSet (normally its insert row), used to
 * copy that row into a new cached page with populate.
 */
public class InsertResultSet extends CachedRowSetImpl2 {

	private boolean read = false;

	public InsertResultSet(CachedResultSet source) {
		super(source);
	}

	@Override
	public boolean next() throws SQLException {
		boolean result = !read;
		read = true;
		return result;
	}

	/** The source stays open: it is still in use. */
	@Override
	public void close() {
	}
}
