/*
 * Keeps tabular data in memory behind the JDBC ResultSet interface, by default in a CachedRowSet
 * from the standard RowSetProvider. Data gets in either by copying another result set with
 * populate or by building columns and rows from Java lists with populateList, which populate2 uses
 * for two-column key and text lists. Every ResultSet method forwards unchanged to the single
 * wrapped set held in crs, so cursor position, pending updates and errors all live there. The
 * populating methods and size cast crs to CachedRowSet and so need a wrapped set of that type.
 */
package com.sun.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * In-memory, scrollable and updatable result set of the project (not a JDK class). It wraps the
 * JDK's CachedRowSet and adds filling from lists. Subclasses may wrap another result set instead;
 * every ResultSet call is forwarded to the wrapped one.
 */
public class CachedRowSetImpl2 implements ResultSet {

	/**
	 * The only state of this class; every method reads or moves it. A constructor sets it once and
	 * it is never replaced.
	 */
	private final transient ResultSet crs;

	/**
	 * The factory returns the platform's default CachedRowSet unless configuration selects another
	 * provider; the set starts with no columns and no rows.
	 */
	public CachedRowSetImpl2() throws SQLException {
		this(RowSetProvider.newFactory().createCachedRowSet());
	}

	/**
	 * Lets a subclass wrap any ResultSet; populate, size and populateList then throw
	 * ClassCastException unless that set is a CachedRowSet.
	 */
	protected CachedRowSetImpl2(ResultSet crs) {
		this.crs = crs;
	}

	/**
	 * Reads data through its cursor into the wrapped CachedRowSet, which takes its columns from
	 * data's metadata.
	 */
	public void populate(ResultSet data) throws SQLException {
		((CachedRowSet) crs).populate(data);
	}

	/**
	 * Number of rows held in the wrapped CachedRowSet, wherever the cursor stands.
	 */
	public int size() {
		return ((CachedRowSet) crs).size();
	}

	/**
	 * Two VARCHAR columns named keyField and listField; each row is a list (or array) [key, description].
	 */
	public void populate2(List<?> rows, String keyField, String listField) throws SQLException {
		// Both columns are VARCHAR. Example: rows [["7", "x"]] with fields ID and NAME give one
		// row where, after next(), getString("ID") is "7" and getString("NAME") is "x".
		populateList(Arrays.asList(keyField, listField), Arrays.asList(Types.VARCHAR, Types.VARCHAR), rows);
	}

	/**
	 * One column per name and type; each row is a list or an array of values by position. Missing
	 * values stay null. The cursor is left before the first row.
	 */
	public void populateList(List<String> names, List<Integer> types, List<?> rows) throws SQLException {
		// Throws ClassCastException before any change if the wrapped set is not a CachedRowSet.
		CachedRowSet set = (CachedRowSet) crs;
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		// The column count comes from names; types must have at least as many entries, else
		// types.get throws IndexOutOfBoundsException while the metadata is still being built.
		md.setColumnCount(names.size());
		// JDBC columns are numbered from 1, so column i takes names.get(i - 1) and types.get(i -
		// 1).
		for (int i = 1; i <= names.size(); i++) {
			md.setColumnName(i, names.get(i - 1));
			md.setColumnLabel(i, names.get(i - 1));
			md.setColumnType(i, types.get(i - 1));
			// JDBCType.valueOf throws IllegalArgumentException for an int that is not a
			// java.sql.Types code; for Types.VARCHAR the type name is "VARCHAR".
			md.setColumnTypeName(i, JDBCType.valueOf(types.get(i - 1)).getName());
			// Every column is declared nullable, matching the null kept for values a row lacks.
			md.setNullable(i, ResultSetMetaData.columnNullable);
		}
		// The metadata defines the columns that the insert row and the updateObject calls below
		// work on.
		set.setMetaData(md);
		for (Object row : rows) {
			// An Object[] row is viewed as a list; any other row object is cast to List, so a row
			// of another type throws ClassCastException.
			List<?> values = row instanceof Object[] ? Arrays.asList((Object[]) row) : (List<?>) row;
			// The cursor is moved past the last row before each insert, so insertRow is done from
			// the end of the rows added so far.
			set.afterLast();
			// The insert row is a buffer; values written to it become a row only at insertRow.
			set.moveToInsertRow();
			// Stops at the shorter of names and values: extra values are dropped and missing ones
			// leave the column null; with names ID, NAME a row ["7"] fills only ID.
			for (int i = 1; i <= names.size() && i <= values.size(); i++)
				set.updateObject(i, values.get(i - 1));
			set.insertRow();
			// Leaves the insert row and returns the cursor to where it stood before
			// moveToInsertRow, ready for the next row's afterLast.
			set.moveToCurrentRow();
		}
		// Puts the cursor before the first row so a caller's first next() reads row 1; with an
		// empty rows list that next() returns false.
		set.beforeFirst();
	}

