package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wfr.util.Functions;

/**
 * Paged, editable result set. The query is read page by page (pageSize rows each) through a
 * PagedResultSet into in-memory row sets kept in cache; rs is the current page and every ResultSet
 * call not overridden here goes to it. Rows are edited in memory only; the SQL writes are done by
 * the callers. The values of the current row are kept when the cursor reaches it (storeRow), so
 * changes and old values can be asked for.
 */
public class WFRResultSet extends CachedRowSetImpl2 {

	protected List<CachedRowSetImpl2> cache = new ArrayList<CachedRowSetImpl2>();
	protected CachedRowSetImpl2 rs;
	protected int page = 0;
	protected DBConnection con;

	private String SQL;
	private List<Object> params;
	private int pageSize, timeout, maxrows, maxPages = 0;
	private boolean openCursorOnNewPage = false;
	private PagedResultSet cursor;
	private Map<String, Object> inserted;
	private Map<String, Object> old;

	public WFRResultSet(String SQL, List<Object> params, DBConnection con, int pageSize, int timeout, int maxrows, Map<String, Object> inserted) {
		this(new WFRResultSet[1], SQL, params, con, pageSize, timeout, maxrows, inserted);
	}

	private WFRResultSet(WFRResultSet[] self, String SQL, List<Object> params, DBConnection con, int pageSize, int timeout, int maxrows, Map<String, Object> inserted) {
		super(currentPage(self));
		self[0] = this;
		this.SQL = SQL;
		this.params = params;
		this.con = con;
		this.pageSize = pageSize;
		this.timeout = timeout;
		this.maxrows = maxrows;
		this.inserted = inserted;
	}

	/** A ResultSet that forwards every call to the current page of the owner. */
	private static ResultSet currentPage(final WFRResultSet[] self) {
		return (ResultSet) Proxy.newProxyInstance(WFRResultSet.class.getClassLoader(), new Class[] { ResultSet.class }, (p, m, a) -> {
			try {
				return m.invoke(self[0].rs, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * Runs the query and reads the first page. A page size of -1 or less reads all rows into one page.
	 */
	public void open() throws Exception {
		if (pageSize > 0) {
			cursor = new PagedResultSet(SQL, params, con, pageSize, timeout, maxrows);
			cursor.setMaxPages(maxPages);
			cursor.setOpenCursorOnNewPage(openCursorOnNewPage);
			if (inserted != null)
				cursor.ignoreInserted(inserted);
			cursor.open();
			addPage(cursor);
		} else {
			ResultSet src = con.getResultSet(SQL, params);
			try {
				addPage(src);
			} finally {
				DBConnection.close(src);
			}
		}
		page = 0;
		rs = cache.get(0);
	}

	/** Takes every row of src as the only page. */
	public void open(ResultSet src) throws SQLException {
		addPage(src);
		page = 0;
		rs = cache.get(0);
	}

	private void addPage(ResultSet src) throws SQLException {
		CachedRowSetImpl2 p = new CachedRowSetImpl2();
		p.populate(src);
		cache.add(p);
	}

	/** Reads the next page of the query into cache; false when the query has no more rows. */
	private boolean fetch() throws SQLException {
		if (cursor == null)
			return false;
		if (!cursor.nextPage()) {
			cursor.close();
			cursor = null;
			return false;
		}
		addPage(cursor);
		return true;
	}

	private void setPage(int p) {
		page = p;
		rs = cache.get(p);
	}

	public int page() {
		return page;
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.openCursorOnNewPage = openCursorOnNewPage;
	}

	/** Rows with these key values are skipped on the pages read later (they are already cached). */
	public void ignoreInserted(Map<String, Object> inserted) {
		this.inserted = inserted;
		if (cursor != null)
			cursor.ignoreInserted(inserted);
	}

	public String getSQL() {
		return SQL;
	}

	public List<Object> getParams() {
		return params;
	}

	public DBConnection getConnection() {
		return con;
	}

	@Override
	public boolean next() throws SQLException {
		boolean result = rs.next();
		while (!result && (page < cache.size() - 1 || fetch())) {
			setPage(page + 1);
			rs.beforeFirst();
			result = rs.next();
		}
		storeRow();
		return result;
	}

	@Override
	public boolean previous() throws SQLException {
		boolean result = rs.previous();
		while (!result && page > 0) {
			setPage(page - 1);
			rs.afterLast();
			result = rs.previous();
		}
		storeRow();
		return result;
	}

	@Override
	public void beforeFirst() throws SQLException {
		setPage(0);
		rs.beforeFirst();
		old = null;
	}

	@Override
	public boolean first() throws SQLException {
		beforeFirst();
		return next();
	}

	@Override
	public void afterLast() throws SQLException {
		while (fetch());
		setPage(cache.size() - 1);
		rs.afterLast();
		old = null;
	}

	@Override
	public boolean last() throws SQLException {
		afterLast();
		return previous();
	}

	/** Row numbers run over all pages. */
	@Override
	public boolean absolute(int row) throws SQLException {
		if (row < 0) {
			afterLast();
			for (; row < 0; row++)
				if (!previous())
					return false;
			return true;
		}
		beforeFirst();
		for (; row > 0; row--)
			if (!next())
				return false;
		return row == 0 && getRow() > 0;
	}

	@Override
	public int getRow() throws SQLException {
		int row = rs.getRow();
		if (row == 0)
			return 0;
		for (int i = 0; i < page; i++)
			row += cache.get(i).size();
		return row;
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		rs.moveToCurrentRow();
		storeRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		rs.moveToInsertRow();
		old = null;
	}

	@Override
	public void updateRow() throws SQLException {
		rs.updateRow();
		storeRow();
	}

	@Override
	public void close() throws SQLException {
		if (cursor != null)
			cursor.close();
		cursor = null;
		for (CachedRowSetImpl2 p : cache)
			p.close();
	}

	/**
	 * Keeps the values of the current row as its old values; on no row (insert row, before first,
	 * after last) there are none.
	 */
	protected void storeRow() {
		old = null;
		try {
			if (rs.getRow() > 0) {
				Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					values.put(md.getColumnName(i), rs.getObject(i));
					values.put(md.getColumnLabel(i), rs.getObject(i));
				}
				old = values;
			}
		} catch (SQLException e) {
			old = null;
		}
	}

	public boolean hasOldValue(String field) {
		return old != null && old.containsKey(field);
	}

	public Object getOldObject(String field) {
		return old == null ? null : old.get(field);
	}

	/** The old value as text; dates are formatted with pattern. */
	public String getOldString(String field, String pattern) {
		Object value = getOldObject(field);
		if (value instanceof java.util.Date && pattern != null && pattern.length() > 0)
			return new SimpleDateFormat(pattern).format(value);
		return value == null ? null : value.toString();
	}

	/** Whether field now holds another value than when the row was reached. */
	public boolean changed(String field) {
		try {
			return hasOldValue(field) && !Functions.objectEquals(old.get(field), rs.getObject(field));
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean changed() {
		if (old != null)
			for (String field : old.keySet())
				if (changed(field))
					return true;
		return false;
	}
}
