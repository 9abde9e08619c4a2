package wfr.sys;

import java.sql.ResultSet;

import wfr.database.DBConnection;

/**
 * State of an open form (or component) result set in a session: its mode (ResultSetModes
 * BROWSE_MODE, EDIT_MODE, INCLUDE_MODE), how it is refreshed after a post (REFRESH_*), and the
 * filter and master link it was opened with.
 */
public class ResultSetProperties implements ResultSetModes {
	private DBConnection connection;
	private ResultSet rs;
	private int mode = BROWSE_MODE;
	private int refreshMode = REFRESH_NONE;
	private Criteria filter;
	private Criteria link;

	public ResultSetProperties(DBConnection connection, ResultSet rs) {
		this.connection = connection;
		this.rs = rs;
	}

	public ResultSet getResultSet() {
		return rs;
	}

	public void close() {
		connection.syncClose(rs);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getRefreshMode() {
		return refreshMode;
	}

	public void setRefreshMode(int refreshMode) {
		this.refreshMode = refreshMode;
	}

	public Criteria getFilter() {
		return filter;
	}

	public void setFilter(Criteria filter) {
		this.filter = filter;
	}

	public Criteria getLink() {
		return link;
	}

	public void setLink(Criteria link) {
		this.link = link;
	}

	public boolean isInEditMode() {
		return mode == EDIT_MODE;
	}

	public boolean isInIncludeMode() {
		return mode == INCLUDE_MODE;
	}
}