	/**
	 * Per the ResultSet contract rows count from 1, negative numbers count back from the last row
	 * (-1 is the last) and 0 puts the cursor before the first row. Like every method from here on,
	 * it passes its arguments to the wrapped set unchanged, so results, cursor movement and
	 * SQLExceptions are that set's own.
	 */
	public boolean absolute(int row) throws SQLException { return crs.absolute(row); }
	/**
	 * populateList calls this before every insert so that each insert starts from the end of the
	 * rows.
	 */
	public void afterLast() throws SQLException { crs.afterLast(); }
	public void beforeFirst() throws SQLException { crs.beforeFirst(); }
	/**
	 * Drops updateXxx values made to the current row since the last updateRow; the ResultSet
	 * contract forbids it on the insert row.
	 */
	public void cancelRowUpdates() throws SQLException { crs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { crs.clearWarnings(); }
	/**
	 * Closes the wrapped set; this class keeps nothing else, so after close every method reaches a
	 * closed set.
	 */
	public void close() throws SQLException { crs.close(); }
	/**
	 * Deletes the current row; the ResultSet contract forbids it on the insert row or when there
	 * is no current row.
	 */
	public void deleteRow() throws SQLException { crs.deleteRow(); }
	/**
	 * After populateList, labels resolve to the names given there, and the returned index is
	 * 1-based like the loop that built the metadata.
	 */
	public int findColumn(String columnLabel) throws SQLException { return crs.findColumn(columnLabel); }
	public boolean first() throws SQLException { return crs.first(); }
	public Array getArray(String columnLabel) throws SQLException { return crs.getArray(columnLabel); }
	public Array getArray(int columnIndex) throws SQLException { return crs.getArray(columnIndex); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { return crs.getAsciiStream(columnLabel); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { return crs.getAsciiStream(columnIndex); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return crs.getBigDecimal(columnLabel, scale); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return crs.getBigDecimal(columnLabel); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return crs.getBigDecimal(columnIndex, scale); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return crs.getBigDecimal(columnIndex); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { return crs.getBinaryStream(columnLabel); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { return crs.getBinaryStream(columnIndex); }
	public Blob getBlob(String columnLabel) throws SQLException { return crs.getBlob(columnLabel); }
	public Blob getBlob(int columnIndex) throws SQLException { return crs.getBlob(columnIndex); }
	public boolean getBoolean(String columnLabel) throws SQLException { return crs.getBoolean(columnLabel); }
	public boolean getBoolean(int columnIndex) throws SQLException { return crs.getBoolean(columnIndex); }
	public byte getByte(String columnLabel) throws SQLException { return crs.getByte(columnLabel); }
	public byte getByte(int columnIndex) throws SQLException { return crs.getByte(columnIndex); }
	public byte[] getBytes(String columnLabel) throws SQLException { return crs.getBytes(columnLabel); }
	public byte[] getBytes(int columnIndex) throws SQLException { return crs.getBytes(columnIndex); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { return crs.getCharacterStream(columnLabel); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { return crs.getCharacterStream(columnIndex); }
	public Clob getClob(String columnLabel) throws SQLException { return crs.getClob(columnLabel); }
	public Clob getClob(int columnIndex) throws SQLException { return crs.getClob(columnIndex); }
	/**
	 * The update and insert methods below need an updatable concurrency from the wrapped set.
	 */
	public int getConcurrency() throws SQLException { return crs.getConcurrency(); }
	public String getCursorName() throws SQLException { return crs.getCursorName(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return crs.getDate(columnLabel, cal); }
	public Date getDate(String columnLabel) throws SQLException { return crs.getDate(columnLabel); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { return crs.getDate(columnIndex, cal); }
	public Date getDate(int columnIndex) throws SQLException { return crs.getDate(columnIndex); }
	public double getDouble(String columnLabel) throws SQLException { return crs.getDouble(columnLabel); }
	public double getDouble(int columnIndex) throws SQLException { return crs.getDouble(columnIndex); }
	public int getFetchDirection() throws SQLException { return crs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return crs.getFetchSize(); }
	public float getFloat(String columnLabel) throws SQLException { return crs.getFloat(columnLabel); }
	public float getFloat(int columnIndex) throws SQLException { return crs.getFloat(columnIndex); }
	public int getHoldability() throws SQLException { return crs.getHoldability(); }
	/**
	 * Numeric and boolean getters return 0 or false for SQL NULL, so columns left null by
	 * populateList need wasNull to be told apart from a stored 0.
	 */
	public int getInt(String columnLabel) throws SQLException { return crs.getInt(columnLabel); }
	public int getInt(int columnIndex) throws SQLException { return crs.getInt(columnIndex); }
	public long getLong(String columnLabel) throws SQLException { return crs.getLong(columnLabel); }
	public long getLong(int columnIndex) throws SQLException { return crs.getLong(columnIndex); }
	/**
	 * After populateList this carries what was set there: the given names and labels, the given
	 * types, and every column nullable.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return crs.getMetaData(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return crs.getNCharacterStream(columnLabel); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return crs.getNCharacterStream(columnIndex); }
	public NClob getNClob(String columnLabel) throws SQLException { return crs.getNClob(columnLabel); }
	public NClob getNClob(int columnIndex) throws SQLException { return crs.getNClob(columnIndex); }
	public String getNString(String columnLabel) throws SQLException { return crs.getNString(columnLabel); }
	public String getNString(int columnIndex) throws SQLException { return crs.getNString(columnIndex); }
	/**
	 * The typed getObject forms convert to the requested class as far as the wrapped set supports;
	 * per the JDBC contract an unsupported conversion throws SQLException.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return crs.getObject(columnLabel, type); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return crs.getObject(columnLabel, map); }
	public Object getObject(String columnLabel) throws SQLException { return crs.getObject(columnLabel); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return crs.getObject(columnIndex, type); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return crs.getObject(columnIndex, map); }
	public Object getObject(int columnIndex) throws SQLException { return crs.getObject(columnIndex); }
	public Ref getRef(String columnLabel) throws SQLException { return crs.getRef(columnLabel); }
	public Ref getRef(int columnIndex) throws SQLException { return crs.getRef(columnIndex); }
	/**
	 * Returns 0 when there is no current row, for example right after populateList has put the
	 * cursor before the first row.
	 */
	public int getRow() throws SQLException { return crs.getRow(); }
	public RowId getRowId(String columnLabel) throws SQLException { return crs.getRowId(columnLabel); }
	public RowId getRowId(int columnIndex) throws SQLException { return crs.getRowId(columnIndex); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return crs.getSQLXML(columnLabel); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return crs.getSQLXML(columnIndex); }
	public short getShort(String columnLabel) throws SQLException { return crs.getShort(columnLabel); }
	public short getShort(int columnIndex) throws SQLException { return crs.getShort(columnIndex); }
	public Statement getStatement() throws SQLException { return crs.getStatement(); }
	/**
	 * Values that populate2 stored as strings are read back through this getter.
	 */
	public String getString(String columnLabel) throws SQLException { return crs.getString(columnLabel); }
	public String getString(int columnIndex) throws SQLException { return crs.getString(columnIndex); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return crs.getTime(columnLabel, cal); }
	public Time getTime(String columnLabel) throws SQLException { return crs.getTime(columnLabel); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { return crs.getTime(columnIndex, cal); }
	public Time getTime(int columnIndex) throws SQLException { return crs.getTime(columnIndex); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return crs.getTimestamp(columnLabel, cal); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return crs.getTimestamp(columnLabel); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return crs.getTimestamp(columnIndex, cal); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { return crs.getTimestamp(columnIndex); }
	/**
	 * Scroll type of the wrapped set; absolute, previous, relative and the other backward moves
	 * need a scrollable type.
	 */
	public int getType() throws SQLException { return crs.getType(); }
	public URL getURL(String columnLabel) throws SQLException { return crs.getURL(columnLabel); }
	public URL getURL(int columnIndex) throws SQLException { return crs.getURL(columnIndex); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { return crs.getUnicodeStream(columnLabel); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { return crs.getUnicodeStream(columnIndex); }
	public SQLWarning getWarnings() throws SQLException { return crs.getWarnings(); }
	/**
	 * Valid only on the insert row after moveToInsertRow; populateList uses this pair once per
	 * input row.
	 */
	public void insertRow() throws SQLException { crs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return crs.isAfterLast(); }
	/**
	 * isBeforeFirst and isAfterLast are false on a set with no rows, per the ResultSet contract,
	 * even right after populateList.
	 */
	public boolean isBeforeFirst() throws SQLException { return crs.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return crs.isClosed(); }
	public boolean isFirst() throws SQLException { return crs.isFirst(); }
	public boolean isLast() throws SQLException { return crs.isLast(); }
	/**
	 * Both isWrapperFor and unwrap are answered by the wrapped set, so they report on its
	 * interfaces; this class adds no check of its own type.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return crs.isWrapperFor(iface); }
	public boolean last() throws SQLException { return crs.last(); }
	/**
	 * Leaves the insert row for the row that was current before moveToInsertRow; it has no effect
	 * when the cursor is not on the insert row.
	 */
	public void moveToCurrentRow() throws SQLException { crs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { crs.moveToInsertRow(); }
	/**
	 * Moves one row forward and returns false once past the last row; after populateList the first
	 * call reaches row 1.
	 */
	public boolean next() throws SQLException { return crs.next(); }
	public boolean previous() throws SQLException { return crs.previous(); }
	public void refreshRow() throws SQLException { crs.refreshRow(); }
	/**
	 * Moves by rows from the current row: negative moves back and 0 stays; moving beyond either
	 * end leaves the cursor before the first or after the last row and returns false.
	 */
	public boolean relative(int rows) throws SQLException { return crs.relative(rows); }
	public boolean rowDeleted() throws SQLException { return crs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return crs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return crs.rowUpdated(); }
	/**
	 * Fetch direction and size are hints to the wrapped set and do not change which rows it holds.
	 */
	public void setFetchDirection(int direction) throws SQLException { crs.setFetchDirection(direction); }
	public void setFetchSize(int rows) throws SQLException { crs.setFetchSize(rows); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return crs.unwrap(iface); }
	/**
	 * Each updateXxx changes the current row or, after moveToInsertRow, the insert row; the value
	 * takes effect at updateRow or insertRow and is lost by cancelRowUpdates or by moving the
	 * cursor before that.
	 */
	public void updateArray(String columnLabel, Array value) throws SQLException { crs.updateArray(columnLabel, value); }
	public void updateArray(int columnIndex, Array value) throws SQLException { crs.updateArray(columnIndex, value); }
	public void updateAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException { crs.updateAsciiStream(columnLabel, stream, length); }
	public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException { crs.updateAsciiStream(columnLabel, stream, length); }
	public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException { crs.updateAsciiStream(columnLabel, stream); }
	public void updateAsciiStream(int columnIndex, InputStream stream, int length) throws SQLException { crs.updateAsciiStream(columnIndex, stream, length); }
	public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException { crs.updateAsciiStream(columnIndex, stream, length); }
	public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException { crs.updateAsciiStream(columnIndex, stream); }
	public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException { crs.updateBigDecimal(columnLabel, value); }
	public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException { crs.updateBigDecimal(columnIndex, value); }
	public void updateBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException { crs.updateBinaryStream(columnLabel, stream, length); }
	public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException { crs.updateBinaryStream(columnLabel, stream, length); }
	public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException { crs.updateBinaryStream(columnLabel, stream); }
	public void updateBinaryStream(int columnIndex, InputStream stream, int length) throws SQLException { crs.updateBinaryStream(columnIndex, stream, length); }
	public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException { crs.updateBinaryStream(columnIndex, stream, length); }
	public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException { crs.updateBinaryStream(columnIndex, stream); }
	public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException { crs.updateBlob(columnLabel, stream, length); }
	public void updateBlob(String columnLabel, InputStream stream) throws SQLException { crs.updateBlob(columnLabel, stream); }
	public void updateBlob(String columnLabel, Blob value) throws SQLException { crs.updateBlob(columnLabel, value); }
	public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException { crs.updateBlob(columnIndex, stream, length); }
	public void updateBlob(int columnIndex, InputStream stream) throws SQLException { crs.updateBlob(columnIndex, stream); }
	public void updateBlob(int columnIndex, Blob value) throws SQLException { crs.updateBlob(columnIndex, value); }
	public void updateBoolean(String columnLabel, boolean value) throws SQLException { crs.updateBoolean(columnLabel, value); }
	public void updateBoolean(int columnIndex, boolean value) throws SQLException { crs.updateBoolean(columnIndex, value); }
	public void updateByte(String columnLabel, byte value) throws SQLException { crs.updateByte(columnLabel, value); }
	public void updateByte(int columnIndex, byte value) throws SQLException { crs.updateByte(columnIndex, value); }
	public void updateBytes(String columnLabel, byte[] value) throws SQLException { crs.updateBytes(columnLabel, value); }
	public void updateBytes(int columnIndex, byte[] value) throws SQLException { crs.updateBytes(columnIndex, value); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { crs.updateCharacterStream(columnLabel, reader, length); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { crs.updateCharacterStream(columnLabel, reader, length); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { crs.updateCharacterStream(columnLabel, reader); }
	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { crs.updateCharacterStream(columnIndex, reader, length); }
	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { crs.updateCharacterStream(columnIndex, reader, length); }
	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { crs.updateCharacterStream(columnIndex, reader); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { crs.updateClob(columnLabel, reader, length); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { crs.updateClob(columnLabel, reader); }
	public void updateClob(String columnLabel, Clob value) throws SQLException { crs.updateClob(columnLabel, value); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { crs.updateClob(columnIndex, reader, length); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { crs.updateClob(columnIndex, reader); }
	public void updateClob(int columnIndex, Clob value) throws SQLException { crs.updateClob(columnIndex, value); }
	public void updateDate(String columnLabel, Date value) throws SQLException { crs.updateDate(columnLabel, value); }
	public void updateDate(int columnIndex, Date value) throws SQLException { crs.updateDate(columnIndex, value); }
	public void updateDouble(String columnLabel, double value) throws SQLException { crs.updateDouble(columnLabel, value); }
	public void updateDouble(int columnIndex, double value) throws SQLException { crs.updateDouble(columnIndex, value); }
	public void updateFloat(String columnLabel, float value) throws SQLException { crs.updateFloat(columnLabel, value); }
	public void updateFloat(int columnIndex, float value) throws SQLException { crs.updateFloat(columnIndex, value); }
	public void updateInt(String columnLabel, int value) throws SQLException { crs.updateInt(columnLabel, value); }
	public void updateInt(int columnIndex, int value) throws SQLException { crs.updateInt(columnIndex, value); }
	public void updateLong(String columnLabel, long value) throws SQLException { crs.updateLong(columnLabel, value); }
	public void updateLong(int columnIndex, long value) throws SQLException { crs.updateLong(columnIndex, value); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { crs.updateNCharacterStream(columnLabel, reader, length); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { crs.updateNCharacterStream(columnLabel, reader); }
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { crs.updateNCharacterStream(columnIndex, reader, length); }
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { crs.updateNCharacterStream(columnIndex, reader); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { crs.updateNClob(columnLabel, reader, length); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { crs.updateNClob(columnLabel, reader); }
	public void updateNClob(String columnLabel, NClob value) throws SQLException { crs.updateNClob(columnLabel, value); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { crs.updateNClob(columnIndex, reader, length); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { crs.updateNClob(columnIndex, reader); }
	public void updateNClob(int columnIndex, NClob value) throws SQLException { crs.updateNClob(columnIndex, value); }
	public void updateNString(String columnLabel, String value) throws SQLException { crs.updateNString(columnLabel, value); }
	public void updateNString(int columnIndex, String value) throws SQLException { crs.updateNString(columnIndex, value); }
	/**
	 * Sets the column to SQL NULL, which a later getter reads back with wasNull returning true.
	 */
	public void updateNull(String columnLabel) throws SQLException { crs.updateNull(columnLabel); }
	public void updateNull(int columnIndex) throws SQLException { crs.updateNull(columnIndex); }
	public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException { crs.updateObject(columnLabel, value, scaleOrLength); }
	public void updateObject(String columnLabel, Object value) throws SQLException { crs.updateObject(columnLabel, value); }
	public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException { crs.updateObject(columnIndex, value, scaleOrLength); }
	/**
	 * The form populateList calls for each value of an input row.
	 */
	public void updateObject(int columnIndex, Object value) throws SQLException { crs.updateObject(columnIndex, value); }
	public void updateRef(String columnLabel, Ref value) throws SQLException { crs.updateRef(columnLabel, value); }
	public void updateRef(int columnIndex, Ref value) throws SQLException { crs.updateRef(columnIndex, value); }
	/**
	 * With the default CachedRowSet this changes only the cached row; nothing in this class writes
	 * rows back to a database.
	 */
	public void updateRow() throws SQLException { crs.updateRow(); }
	public void updateRowId(String columnLabel, RowId value) throws SQLException { crs.updateRowId(columnLabel, value); }
	public void updateRowId(int columnIndex, RowId value) throws SQLException { crs.updateRowId(columnIndex, value); }
	public void updateSQLXML(String columnLabel, SQLXML value) throws SQLException { crs.updateSQLXML(columnLabel, value); }
	public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException { crs.updateSQLXML(columnIndex, value); }
	public void updateShort(String columnLabel, short value) throws SQLException { crs.updateShort(columnLabel, value); }
	public void updateShort(int columnIndex, short value) throws SQLException { crs.updateShort(columnIndex, value); }
	public void updateString(String columnLabel, String value) throws SQLException { crs.updateString(columnLabel, value); }
	public void updateString(int columnIndex, String value) throws SQLException { crs.updateString(columnIndex, value); }
	public void updateTime(String columnLabel, Time value) throws SQLException { crs.updateTime(columnLabel, value); }
	public void updateTime(int columnIndex, Time value) throws SQLException { crs.updateTime(columnIndex, value); }
	public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException { crs.updateTimestamp(columnLabel, value); }
	public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException { crs.updateTimestamp(columnIndex, value); }
	/**
	 * Reports whether the last column read was SQL NULL and so must follow a getter; after
	 * populateList, a value a row lacked reads back as null with wasNull true.
	 */
	public boolean wasNull() throws SQLException { return crs.wasNull(); }
}
